/*
 * Tests HairpinFingerprint features on alignments. The cases are a hairpin folded inside its
 * flanks, stem walks that count eyes, mismatches and unpaired bases, a poorly paired fold that is
 * not a hairpin, and a fold with no loop. The folded helper flanks the hairpin with four unpaired
 * A's on each side.
 */
package galderex.fingerprints;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import galderex.Alignment;

class HairpinFingerprintTest {

	static final String HAIRPIN = "GGGCGGCGAAAGCAGAAAAUGCAAACGCCGCCC";

	private HairpinFingerprint folded(String hairpin, String fold) {
		Alignment aln = new Alignment();
		aln.setLongSeq("AAAA" + hairpin + "AAAA");
		aln.setLongSeqFold("...." + fold + "....");
		aln.setHairpin(hairpin);
		aln.setHairpinFold(fold);
		return new HairpinFingerprint(aln);
	}

	@Test
	void fingerprintOfAHairpinInItsLongerSequence() {
		Alignment aln = new Alignment();
		aln.setLongSeq("AUCGAUUCAGAAUCG" + HAIRPIN + "CAUUAGCAUACGUUA");
		aln.setHairpin(HAIRPIN);
		// No folds are given, so constructing the fingerprint fills both folds, with the long fold
		// as long as the long sequence.
		HairpinFingerprint hf = new HairpinFingerprint(aln);
		assertEquals("((((((((...(((.....)))...))))))))", aln.getHairpinFold());
		assertEquals(aln.getLongSeq().length(), aln.getLongSeqFold().length());
		assertEquals(-19.56, hf.getFreeEnergyHairpin());

		assertTrue(hf.isHairpin());
		// The 3' stem spans 14 positions, 3 + 3 + 8 from the loop outward. Its 11 matches are the
		// 8 + 3 pairs, its 3 mismatches are the interior loop's columns, and that loop is one eye.
		assertEquals(14, hf.getStemLen3p());
		assertEquals(5, hf.getSizeOfLoop());
		assertEquals(1, hf.getNumLoops());
		assertEquals(11, hf.getNumMatchesStem());
		assertEquals(3, hf.getNumMismatchesStem());
		assertEquals(1, hf.getNumEyesStem());
		assertEquals(2, hf.getWindowSize());
		assertTrue(hf.getFreeEnergyStem() < -10);
		assertTrue(hf.getFreeEnergyPrev() < 0);
		assertTrue(hf.getFreeEnergyDistStem()[0] < 0);
		// Four distinct bases over 33 nt gives a ratio of 4/33, and 21 of the 33 bases are G or C.
		assertEquals(1.0, hf.getNumDistinctRatio(1) * 33 / 4);
		assertEquals(21 * 100.0 / 33, hf.getGcContentPercent(), 1e-9);
	}

	@Test
	void stemWalkCountsEyesLikeTheRatioGetters() {
		// The A facing an A on both arms forms one eye. The ratio 1/14 divides by the 18 bases
		// minus the 4-base loop, and the repeated count shows the ratio getter leaves it
		// unchanged.
		HairpinFingerprint hf = folded("GGGAGGGAAAACCCACCC", "(((.(((....))).)))");
		hf.calcLoopSize();
		hf.calcStemLength();
		hf.calcMissMatchesWobblesEyesMatchesUnpairedStem();
		assertEquals(1, hf.getNumEyesStem());
		assertEquals(1, hf.getNumMismatchesStem());
		assertEquals(6, hf.getNumMatchesStem());
		assertEquals(1 / 14.0, hf.getEyesStemRatio());
		assertEquals(1, hf.getNumEyesStem());

		// An unpaired base with no opposite counts as unpaired rather than as an eye, giving 1/13
		// (17 − 4).
		hf = folded("GGGAGGGAAAACCCCCC", "(((.(((....))))))");
		hf.calcStemLength();
		hf.calcMissMatchesWobblesEyesMatchesUnpairedStem();
		assertEquals(1, hf.getNumUnpairedStem());
		assertEquals(0, hf.getNumEyesStem());
		assertEquals(1 / 13.0, hf.getNumUnpairedStemRatio());
	}

	@Test
	void poorlyPairedFoldIsNoHairpin() {
		// Every other base is unpaired, so the match ratio falls below 0.678 and the fold is not a
		// hairpin.
		HairpinFingerprint hf = folded("GACUGAUCGAAAGAUGCAUCGUAGC", "(.(.(.((.....)).).).)....");
		assertFalse(hf.isHairpin());
		assertTrue(hf.getNumMatchesStemRatio() < 0.678);
	}

	@Test
	void foldWithoutLoop() {
		// Without a loop, the loop start is −1.
		HairpinFingerprint hf = folded("AAAAAAAA", "........");
		hf.calcLoopSize();
		assertTrue(hf.containsNoLoop());
		assertEquals(-1, hf.getStartOfLoop());
	}
}
