/*
 * Runs hybrid-ss-min at 37 degrees on a sequence or a FASTA file, reads dG from the header of the
 * .ct file it writes, then runs ct-energy on that .ct file for dH. From dG and dH it derives dS
 * and the melting temperature Tm and stores them in the inherited fields for the getters. Each
 * external process gets two StreamGobbler threads and a five-second limit, then another five
 * seconds after destroy before a forced kill.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import galderex.StringEx;

public class UNAFoldMeltAutoLinux extends UNAFoldMeltAuto
{

	public UNAFoldMeltAutoLinux(String progLoc)
	{
		// Assigns the shared static programLoc; if the given path does not exist it falls back to
		// bin/Linux/hybrid-ss-min relative to the working directory.
		programLoc = new File(progLoc);
		if (!programLoc.exists())
		{
			programLoc = new File("bin" + File.separator
					+ "Linux" + File.separator + "hybrid-ss-min");
		}
	}

	public boolean run(String sequence, String dir)
	{
		// Gives the temporary input a ten-letter A to Z name; the .ct and other outputs reuse it,
		// which the cleanup below relies on.
		String fileName = StringEx.getRandomSequence(
				10,
				new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
						'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
						'V', 'W', 'X', 'Y', 'Z' });

		File seqFile = new File(dir + File.separatorChar + fileName + ".txt");
		writeFile(seqFile, sequence);

		// Both temperatures are 37, matching the 310.15 K used below (37 + 273.15).
		String commands[] = new String[] { programLoc.getAbsolutePath(), "-t",
				"37", "-T", "37", seqFile.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(dir));
		ArrayList<String> raw = new ArrayList<String>();

		try
		{
			Process p = pb.start();
			InputStream is = p.getInputStream();
			InputStream er = p.getErrorStream();
			StreamGobbler og = new StreamGobbler(is, null);
			Thread tog = new Thread(og);
			tog.start();
			StreamGobbler eg = new StreamGobbler(er, null);
			Thread teg = new Thread(eg);
			teg.start();

			// On timeout the run returns false without parsing, and dG, dH, dS and Tm keep their
			// earlier values.
			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroy();
				if (!p.waitFor(5, TimeUnit.SECONDS))
				{
					p.destroyForcibly();
					p.waitFor();
				}
				return false;
			}
			tog.join();
			teg.join();
			raw = og.getResult(raw);

			// The .ct output is expected in dir, named as the input file name plus ".ct".
			File ct = new File(dir + File.separatorChar + seqFile.getName()
					+ ".ct");
			boolean parsed = true;
			try (BufferedReader br = new BufferedReader(new FileReader(ct)))
			{
				// The first .ct line splits on single tabs or spaces and its fourth token is dG;
				// an "#INF" token becomes plus or minus Double.MAX_VALUE, with the sign taken from
				// whether the first stdout line starts with "-".
				String arr[] = br.readLine().split("[\t ]");
				if (arr[3].contains("#INF"))
				{
					if (raw.get(0).startsWith("-"))
					{
						dG = -Double.MAX_VALUE;
					} else
					{
						dG = Double.MAX_VALUE;
					}
				} else
				{
					dG = Double.parseDouble(arr[3].trim());
				}
				br.close();

				dH = getDH(ct);
				// constant of 310.15 for temperatures of 37 degrees
				dS = (dH - dG) / 310.15;
				// Tm is taken while dS is still per kelvin in dH units. For dG = -10 and dH = -80:
				// dS = -70 / 310.15 = -0.2257, Tm = 354.46 K, so Tm ends as 81.31 degrees and dS
				// becomes -225.7. A NaN dH from getDH makes dS and Tm NaN.
				Tm = dH / dS;
				dS *= 1000.0;
				Tm -= 273.15;

			} catch (Exception e)
			{
				// A failed parse returns false once the temp files are deleted.
				e.printStackTrace();
				parsed = false;
			}
			// Deletes every file in dir whose name contains the random name, covering the .txt
			// input and the outputs named after it; this runs even when parsing failed.
			File[] toDelete = new File(dir).listFiles();
			for (File f : toDelete)
			{
				if (f.getName().contains(seqFile.getName()))
				{
					f.delete();
				}
			}

			return parsed;

		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same as the sequence run but on a given FASTA file, with the .ct named after that file and
	 * no cleanup; only the first .ct line is read.
	 */
	public boolean run(File fastaFile, File resultFile, String dir)
	{
		String commands[] = new String[] { programLoc.getAbsolutePath(), "-t",
				"37", "-T", "37", fastaFile.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(dir));
		ArrayList<String> raw = new ArrayList<String>();

		try
		{
			Process p = pb.start();
			InputStream is = p.getInputStream();
			InputStream er = p.getErrorStream();
			StreamGobbler og = new StreamGobbler(is, null);
			Thread tog = new Thread(og);
			tog.start();
			StreamGobbler eg = new StreamGobbler(er, null);
			Thread teg = new Thread(eg);
			teg.start();

			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroy();
				if (!p.waitFor(5, TimeUnit.SECONDS))
				{
					p.destroyForcibly();
					p.waitFor();
				}
				return false;
			}
			tog.join();
			teg.join();
			p.destroy();
			raw = og.getResult(raw);

			File ct = new File(dir + File.separatorChar + fastaFile.getName()
					+ ".ct");
			try (BufferedReader br = new BufferedReader(new FileReader(ct)))
			{
				String arr[] = br.readLine().split("[\t ]");
				if (arr[3].contains("#INF"))
				{
					if (raw.get(0).startsWith("-"))
					{
						dG = -Double.MAX_VALUE;
					} else
					{
						dG = Double.MAX_VALUE;
					}
				} else
				{
					dG = Double.parseDouble(arr[3].trim());
				}
				br.close();

				dH = getDH(ct);
				// constant of 310.15 for temperatures of 37 degrees
				dS = (dH - dG) / 310.15;
				Tm = dH / dS;
				dS *= 1000.0;
				Tm -= 273.15;

			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;

		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Getters return the last values written; a run that fails mid-parse can leave some fields new
	 * and others from an earlier run.
	 */
	public double getTm()
	{
		return Tm;
	}

	public double getdG()
	{
		return dG;
	}

	public double getdH()
	{
		return dH;
	}

	public double getdS()
	{
		return dS;
	}

	/**
	 * Runs ct-energy from the same directory as hybrid-ss-min; a timeout or any other error gives
	 * NaN.
	 */
	private double getDH(File ct)
	{
		String[] commands = { programLoc.getParent() + File.separatorChar
				+ "ct-energy", "-s", "DH", ct.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(ct.getParentFile());
		ArrayList<String> raw = new ArrayList<String>();
		try
		{
			Process p = pb.start();
			InputStream is = p.getInputStream();
			InputStream er = p.getErrorStream();
			StreamGobbler og = new StreamGobbler(is, null);
			Thread tog = new Thread(og);
			tog.start();
			StreamGobbler eg = new StreamGobbler(er, null);
			Thread teg = new Thread(eg);
			teg.start();

			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroy();
				if (!p.waitFor(5, TimeUnit.SECONDS))
				{
					p.destroyForcibly();
					p.waitFor();
				}
				return Double.NaN;
			}
			tog.join();
			teg.join();
			p.destroy();
			raw = og.getResult(raw);

			// Only the first stdout line is parsed; no output throws and yields NaN, and "#INF"
			// maps to plus or minus Double.MAX_VALUE by its leading sign.
			if (raw.get(0).contains("#INF"))
			{
				if (raw.get(0).startsWith("-"))
				{
					return -Double.MAX_VALUE;
				}
				return Double.MAX_VALUE;
			}
			return Double.parseDouble(raw.get(0).trim());

		} catch (Exception e)
		{
			e.printStackTrace();
			return Double.NaN;
		}
	}

	/**
	 * Writes a ">seq1" header line, then the sequence passed through StringEx.insertReturns with
	 * 80, overwriting any file of that name; errors give false.
	 */
	private boolean writeFile(File seqFile, String sequence)
	{
		try
		{
			FileWriter fw = new FileWriter(seqFile);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(">seq1");
			bw.newLine();
			bw.write(StringEx.insertReturns(sequence, 80));
			bw.close();
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

}
