/*
 * Covers the sequence utilities: the static SequenceTools string helpers, the mutable Sequence
 * with its edits, sharing and copying, the Array helpers, and SequenceShuffler's window shuffles.
 * The windows helper counts every overlapping substring of a width, so shuffled and original
 * sequences can be compared by their window composition.
 */
package galderex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SequenceTest {

	@Test
	void sequenceTools() {
		// cleanNuclString drops dashes, spaces, digits and '*' and keeps case, and toRNA and toDNA
		// swap T and U in both cases.
		assertEquals("ACGUNacgt", SequenceTools.cleanNuclString("A-C G1U*N acgt"));
		assertEquals("ACGUu", SequenceTools.toRNA("ACGTt"));
		assertEquals("ACGTt", SequenceTools.toDNA("ACGUu"));
		assertEquals("GCA", SequenceTools.reverse("ACG"));
		assertEquals("ACG", SequenceTools.capitalize("aCg"));
		assertEquals(3, SequenceTools.countNucleotide("AGAGA", 'A'));
		// AAAAC has the 2-mers AA, AA, AA and AC, which makes 2 distinct ones.
		assertEquals(2, SequenceTools.countDistinctNMers("AAAAC", 2));
	}

	@Test
	void sequenceEdits() throws Exception {
		Sequence s = new Sequence("ac-g t*");
		// Unlike cleanNuclString, clean keeps '*' while dropping '-' and the space.
		s.clean();
		s.toUpperCase();
		assertEquals("ACGT*", s.toString());
		s.append(new char[] { 'U' });
		s.prepend(new char[] { 'N' });
		s.append('X');
		assertEquals("NACGT*UX", s.toString());
		// chop(3) removes three characters from the end, turning NACGT*UX into NACGT.
		s.chop(3);
		assertEquals("NACGT", s.toString());
		assertEquals("TGCAN", s.reverse().toString());
		assertEquals("CG", s.get(2, 2).toString());
		// Reading past the end pads with '\0', a single get out of range returns the character
		// '0', and set at index 5, equal to the length, fails.
		assertEquals("T\0", s.get(4, 2).toString());
		assertEquals('0', s.get(9));
		assertFalse(s.set('A', 5));
		s.replace('N', 'G');
		assertEquals("GACGT", s.toString());

		// A Sequence built from another shares its storage, so the edit to s shows in shared,
		// while the clone keeps GACGT. Equal content gives equal hashes, and GACGT sorts before
		// UACGT.
		Sequence shared = new Sequence(s);
		Sequence copy = s.clone();
		s.set('U', 0);
		assertEquals("UACGT", shared.toString());
		assertEquals("GACGT", copy.toString());
		assertEquals(s, shared);
		assertEquals(s.hashCode(), shared.hashCode());
		assertTrue(copy.compareTo(s) < 0);
		assertTrue(s.contains("ACG"));
		// Chopping more than the length empties the sequence.
		s.chop(9);
		assertEquals(0, s.length());
	}

	@Test
	void arrayHelpers() {
		// implode writes a null element as empty and a null array as "", and a double 2 prints as
		// 2.0.
		assertEquals("a,,b", Array.implode(new String[] { "a", null, "b" }, ","));
		assertEquals("", Array.implode((String[]) null, ","));
		assertEquals("1.5;2.0", Array.implode(new double[] { 1.5, 2 }, ";"));
		assertEquals("x-y", Array.implode(new Character[] { 'x', 'y' }, "-"));
		// Strings that cannot be parsed, and null, become 0.
		assertArrayEquals(new double[] { 1.5, 0, 0 }, Array.toDoubleArray(new String[] { "1.5", "x", null }));
		assertArrayEquals(new String[] { "a", "b", "c" }, Array.push(new String[] { "b", "c" }, "a"));
		assertArrayEquals(new String[] { "b", "c", "d" }, Array.append(new String[] { "b", "c" }, "d"));
		// push prepends, but on an empty array it returns null. getPart clamps an end past the
		// length (9 becomes 3) and excludes the end.
		assertNull(Array.push(new String[0], "a"));
		assertArrayEquals(new String[] { "b", "c" }, Array.getPart(new String[] { "a", "b", "c" }, 1, 9));
		assertArrayEquals(new String[] { "b" }, Array.getPart(new String[] { "a", "b", "c" }, 1, 2));
		assertArrayEquals(new Object[] { "a", "c" }, Array.remove(new Object[] { "a", "b", "c" }, 1));
		// Removing the only element gives null.
		assertNull(Array.remove(new Object[] { "a" }, 0));
		Object[][] grid = { { "a", "b" }, { "c", "d" }, { "e", "f" } };
		assertArrayEquals(new Object[] { "b", "d", "f" }, Array.getColumn(grid, 1));
		assertArrayEquals(new Object[][] { { "a" }, { "c" }, { "e" } }, Array.removeColumn(grid, 1));
		assertArrayEquals(new Object[][] { grid[0], grid[2] }, Array.removeRow(grid, 1));
		Object[][] wide = { { "a", "b", "c", "d", "e" }, { "f", "g", "h", "i", "j" } };
		assertArrayEquals(new Object[] { "d", "i" }, Array.getColumn(wide, 3));
		assertArrayEquals(new Object[][] { { "a", "b", "c", "e" }, { "f", "g", "h", "j" } }, Array.removeColumn(wide, 3));
		// A column index past the row width gives null, transform transposes, and a zero-length
		// initStringArray gives null.
		assertNull(Array.getColumn(grid, 2));
		assertArrayEquals(new double[][] { { 1, 3 }, { 2, 4 } }, Array.transform(new double[][] { { 1, 2 }, { 3, 4 } }));
		assertArrayEquals(new String[] { "-", "-" }, Array.initStringArray(2, "-"));
		assertNull(Array.initStringArray(0, "-"));
		assertEquals(Arrays.asList("x", "y"), Array.toArrayList(new String[] { "x", "y" }, true));
	}

	/**
	 * Counts each overlapping window of the given width; for example, AAC with width 2 gives AA=1
	 * and AC=1.
	 */
	private static Map<String, Integer> windows(String s, int width) {
		Map<String, Integer> counts = new TreeMap<>();
		for (int i = 0; i + width <= s.length(); i++) {
			counts.merge(s.substring(i, i + width), 1, Integer::sum);
		}
		return counts;
	}

	@Test
	void shufflesKeepLengthAndWindows() {
		String seq = "ACGUACGGUACGUUACGA";
		// With width 2 the shuffle must keep the same multiset of 2-mers while changing the order,
		// and it must be reproducible for a fixed seed.
		Sequence kept = SequenceShuffler.shuffleWindowsPresFreq(new Sequence(seq), 2, new Random(1));
		assertEquals(seq.length(), kept.length());
		assertNotEquals(seq, kept.toString());
		assertEquals(windows(seq, 2), windows(kept.toString(), 2));
		assertEquals(kept, SequenceShuffler.shuffleWindowsPresFreq(new Sequence(seq), 2, new Random(1)));

		Sequence shuffled = SequenceShuffler.shuffleWindows(new Sequence(seq), 3, new Random(1));
		assertEquals(seq.length(), shuffled.length());
		// A sequence shorter than the window gives null.
		assertNull(SequenceShuffler.shuffleWindows(new Sequence("AC"), 3, new Random(1)));
	}

	@Test
	void shuffleWindowsReachesTheLastWindow() {
		// The only C sits in the last width-3 window, so seeing it in some of the ten results
		// shows that this window can be picked.
		boolean sawC = false;
		for (int seed = 0; seed < 10; seed++) {
			String s = SequenceShuffler.shuffleWindows(new Sequence("AAAAAAAAAC"), 3, new Random(seed)).toString();
			assertEquals(10, s.length());
			sawC |= s.contains("C");
		}
		assertTrue(sawC);
	}
}
