package bin;

import java.io.File;

import galderex.FileHandler;

/**
 * Starts DeepDraw: one DeepDrawRun per row of a tab-separated table with the columns accession and
 * sequence, each writing output folder/accession.png.
 */
public class DeepDraw {

	public static void main(String[] args) {
		// Both the table and the output folder are required; any further arguments are ignored.
		if (args.length < 2) {
			System.err.println("Usage: java -jar galderex.jar <table> <output folder>");
			System.exit(1);
		}
		FileHandler table = new FileHandler();
		if (!table.parseFile(args[0])) {
			System.err.println("Cannot read the table " + args[0]);
			System.exit(1);
		}
		File outputDir = new File(args[1]);
		// The result of mkdirs is not checked, so an output folder that already exists does not
		// stop the runs.
		outputDir.mkdirs();
		// Rows run one after another in table order, and each row gets a fresh DeepDrawRun.
		for (int row = 0; row < table.length(); row++) {
			DeepDrawRun run = new DeepDrawRun();
			run.setAcc(table.getCell(row, "accession"));
			run.setSequence(table.getCell(row, "sequence"));
			run.setImagePath(new File(outputDir, table.getCell(row, "accession") + ".png"));
			run.run();
		}
	}
}
