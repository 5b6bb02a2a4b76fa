/*
 * Checks that Version reports the release string 1.8.0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionIs180() {
		assertEquals("1.8.0", Version.getVersion());
	}
}
