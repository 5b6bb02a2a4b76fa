/*
 * Exercises RNAFoldAuto: folding a hairpin for its MFE structure and energy, an extended run with
 * ensemble values and pair probabilities, and rebuilding from stored records and result files.
 * Several tests put a shell script at a temporary folder's bin/Linux/RNAfold to simulate a failing
 * program or a specific output layout. The last test plants a sequence-to-name mapping and a
 * stored result and expects run to return them.
 */
package galderex.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNAFoldAutoTest {

	static final String HAIRPIN = "GGGCGGCGAAAGCAGAAAAUGCAAACGCCGCCC";
	static final String FOLD = "((((((((...(((.....)))...))))))))";
	/**
	 * The record holds sequence, fold, energy, ensemble diversity, ensemble energy, frequency,
	 * MEA, d and prob, in the order rebuildsStoredResults reads them, then comma-separated i_j_p
	 * pair probabilities.
	 */
	static final String[] RECORD = { "ACGUACGU", "((....))", "-1.5", "0.8", "-1.9", "0.4", "7.2", "1.1", "-1.4",
			"0_7_0.9,1_6_0.85" };

	@Test
	void foldsTheMfeStructure() {
		RNAFoldAuto rnf = RNAFoldAuto.getInstance();
		assertTrue(rnf.run(HAIRPIN, "data"));
		assertEquals(FOLD, rnf.getFold());
		assertEquals(-19.56, rnf.getEnergy());
		// Poly-A cannot pair, so it folds to all dots with energy 0.0.
		assertTrue(rnf.run("AAAAAAAA", "data"));
		assertEquals("........", rnf.getFold());
		assertEquals(0.0, rnf.getEnergy());
	}

	@Test
	void extendedRunReadsTheEnsembleAndTheDotPlot() {
		RNAFoldAuto rnf = RNAFoldAuto.getInstance();
		assertTrue(rnf.run(HAIRPIN, "data"));
		assertTrue(rnf.runExtended(HAIRPIN, "data"));
		assertEquals(FOLD, rnf.getFold());
		assertEquals(-19.56, rnf.getEnergy());
		double g = rnf.getEnsembleEnergy(), freq = rnf.getEnsembleFreq();
		assertTrue(g < -19.56);
		assertTrue(freq > 0 && freq < 1);
		// The MFE frequency is the Boltzmann weight exp((G_ensemble − E_mfe)/RT), with RT ≈
		// 0.61632 kcal/mol at 37 °C.
		assertEquals(Math.exp((g + 19.56) / 0.61632), freq, 0.01);
		assertTrue(rnf.getEnsembleDiv() > 0);
		double[][] probs = rnf.getProbs();
		for (double[] row : probs) {
			for (double p : row) {
				assertTrue(p >= 0 && p <= 1);
			}
		}
		// Each of the 8 outer pairs (i, 32−i) and the 3 inner pairs (11+k, 21−k) must have a
		// probability above 0.5.
		for (int i = 0; i < 8; i++) {
			assertTrue(probs[i][32 - i] > 0.5);
		}
		for (int k = 0; k < 3; k++) {
			assertTrue(probs[11 + k][21 - k] > 0.5);
		}
		// No .ps dot-plot files may be left in the data folder after the run.
		assertEquals(0, new File("data").list((d, name) -> name.endsWith(".ps")).length);
	}

	@Test
	void emptyInputAndAFailingProgram(@TempDir Path dir) throws Exception {
		// An empty sequence and a missing folder both fail, and a program that exits with 1 makes
		// both run and runExtended fail.
		assertFalse(RNAFoldAuto.getInstance().run("", "data"));
		assertFalse(RNAFoldAuto.getInstance().runExtended(HAIRPIN, "no-such-folder"));
		Path prog = dir.resolve("bin/Linux/RNAfold");
		Files.createDirectories(prog.getParent());
		Files.writeString(prog, "#!/bin/sh\nexit 1\n");
		prog.toFile().setExecutable(true);
		assertFalse(RNAFoldAuto.getInstance(dir.toString()).run(HAIRPIN, "data"));
		assertFalse(RNAFoldAuto.getInstance(dir.toString()).runExtended(HAIRPIN, "data"));
	}

	@Test
	void extendedRunFallsBackToTheConsoleLayout(@TempDir Path dir) throws Exception {
		Path prog = dir.resolve("bin/Linux/RNAfold");
		Files.createDirectories(prog.getParent());
		// The script discards its input and prints the console layout: name, sequence, MFE line,
		// ensemble energy, centroid with d, MEA structure, and the frequency and diversity line.
		// Each of these values is expected to be parsed.
		Files.writeString(prog, "#!/bin/sh\ncat >/dev/null\nprintf '%s\\n' '>X' GGGAAACCC '(((...)))'"
				+ " ' minimum free energy =  -1.20 kcal/mol' '' ' free energy of ensemble =  -1.50 kcal/mol'"
				+ " '(((...))) {-1.20 d=0.10}' '(((...))) {-1.00 MEA=8.00}'"
				+ " ' frequency of mfe structure in ensemble 0.95; ensemble diversity 0.20'\n");
		prog.toFile().setExecutable(true);
		RNAFoldAuto rnf = RNAFoldAuto.getInstance(dir.toString());
		assertTrue(rnf.runExtended("GGGAAACCC", "data"));
		assertEquals("(((...)))", rnf.getFold());
		assertEquals(-1.2, rnf.getEnergy());
		assertEquals(-1.5, rnf.getEnsembleEnergy());
		assertEquals(0.1, rnf.getD());
		assertEquals(8.0, rnf.getMea());
		assertEquals(0.95, rnf.getEnsembleFreq());
		assertEquals(0.2, rnf.getEnsembleDiv());
	}

	@Test
	void rebuildsStoredResults(@TempDir Path dir) throws Exception {
		// Building from a stored record runs nothing. "1_6_0.85" fills [1][6], while [7][0] stays
		// 0 because 0_7 is stored only one way round.
		RNAFoldAuto stored = RNAFoldAuto.getInstance(RECORD);
		assertEquals("((....))", stored.getFold());
		assertEquals(-1.5, stored.getEnergy());
		assertEquals(0.8, stored.getEnsembleDiv());
		assertEquals(-1.9, stored.getEnsembleEnergy());
		assertEquals(0.4, stored.getEnsembleFreq());
		assertEquals(7.2, stored.getMea());
		assertEquals(1.1, stored.getD());
		assertEquals(-1.4, stored.getProb());
		assertEquals(0.85, stored.getProbs()[1][6]);
		assertEquals(0.0, stored.getProbs()[7][0]);

		File file = dir.resolve("results.txt").toFile();
		Files.writeString(file.toPath(), "header\n" + String.join("\t", RECORD)
				+ "\nGGGAAACCC\t(((...)))\t-2.0\t0\t0\t0\t0\t0\t0\t0_8_1\n"
				+ "GGGAAACCC\t(((...)))\t-2.5\t0\t0\t0\t0\t0\t0\t0_8_1\n");
		// The first record after the header becomes the original result. The two later entries for
		// GGGAAACCC count as one pool entry, and the later energy of −2.5 is kept.
		RNAFoldResultFile results = new RNAFoldResultFile(file);
		assertTrue(results.parseFile(false));
		assertEquals("ACGUACGU", results.getOrgRes().getSequence());
		assertEquals(1, results.getActualPoolSize());
		assertEquals(-2.5, results.getRes("GGGAAACCC").getEnergy());
		assertFalse(new RNAFoldResultFile(dir.resolve("missing").toFile()).parseFile(true));

		File energies = dir.resolve("energies.txt").toFile();
		// Only the −1.5 record gives an energy; the lines "bad" and "-3.0 x" are skipped.
		Files.writeString(energies.toPath(), ">a\nACGU\n-1.5\t((..))\n>b\nACGU\nbad\n>c\nACGU\n-3.0 x\n");
		assertEquals(List.of(-1.5), stored.retrieveEnergies(energies));
	}

	@Test
	void runReusesTheStoredResultOfAKnownMiRNA() throws Exception {
		// Writes a sequence-to-name entry into data/seq2mir.tab and a stored result named after it
		// in ../data, then expects run to return the stored fold and −9.9. The finally block
		// removes both files, and removes ../data only if this test created it.
		String seq = "UUUUGGGGAAAACCCCUUUU";
		String name = "test-mir-stored";
		File map = new File("data", "seq2mir.tab");
		File stored = new File(".." + File.separator + "data", name + ".txt");
		boolean madeDataDir = stored.getParentFile().mkdirs();
		try {
			Files.writeString(map.toPath(), seq + "\t" + name + "\n");
			Files.writeString(stored.toPath(), "header\n" + seq + "\t...................." + "\t-9.9\t0\t0\t0\t0\t0\t0\t0_19_0\n");
			assertEquals(name, Seq_Mir.getInstance().getMiRNAName(seq));
			assertEquals(seq, Seq_Mir.getInstance().getSequence(name));
			RNAFoldAuto rnf = RNAFoldAuto.getInstance();
			assertTrue(rnf.run(seq, "data"));
			assertEquals("....................", rnf.getFold());
			assertEquals(-9.9, rnf.getEnergy());
		} finally {
			map.delete();
			stored.delete();
			if (madeDataDir) {
				stored.getParentFile().delete();
			}
		}
	}
}
