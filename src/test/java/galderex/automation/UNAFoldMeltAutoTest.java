/*
 * Tests UNAFoldMeltAuto's melting values for the hairpin, checking how dS and Tm follow from dG
 * and dH. It also checks that a silent or stalled program makes UNAFoldMeltAutoLinux fail, and
 * that a batch FASTA run keeps its .ct output.
 */
package galderex.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UNAFoldMeltAutoTest {

	@Test
	void meltsAHairpin() {
		UNAFoldMeltAuto uf = UNAFoldMeltAuto.getInstance();
		assertTrue(uf.run(RNAFoldAutoTest.HAIRPIN, "data"));
		assertEquals(-19.6, uf.getdG());
		assertTrue(uf.getdH() < uf.getdG());
		// With dG = dH − T·dS at T = 310.15 K, dS is reported in cal/(mol·K), hence ×1000, and Tm
		// = dH/dS − 273.15 in °C.
		assertEquals((uf.getdH() - uf.getdG()) / 310.15 * 1000, uf.getdS(), 1e-9);
		assertEquals(uf.getdH() / (uf.getdS() / 1000) - 273.15, uf.getTm(), 1e-9);
		assertTrue(uf.getTm() > 37);
		// No .ct files may remain in the data folder.
		assertEquals(0, new File("data").list((d, name) -> name.endsWith(".ct")).length);
	}

	@Test
	void aSilentOrStalledProgramFails(@TempDir Path dir) throws Exception {
		Path silent = dir.resolve("silent");
		Files.writeString(silent, "#!/bin/sh\nexit 0\n");
		Path stalled = dir.resolve("stalled");
		Files.writeString(stalled, "#!/bin/sh\nexec sleep 60\n");
		silent.toFile().setExecutable(true);
		stalled.toFile().setExecutable(true);
		// A program that exits 0 without output must fail, and one sleeping 60 s must return false
		// within the 20-second limit.
		assertFalse(new UNAFoldMeltAutoLinux(silent.toString()).run(RNAFoldAutoTest.HAIRPIN, dir.toString()));
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> new UNAFoldMeltAutoLinux(stalled.toString()).run(RNAFoldAutoTest.HAIRPIN, dir.toString())));
	}

	@Test
	void batchRunKeepsItsOutputAndReadsTheFirstRecord(@TempDir Path dir) throws Exception {
		File fasta = dir.resolve("in.fa").toFile();
		Files.writeString(fasta.toPath(), ">one\nGGGGAAAACCCC\n>two\n" + RNAFoldAutoTest.HAIRPIN + "\n");
		UNAFoldMeltAuto uf = UNAFoldMeltAuto.getInstance();
		assertTrue(uf.run(fasta, dir.resolve("out.txt").toFile(), dir.toString()));
		// The batch run leaves in.fa.ct beside the input, and dG of −4.6 comes from the first
		// record, GGGGAAAACCCC; a missing folder fails.
		assertTrue(dir.resolve("in.fa.ct").toFile().exists());
		assertEquals(-4.6, uf.getdG());
		assertFalse(uf.run(fasta, dir.resolve("out.txt").toFile(), "no-such-folder"));
	}
}
