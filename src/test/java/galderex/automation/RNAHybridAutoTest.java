/*
 * Tests RNAHybridAuto's duplex energy: a real run on two complementary 12-mers, 0.0 for a missing
 * folder, a fake program that floods stderr, and parsing of the mfe line.
 */
package galderex.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNAHybridAutoTest {

	@Test
	void duplexEnergy() {
		RNAHybridAuto rha = RNAHybridAuto.getInstance();
		assertEquals(-27.8, rha.run("GGGCGGCGAAAG", "CUUUCGCCGCCC", "data"));
		assertEquals(0.0, rha.run("GGGCGGCGAAAG", "CUUUCGCCGCCC", "no-such-folder"));
	}

	@Test
	void drainsStandardErrorWhileReadingTheResult(@TempDir Path dir) throws Exception {
		Path prog = dir.resolve("bin/Linux/RNAhybrid");
		Files.createDirectories(prog.getParent());
		// The script writes 200000 bytes to stderr before its result, and the 20-second limit
		// catches a run that blocks because stderr is never read.
		Files.writeString(prog, "#!/bin/sh\nhead -c 200000 /dev/zero >&2\necho 'mfe: -5.5 kcal/mol'\n");
		prog.toFile().setExecutable(true);
		RNAHybridAuto rha = RNAHybridAuto.getInstance(dir.toString());
		assertEquals(-5.5, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> rha.run("GGG", "CCC", "data")));
	}

	@Test
	void readsTheMfeLine() {
		RNAHybridAuto rha = RNAHybridAuto.getInstance();
		assertEquals(-25.3, rha.getEnergy(new ArrayList<>(List.of("length: 12", "mfe: -25.3 kcal/mol"))));
		// A double space before kcal/mol does not match, giving 0.0, and an empty output list also
		// gives 0.0.
		assertEquals(0.0, rha.getEnergy(new ArrayList<>(List.of("mfe: -25.3  kcal/mol"))));
		assertEquals(0.0, rha.getEnergy(new ArrayList<>()));
	}
}
