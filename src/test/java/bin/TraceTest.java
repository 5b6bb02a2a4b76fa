/*
 * Exercises where Trace sends its output: appending to a file across two instances, writing to
 * standard output without closing it, and what getFile reports when the target is a directory.
 */
package bin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceTest {

	@Test
	void appendsToAFile(@TempDir Path dir) throws Exception {
		File log = dir.resolve("trace.log").toFile();
		Trace first = new Trace();
		first.setOutputStream(log);
		first.printTrace("one ", true);
		// A false flag suppresses the text, which is why the file holds only "one two".
		first.printTrace("hidden ", false);
		first.close();
		Trace second = new Trace();
		// The second instance reopens the same file, and the expected content shows that it
		// appends rather than truncates.
		second.setOutputStream(log);
		second.printTrace("two", true);
		second.flush();
		assertEquals("one two", Files.readString(log.toPath()));
		assertEquals(log, second.getFile());
		second.close();
	}

	@Test
	void writesToStandardOutputAndLeavesItOpen(@TempDir Path dir) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buffer, true));
			Trace trace = new Trace();
			trace.setOutputStream(null);
			trace.printTrace("to stdout", true);
			trace.flush();
			// Switching to a file must leave System.out open; the later print landing in the
			// buffer confirms it.
			trace.setOutputStream(dir.resolve("trace.log").toFile());
			System.out.print(" still open");
		} finally {
			System.setOut(out);
		}
		assertEquals("to stdout still open", buffer.toString());
		// flush on a Trace that never had a stream set throws NullPointerException.
		assertThrows(NullPointerException.class, () -> new Trace().flush());
	}

	@Test
	void fallsBackToStandardOutput(@TempDir Path dir) {
		Trace trace = new Trace();
		// A directory cannot be opened as a file, so getFile is expected to stay null.
		trace.setOutputStream(dir.toFile());
		assertNull(trace.getFile());
	}
}
