package galderex.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RNAHybridAutoTest {

	@Test
	void duplexEnergy() {
		RNAHybridAuto rha = RNAHybridAuto.getInstance();
		assertEquals(-27.8, rha.run("GGGCGGCGAAAG", "CUUUCGCCGCCC", "data"));
		assertEquals(0.0, rha.run("GGGCGGCGAAAG", "CUUUCGCCGCCC", "no-such-folder"));
	}

	@Test
	void readsTheMfeLine() {
		RNAHybridAuto rha = RNAHybridAuto.getInstance();
		assertEquals(-25.3, rha.getEnergy(new ArrayList<>(List.of("length: 12", "mfe: -25.3 kcal/mol"))));
		assertEquals(0.0, rha.getEnergy(new ArrayList<>(List.of("mfe: -25.3  kcal/mol"))));
		assertEquals(0.0, rha.getEnergy(new ArrayList<>()));
	}
}
