package bin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import galderex.Alignment;
import galderex.automation.RNAFoldAuto;

/**
 * Folds one sequence, aligns its stem arms and draws them as a 100x25 PNG, one pixel column per
 * alignment position.
 */
public class DeepDrawRun implements Runnable {
	private String sequence = "";
	private String accession = "";
	private File imagePath = null;

	@Override
	public void run() {
		try {
			// ////////////////////////////////
			// Fold the sequence...
			RNAFoldAuto rnf = RNAFoldAuto.getInstance();
			// The data directory is the sibling "data" folder next to the jar or class directory
			// this class was loaded from.
			rnf.run(
					this.sequence,
					new File(URI.create(DeepDrawRun.class.getProtectionDomain()
							.getCodeSource().getLocation().toString()))
							.getParent() + File.separatorChar + "data");

			String hFold = rnf.getFold();
			System.out.println("Sequence: " + this.sequence);
			System.out.println("Fold: " + hFold);

			// /////////////////////////////////
			// ... align to get ends
			Alignment aln = new Alignment();
			aln.setHairpin(this.sequence);
			aln.setHairpinFold(hFold);
			aln.align();

			// /////////////////////////////////
			// Print to buffered image
			BufferedImage image = new BufferedImage(100, 25,
					BufferedImage.TYPE_INT_RGB);

			Graphics2D g = image.createGraphics();

			g.setPaint(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());

			// getStemAlignment returns null when the hairpin has no loop; indexing sa then throws
			// and the bad-image path below is taken.
			String sa[] = aln.getStemAlignment();
			Color col;

			try {
				// Reversed 3p and 5p arm sequences
				StringBuffer ts = new StringBuffer(sa[3]);
				// Arms are reversed so column 0 is the end nearest the loop rather than the
				// hairpin ends.
				ts = ts.reverse();
				StringBuffer fs = new StringBuffer(sa[0]);
				fs = fs.reverse();

				// Reversed bond marker rows
				StringBuffer ta = new StringBuffer(sa[5]);
				ta = ta.reverse();
				StringBuffer fa = new StringBuffer(sa[4]);
				fa = fa.reverse();

				col = Color.black;
				int bnd = 0;// determines bond
				// Loops over the 5p pairing row; ts, fs and ta are indexed with the same c, so all
				// rows must have equal length or charAt throws.
				for (int c = 0; c < fa.length(); c++) {
					// Position of bond (from edge of image)
					bnd = getBndDst(ts.charAt(c), fs.charAt(c));

					// Lower half (3p arm)
					col = getNucCol(ts.charAt(c));
					g.setColor(col);
					// Row 13 downward draws the 3p arm and row 12 upward the 5p arm, so the two
					// halves meet at the image centre.
					g.drawLine(c, 13, c, 13 + getLineLen(ta, bnd, c));

					// Upper half (5p arm)
					col = getNucCol(fs.charAt(c));
					g.setColor(col);
					g.drawLine(c, 12 - getLineLen(fa, bnd, c), c, 12);
				}

				// //////////////////////////////////
				// Save to file
				if (imagePath.exists())
					System.out.println("Duplicate ID? Overwriting: "
							+ imagePath.getAbsolutePath());
				// next() throws if no PNG writer is registered; that also falls into the catch
				// below.
				ImageWriter writer = ImageIO.getImageWritersByFormatName("png")
						.next();
				ImageOutputStream out = ImageIO.createImageOutputStream(imagePath);
				writer.setOutput(out);
				writer.write(image);
				writer.dispose();
				// dispose does not close the stream, so the file is closed here.
				out.close();
			} catch (Exception e) {
				// Any drawing or writing failure leaves a "_bad.png" marker and ends the whole
				// process, not only this run.
				writeBadImg(imagePath);
				System.exit(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function will write an empty png, indicating the miRNA could not be
	 * successfully processed.
	 * 
	 * @param fname
	 * @throws IOException
	 */
	private void writeBadImg(String fname) throws IOException {
		System.out.println("Could not process: " + fname);
		BufferedImage image = new BufferedImage(100, 25,
				BufferedImage.TYPE_INT_RGB);
		image.createGraphics();
		File of = new File(fname + "_bad.png");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		writer.setOutput(ImageIO.createImageOutputStream(of));
		writer.write(image);
		writer.dispose();
	}

	/**
	 * This function will write an empty png, indicating the miRNA could not be
	 * successfully processed.
	 * 
	 * @param fname
	 * @throws IOException
	 */
	private void writeBadImg(File fname) throws IOException {
		File bad = new File(fname.getAbsolutePath() + "_bad.png");
		System.err.println("Could not process: " + fname.getAbsolutePath());

		BufferedImage image = new BufferedImage(100, 25,
				BufferedImage.TYPE_INT_RGB);
		image.createGraphics();

		// //////////////////////////////////
		// Save to file
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		writer.setOutput(ImageIO.createImageOutputStream(bad));
		writer.write(image);
		writer.dispose();
	}

	/**
	 * Bar height for one column: the bond distance for a paired column, or that distance plus 2
	 * per step into an unpaired stretch.
	 */
	private static int getLineLen(StringBuffer aln, int offset, int pos) {
		int len = offset;
		int mid, maxh, dots, p;

		int bef = 0;

		// Check if nt at pos is loop
		if (aln.charAt(pos) != '.')
			return len;

		// Find length of loop
		int tr = pos - 1;
		while (tr >= 0) {
			if (aln.charAt(tr) != '.')
				break;
			tr--;
		}

		int tf = pos + 1;
		while (tf < aln.length()) {
			if (aln.charAt(tf) != '.')
				break;
			tf++;
		}

		// The dots lie between the bracketing non-dot characters; with dots at 3..5 in a row, tr
		// is 2 and tf is 6, giving 3.
		dots = tf - tr - 1;
		maxh = dots * 2;
		mid = dots/ 2;
		p = (pos - tr);

		// Past the middle the count runs from the far end, so the bar rises then falls across the
		// stretch.
		if (p > mid)
			for (int d = dots; d >= p; d--)
				len += 2;
		else
			for (int d = 0; d < p; d++)
				len += 2;

		return len;
	}

	private static Color getNucCol(char nt) {
		switch (nt) {
		case 'a':
		case 'A': // yellow
			return Color.yellow;
		case 'u':
		case 'U':
		case 't':
		case 'T': // green
			return Color.green;
		case 'c':
		case 'C': // blue
			return Color.blue;
		case 'g':
		case 'G': // red
			return Color.red;
		default:
			return Color.black;
		}
	}

	/**
	 * Return value is the bar's base length by pairing: 1 for G-C or gaps, 2 for A-U, 3 for G-U, 4
	 * for anything else.
	 */
	private static int getBndDst(char left, char right) {
		switch (left) {
		case '.':
		case '-':
			return 1;
		case 'a':
		case 'A':
			switch (right) {
			case 'u':
			case 'U':
			case 't':
			case 'T':
				return 2;
			case '.':
			case '-':
				return 1;
			default:
				return 4; // Noise
			}
		case 'g':
		case 'G':
			switch (right) {
			case 'c':
			case 'C':
				return 1;
			case '.':
			case '-':
				return 1;
			case 'u':
			case 'U':
			case 't':
			case 'T':
				return 3;
			default:
				return 4; // Noise
			}
		case 'C':
		case 'c':
			switch (right) {
			case 'g':
			case 'G':
				return 1;
			case '.':
			case '-':
				return 1;
			default:
				return 4; // Noise
			}
		case 't':
		case 'u':
		case 'T':
		case 'U':
			switch (right) {
			case 'a':
			case 'A':
				return 2;
			case 'g':
			case 'G':
				return 3;
			case '.':
			case '-':
				return 1;
			default:
				return 4; // Noise
			}
		default:
			return 4; // Noise
		}
	}

	void setAcc(String accession) {
		this.accession = accession;
	}

	void setSequence(String sequence) {
		this.sequence = sequence;
	}

	void setImagePath(File outputDir) {
		this.imagePath = outputDir;
	}
}
