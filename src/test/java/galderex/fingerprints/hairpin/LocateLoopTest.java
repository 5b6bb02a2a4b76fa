/*
 * Tests LocateLoop on folds built from dot-bracket strings: the largest and the central dotted
 * loop with their bounds, and folds without such a loop.
 */
package galderex.fingerprints.hairpin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import galderex.Alignment;

class LocateLoopTest {

	private LocateLoop loops(String fold) {
		Alignment aln = new Alignment();
		aln.setHairpin(fold.replace('(', 'G').replace(')', 'C').replace('.', 'A'));
		aln.setHairpinFold(fold);
		return new LocateLoop(aln);
	}

	@Test
	void locatesTheLargestAndTheCentralLoop() {
		LocateLoop ll = loops("(((((...)))))...((.....))");
		assertEquals(5, ll.locateLargest());
		// End is one past the last dot: dots at 18 to 22 give 18 and 23.
		assertEquals(18, ll.getStart());
		assertEquals(23, ll.getEnd());
		assertEquals(3, ll.locateCentral());
		assertEquals(5, ll.getStart());
		assertEquals(8, ll.getEnd());
	}

	@Test
	void foldsWithoutADottedLoop() {
		LocateLoop none = loops(".........");
		assertEquals(-1, none.locateLargest());
		assertEquals(-1, none.locateCentral());
		assertEquals(-1, none.getStart());
		// Innermost brackets with no dots between them give 0, not -1.
		assertEquals(0, loops("((()))").locateCentral());
	}
}
