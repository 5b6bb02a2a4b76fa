/*
 * Tests FileHandler, a header-keyed table read from delimited text. It covers parsing, typed
 * column access, column and row edits with the changed flag, taking columns from other tables, and
 * writing. The table helper writes the text to a uniquely named temporary file, parses it and
 * asserts that parsing succeeded.
 */
package galderex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandlerTest {

	@TempDir
	Path dir;

	private FileHandler table(String text) throws Exception {
		// The nanoTime suffix keeps the names apart when one test builds two tables in the same
		// temporary folder.
		File f = dir.resolve("t" + System.nanoTime() + ".tab").toFile();
		Files.writeString(f.toPath(), text);
		FileHandler fh = new FileHandler();
		assertTrue(fh.parseFile(f));
		return fh;
	}

	@Test
	void readsChangesAndWritesATable() throws Exception {
		// The quoted "a" is unquoted and the blank line skipped, giving two rows, and the lookup
		// "ID " ignores case and the trailing space.
		FileHandler fh = table("id\tscore\tcount\n\"a\"\t1.5\t3\n\nb\t2,25\t4\n");
		assertEquals(2, fh.length());
		assertArrayEquals(new String[] { "a", "b" }, fh.getCol("ID "));
		assertArrayEquals(new int[] { 3, 4 }, fh.getColAsInt("count"));
		// The comma decimal in 2,25 makes the whole double column null until consDecSep(".")
		// rewrites the separators, which also marks the table changed.
		assertNull(fh.getColAsDouble("score"));
		fh.consDecSep(".");
		assertArrayEquals(new double[] { 1.5, 2.25 }, fh.getColAsDouble(1));
		assertTrue(fh.hasChanged());

		// addCol inserts at index 1 and appendCol adds at the end, so after count is removed the
		// order is id, mid, score, last.
		assertTrue(fh.addCol(new String[] { "x", "y" }, "mid", 1));
		assertTrue(fh.appendCol(new String[] { "p", "q" }, "last"));
		assertTrue(fh.replaceCol(new String[] { "X", "Y" }, "mid"));
		assertTrue(fh.removeCol("count"));
		assertArrayEquals(new String[] { "id", "mid", "score", "last" }, fh.getHeaders());
		assertTrue(fh.appendRow(new String[] { "c", "Z", "3", "r" }));
		// A row whose length differs from the header count is refused.
		assertFalse(fh.appendRow(new String[] { "too short" }));
		assertTrue(fh.setCell(2, "score", "3.5"));
		assertEquals("3.5", fh.getCell(2, "score"));
		fh.replaceVal("y", "why");
		assertEquals("why", fh.getCell(1, "mid"));

		File out = dir.resolve("out.tab").toFile();
		// printHeaders(false) omits the header line, and writing clears the changed flag.
		fh.printHeaders(false);
		assertTrue(fh.writeFile(out));
		assertFalse(fh.hasChanged());
		assertEquals("a\tX\t1.5\tp\nb\twhy\t2.25\tq\nc\tZ\t3.5\tr\n", Files.readString(out.toPath()));
	}

	@Test
	void replaceRowMarksTheTableChanged() throws Exception {
		FileHandler fh = table("id\tv\na\t1\n");
		// Row index 1 is past the only row, so the replacement fails and the flag stays unset.
		assertFalse(fh.replaceRow(1, new String[] { "b", "2" }));
		assertFalse(fh.hasChanged());
		assertTrue(fh.replaceRow(0, new String[] { "b", "2" }));
		assertTrue(fh.hasChanged());
		assertEquals("b", fh.getCell(0, 0));
	}

	@Test
	void takesNewColumnsOfAnotherTable() throws Exception {
		FileHandler fh = table("id\tv\na\t1\nb\t2\n");
		// Only headers not yet present are taken: v keeps 1 and 2, and w is added by row position.
		fh.addNewCols(table("v\tw\n9\tx\n8\ty\n"));
		assertArrayEquals(new String[] { "id", "v", "w" }, fh.getHeaders());
		assertArrayEquals(new String[] { "1", "2" }, fh.getCol("v"));
		assertArrayEquals(new String[] { "x", "y" }, fh.getCol("w"));
	}

	@Test
	void mergesByIdAndAppendsOneRowPerUnknownId() throws Exception {
		FileHandler fh = table("id\tv\na\t1\nb\t2\n");
		// Rows are matched by id, and cells with no value become "-". The known id b gets the new
		// columns, a gets "-", and the unknown id zz is appended as a new row with "-" in the old
		// column.
		fh.addNewColsByID("id", table("id\textra\tmore\nb\tB\tBB\nzz\tZ\tZZ\n"));
		assertEquals(3, fh.length());
		assertArrayEquals(new String[] { "a", "1", "-", "-" }, fh.getRow(0).toArray(new String[0]));
		assertArrayEquals(new String[] { "b", "2", "B", "BB" }, fh.getRow(1).toArray(new String[0]));
		assertArrayEquals(new String[] { "zz", "-", "Z", "ZZ" }, fh.getRow(2).toArray(new String[0]));
	}

	@Test
	void shortRowsWrongLengthsAndIndexesPastTheEnd() throws Exception {
		FileHandler fh = new FileHandler();
		fh.setSplitter(";");
		// The row with an extra field folds it into the last cell joined by the splitter ("3;4"),
		// and the short row gets "" for its missing cell.
		fh.parseInput(new java.io.BufferedReader(new java.io.StringReader("a;b;c\n1;2;3;4\n5;6\n")));
		assertEquals("3;4", fh.getCell(0, "c"));
		assertArrayEquals(new String[] { "3;4", "" }, fh.getCol("c"));
		assertNull(fh.getCol("nope"));
		// A header index past the end gives "unknown".
		assertEquals("unknown", fh.getHeader(7));
		// addCol refuses a column of the wrong length and the header " d", while an index of 1000
		// appends the column as the fourth one.
		assertFalse(fh.addCol(new String[] { "x" }, "d", 1));
		assertFalse(fh.addCol(new String[] { "x", "y" }, " d", 1));
		assertTrue(fh.addCol(new String[] { "x", "y" }, "d", 1000));
		assertEquals("d", fh.getHeader(3));
		// setCell on a missing row fails, and parseFile on a missing file returns false.
		assertFalse(fh.setCell(5, "a", "z"));
		assertFalse(new FileHandler().parseFile(dir.resolve("missing").toFile()));
	}
}
