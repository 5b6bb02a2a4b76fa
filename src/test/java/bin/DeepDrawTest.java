/*
 * Runs bin.DeepDraw as a separate JVM on small hairpin tables and inspects the PNG files it
 * writes. The deepDraw helper launches the process and returns its exit code. barHeights turns
 * each image into one count per column, so a column's count is the height of the bar drawn there.
 * The tests cover a run that ends on a failing row, a run from a folder whose name holds a space,
 * and the usage exit.
 */
package bin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeepDrawTest {

	/**
	 * Builds the command java -cp classes bin.DeepDraw followed by args, using the java binary of
	 * the running JVM. It runs the command in cwd, merges stderr into stdout, discards both so
	 * nothing has to be read, and waits for the exit code.
	 */
	private int deepDraw(Path cwd, String classes, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		System.arraycopy(new String[] { java, "-cp", classes, "bin.DeepDraw" }, 0, cmd, 0, 4);
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/** Coloured pixels in each column of the image. */
	private int[] barHeights(File png) throws Exception {
		BufferedImage img = ImageIO.read(png);
		assertEquals(100, img.getWidth());
		assertEquals(25, img.getHeight());
		int[] heights = new int[img.getWidth()];
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// Masks off the alpha byte, so only pure white counts as background and any other
				// colour adds to that column's height.
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					heights[x]++;
				}
			}
		}
		return heights;
	}

	@Test
	void drawsOnePngPerRowAndStopsAtABadOne(@TempDir Path dir) throws Exception {
		Path table = dir.resolve("hairpins.tab");
		Files.writeString(table, "accession\tsequence\nhp1\tGGGCGGCGAAAGCAGAAAAUGCAAACGCCGCCC\n"
				+ "hp2\tGGGGCGGCGAAACGCCGCCCC\nbad\tAAAAAAAAAAAAAAAAAAAA\n");
		Path out = dir.resolve("out");
		// Expects exit status 255 once the all-A row is reached, while hp1 and hp2 before it still
		// get their images.
		assertEquals(255, deepDraw(Path.of("."), "classes", table.toString(), out.toString()));

		// hp1's stem alignment has 19 columns, from the loop outward: 5 loop, 3 paired, a 3x3
		// interior loop, 8 paired. Inside the interior loop the bars rise by 2, 4 and 2.
		int[] hp1 = barHeights(out.resolve("hp1.png").toFile());
		// Only the first 19 columns, one per stem alignment column, may hold a bar; columns 19 to
		// 99 must stay white.
		for (int c = 0; c < 100; c++) {
			assertEquals(c < 19, hp1[c] > 0, "column " + c);
		}
		// The interior loop follows 5 loop and 3 paired columns, so its three columns are indices
		// 8, 9 and 10.
		assertArrayEquals(new int[] { 14, 18, 14 }, new int[] { hp1[8], hp1[9], hp1[10] });
		assertTrue(barHeights(out.resolve("hp2.png").toFile())[0] > 0);
		// For the failing row the expected output is a file named bad.png_bad.png, with no
		// bad.png.
		assertTrue(Files.exists(out.resolve("bad.png_bad.png")));
		assertFalse(Files.exists(out.resolve("bad.png")));
	}

	@Test
	void runsFromAFolderWithASpaceInItsName(@TempDir Path dir) throws Exception {
		// A class path entry is resolved to its real path, so the classes are copied; bin and data
		// are linked.
		Path home = Files.createDirectory(dir.resolve("with space"));
		Path classes = Path.of("classes").toAbsolutePath();
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Files.walk lists a directory before its contents, and Files.copy of a directory
				// creates it empty, so each target folder exists before its files are copied in.
				Files.copy(f, home.resolve("classes").resolve(classes.relativize(f).toString()));
			}
		}
		for (String name : new String[] { "bin", "data" }) {
			Files.createSymbolicLink(home.resolve(name), Path.of(name).toAbsolutePath());
		}
		Path table = dir.resolve("hairpins.tab");
		Files.writeString(table, "accession\tsequence\nhp1\tGGGCGGCGAAAGCAGAAAAUGCAAACGCCGCCC\n");
		String out = dir.resolve("out").toString();
		// Uses dir as the working directory rather than the project root, and expects exit 0 and a
		// drawn hp1.png.
		assertEquals(0, deepDraw(dir, home.resolve("classes").toString(), table.toString(), out));
		assertTrue(barHeights(dir.resolve("out/hp1.png").toFile())[0] > 0);
	}

	@Test
	void usageWithoutArguments() throws Exception {
		// With a single argument, main prints the usage and exits with 1 before any table is read.
		assertEquals(1, deepDraw(Path.of("."), "classes", "only-a-table.tab"));
	}
}
