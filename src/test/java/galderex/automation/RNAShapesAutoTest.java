/*
 * Tests RNAShapesAuto with the bundled binary. Single runs return a fold, a shape and an energy. A
 * batch FASTA run writes a result file, which is read back as a set of Fold objects and as a list
 * of energies.
 */
package galderex.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galderex.Fold;

class RNAShapesAutoTest {

	static final String HAIRPIN = RNAFoldAutoTest.HAIRPIN;
	static final String MULTI = "GGGCGCAGGGCGAAAGCCCUAGGGCGAAAGCCCUAGCGCCC";
	/**
	 * MULTI folds into two hairpins inside an outer stem, which abstracts to the shape [[][]].
	 */
	static final String MULTI_FOLD = "(((((((((((....)))))(((((....))))).))))))";

	@Test
	void foldsAndShapes() {
		RNAShapesAuto rs = new RNAShapesAuto("bin/RNAShapes.exe");
		assertTrue(rs.run(MULTI, "data"));
		assertEquals(MULTI_FOLD, rs.getFold());
		assertEquals("[[][]]", rs.getShape());
		assertEquals(-24.96, rs.getEnergy());
		// With the extra argument 2, the shape is expected not to be the plain [] and the energy
		// no lower than the MFE of −19.56.
		assertTrue(rs.run(HAIRPIN, "data", 2));
		assertNotEquals("[]", rs.getShape());
		assertTrue(rs.getEnergy() >= -19.56);
		// Empty input fails and leaves the fold empty.
		assertFalse(rs.run("", "data"));
		assertEquals("", rs.getFold());
	}

	@Test
	void batchRunAndItsReaders(@TempDir Path dir) throws Exception {
		RNAShapesAuto rs = new RNAShapesAuto("bin/RNAShapes.exe");
		File fasta = dir.resolve("in.fa").toFile();
		Files.writeString(fasta.toPath(), ">hp\n" + HAIRPIN + "\n>multi\n" + MULTI + "\n");
		File result = dir.resolve("shapes.txt").toFile();
		assertTrue(rs.run(fasta, result, "data"));
		assertEquals(Set.of(new Fold(HAIRPIN, RNAFoldAutoTest.FOLD, -19.56),
				new Fold(MULTI, MULTI_FOLD, -24.96)), rs.retrieveFolds(result));
		assertEquals(List.of(-19.56, -24.96), rs.retrieveEnergies(result));
		// A directory given as the result file makes the batch run fail.
		assertFalse(rs.run(fasta, dir.toFile(), "data"));
	}
}
