/*
 * Checks Alignment on one 33-nt hairpin whose fold has an 8-pair outer stem, a 3x3 interior loop,
 * a 3-pair inner stem and a 5-nt terminal loop. The tests cover placing the hairpin and its
 * matures in a longer sequence and rendering the rows, and aligning the two stem arms. They also
 * cover the arm boundaries, a fold with no loop, trimming unpaired ends, and bracket matching.
 */
package galderex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AlignmentTest {

	static final String HAIRPIN = "GGGCGGCGAAAGCAGAAAAUGCAAACGCCGCCC";
	static final String FOLD = "((((((((...(((.....)))...))))))))";

	private Alignment hairpin() {
		Alignment aln = new Alignment();
		aln.setHairpin(HAIRPIN);
		aln.setHairpinFold(FOLD);
		return aln;
	}

	@Test
	void placesHairpinAndMaturesAndShowsTheAlignment() {
		Alignment aln = hairpin();
		aln.setLongSeq("CCAU" + HAIRPIN + "AUCC");
		aln.setLongSeqFold("...." + FOLD + "....");
		aln.setMature5("GGGCGGCGAAAG");
		aln.setMature3("CAAACGCCGCCC");
		// The expected 3' start of 25 shows that "na" keeps the earlier 3' mature: 4 (hairpin
		// offset) + 21 (33 − 12).
		aln.setMature3("na");
		assertTrue(aln.align());
		// The hairpin sits after the 4-nt prefix CCAU; the stop of 37 is 4 + 33 and the 5' mature
		// end of 16 is 4 + 12.
		assertEquals(4, aln.getHairpinStart());
		assertEquals(37, aln.getHairpinStop());
		assertEquals(16, aln.getMature5End());
		assertEquals(25, aln.getMature3Start());

		String[] rows = aln.getAlignment();
		assertEquals("Hairpin      :     " + HAIRPIN, rows[2]);
		assertEquals("Mature seqs  :     GGGCGGCGAAAG         CAAACGCCGCCC", rows[4]);
		// The row labels are 19 characters wide and the long sequence starts 4 columns before the
		// hairpin, at column 15. Index 17 therefore shows the prefix's last two bases AU followed
		// by the hairpin's GG.
		String[] part = aln.getAlignment(17, 21);
		assertEquals("AUGG", part[0]);
		assertEquals("  GG", part[2]);
		assertEquals("..((", part[1]);
		// A slice with equal bounds still returns one column.
		assertEquals("A", aln.getAlignment(17, 17)[0]);

		Alignment copy = aln.clone();
		assertArrayEquals(rows, copy.getAlignment());

		// With an empty long sequence, hairpinStart becomes -1 and the 3' mature start of 21 is
		// counted within the hairpin.
		aln.setLongSeq("");
		assertTrue(aln.align());
		assertEquals(-1, aln.hairpinStart);
		assertEquals(21, aln.getMature3Start());
	}

	@Test
	void alignsTheStemArms() {
		Alignment aln = hairpin();
		String[] sa = aln.getStemAlignment();
		assertArrayEquals(new String[] { "GGGCGGCGAAAGCAGAAAA", "((((((((...(((.....",
				"))))))))...))).....", "CCCGCCGCAAACGUAAAAG", "||||||||...|||.....", "||||||||...|||....." }, sa);
		assertEquals(14.0, aln.getStemAlignmentLength());

		// The 5' bulge base has no opposite, so the 3' rows get a '-' gap, and the U pairing with
		// G is marked ':' rather than '|'.
		Alignment wobble = new Alignment();
		wobble.setHairpin("GGAUAAAAGCC");
		wobble.setHairpinFold("((.(....)))");
		assertArrayEquals(new String[] { "GGAUAAAA", "((.(....", "))-)....", "CC-GAAAA", "||.:....", "||-:...." },
				wobble.getStemAlignment());
	}

	/**
	 * Both arms stop short of the innermost pair: the N-terminal arm ends before index 13 and the
	 * C-terminal arm starts at 20, so the pair 13–19 belongs to neither. Repeating the start call
	 * shows it is unchanged after getCTerminalArm.
	 */
	@Test
	void armsMeetTheLoop() {
		Alignment aln = hairpin();
		assertEquals("GGGCGGCGAAAGC", aln.getNTerminalArm());
		assertEquals(20, aln.getCTerminalArmStart());
		assertEquals(HAIRPIN.substring(20), aln.getCTerminalArm());
		assertEquals(20, aln.getCTerminalArmStart());
		assertEquals(13, aln.getNTerminalArmEnd());
	}

	@Test
	void hairpinWithoutLoop() {
		Alignment aln = new Alignment();
		aln.setHairpin("AAAAAAAA");
		aln.setHairpinFold("........");
		// Without brackets there is no loop, so the stem alignment and the arms are null, and an
		// empty Alignment cannot be aligned to a hairpin.
		assertNull(aln.getStemAlignment());
		assertTrue(aln.containsNoLoop());
		assertNull(aln.getNTerminalArm());
		assertFalse(new Alignment().alignToHairpin());
	}

	@Test
	void cleavesUnpairedEndsShorterThanHalfTheFold() {
		Alignment aln = new Alignment();
		aln.setHairpin("AA" + HAIRPIN + "UUU");
		aln.setHairpinFold(".." + FOLD + "...");
		// The unpaired ends AA (2) and UUU (3) are shorter than half the fold, so they are cut off
		// and kept as UP5p and UP3p.
		aln.cleaveUnpairedEnds();
		assertEquals(HAIRPIN, aln.getHairpin());
		assertEquals(FOLD, aln.getHairpinFold());
		assertEquals("AA", aln.getUP5p());
		assertEquals("UUU", aln.getUP3p());

		aln.setHairpin("GGGAAACCCAAAAAAAAAAAA");
		aln.setHairpinFold("(((...)))............");
		// Here the 12 trailing dots exceed half of the 21-character fold (10.5), so nothing is
		// cut.
		aln.cleaveUnpairedEnds();
		assertEquals(21, aln.getHairpinFold().length());
	}

	@Test
	void findsTheMatchingBracket() {
		Alignment aln = hairpin();
		// Index 0 pairs with 32, and index 21 maps back to its opening bracket 11; the key is
		// case-insensitive.
		assertEquals(32, aln.getMatchingParanthesisPos("hairpin", 0));
		assertEquals(11, aln.getMatchingParanthesisPos("Hairpin", 21));
		// An unpaired index gives -1, and so does "full", which reads the long fold, where the
		// bracket at 0 of "((.)" has no partner. An unknown key such as "other" throws
		// StringIndexOutOfBoundsException.
		assertEquals(-1, aln.getMatchingParanthesisPos("hairpin", 8));
		aln.setLongSeqFold("((.)");
		assertEquals(-1, aln.getMatchingParanthesisPos("full", 0));
		assertThrows(StringIndexOutOfBoundsException.class, () -> aln.getMatchingParanthesisPos("other", 0));
	}
}
