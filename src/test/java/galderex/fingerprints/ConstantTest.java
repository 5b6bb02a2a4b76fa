/*
 * Checks that Constant scores its fixed value, abbreviates as c(value), and formats numbers with a
 * comma decimal, at most four places and no grouping. It also checks that only a strictly lower
 * score counts as better.
 */
package galderex.fingerprints;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import galderex.Alignment;

class ConstantTest {

	@Test
	void scoresAConstantAndFormatsIt() {
		Constant c = new Constant(new Alignment(), 2.5);
		assertEquals(2.5, c.getScore(new Alignment()));
		assertEquals("c(2.5)", c.getAbbrev());
		// Built from a null alignment with no value, the score is 0.0.
		assertEquals(0.0, new Constant(null).getScore());
		assertEquals("1234,5678", c.getDF().format(1234.56785));
		assertEquals("-0,5", c.getDF().format(-0.5));
		assertTrue(c.scoreIsBetter(1, 2));
		assertFalse(c.scoreIsBetter(2, 2));
		assertFalse(c.scoreIsBetter(3, 2));
	}
}
