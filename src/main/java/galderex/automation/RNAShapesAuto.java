/*
 * Drives the RNAShapes executable found in bin beside the code location and parses what it prints.
 * The two sequence runs read one output line into the energy, fold and shape fields that the
 * getters expose. The file run copies all stdout to a result file, which retrieveFolds and
 * retrieveEnergies can parse later. Each run starts the process, drains stdout and stderr on two
 * StreamGobbler threads, waits for exit, then joins both threads before reading the collected
 * lines.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import galderex.Fold;
import galderex.StringEx;

public class RNAShapesAuto
{

	private File programLoc = null;
	/**
	 * Stays NaN until a sequence run parses a value.
	 */
	private double energy = Double.NaN;
	private String fold = "";
	private String shape = "";
	/**
	 * Set false at the start of each sequence run and true only after all three tokens parse;
	 * getFold and getShape return "" while it is false.
	 */
	boolean success = false;
	/**
	 * Static, so every instance shares it and each constructor call overwrites it.
	 */
	protected static String execDir = null;

	public RNAShapesAuto(String progLoc)
	{
		// Resolves the directory holding the jar or class folder that RNAHybridAuto was loaded
		// from; the executable path is fixed to bin/RNAShapes.exe under it.
		execDir = new File(URI.create(RNAHybridAuto.class.getProtectionDomain()
				.getCodeSource().getLocation().toString())).getParent();
		programLoc = new File(execDir + File.separatorChar + "bin"
				+ File.separatorChar + "RNAShapes.exe");
	}

	/**
	 * Parses a result file made of records: a ">" header, a sequence line, then a line split on
	 * single spaces or tabs whose first token is the energy and third token the fold. Adjacent
	 * separators yield empty tokens, so for "-3.10  ((..))" with two spaces the third token is
	 * "((..))". Any read or parse error prints a trace and returns the folds gathered so far.
	 */
	public HashSet<Fold> retrieveFolds(File path)
	{
		HashSet<Fold> ret = new HashSet<Fold>();
		try (BufferedReader br = new BufferedReader(new FileReader(path)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				if (line.startsWith(">"))
				{
					String seq = br.readLine().trim();
					line = br.readLine().trim();
					String arr[] = line.split("[ \t]");
					String efold = arr[2];
					double mfe = Double.parseDouble(arr[0]);
					ret.add(new Fold(seq, efold, mfe));
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads records in the order of retrieveFolds: a ">" header, the sequence line, then the line
	 * whose first token is the energy.
	 */
	public ArrayList<Double> retrieveEnergies(File path)
	{
		ArrayList<Double> ret = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(path)))
		{
			String line = "";
			String seq = "";
			String arr[] = null;
			while ((line = br.readLine()) != null)
			{
				if (line.startsWith(">"))
				{
					seq = br.readLine().trim();
					line = br.readLine();
					arr = line.split("[ \t]");
					// Energies keep file order and duplicates, unlike the set built by
					// retrieveFolds.
					ret.add(Double.parseDouble(arr[0]));
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public boolean run(String sequence, String dir, int numfolds)
	{
		// Reset first so that a failure anywhere below leaves getFold and getShape returning an
		// empty string.
		success = false;
		String commands[] = { programLoc.getAbsolutePath(), "-e", "100", "-s",
				"-#", "" + numfolds, sequence };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(dir));
		ArrayList<String> raw = new ArrayList<>();

		try
		{
			Process p = pb.start();
			InputStream is = p.getInputStream();
			InputStream er = p.getErrorStream();
			StreamGobbler og = new StreamGobbler(is, null);
			Thread tog = new Thread(og);
			// Each gobbler runs on its own thread, so stdout and stderr are drained at once.
			tog.start();
			StreamGobbler eg = new StreamGobbler(er, null);
			Thread teg = new Thread(eg);
			teg.start();

			// Waiting for exit and then joining both gobblers makes sure every output line is in
			// the buffer before it is read; the timed wait below then returns at once because the
			// process has already ended.
			p.waitFor();
			tog.join();
			teg.join();
			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				p.waitFor();
			}
			raw = og.getResult(raw);

			// The result comes from the second-to-last stdout line; fewer than two lines throw,
			// which is caught and returns false.
			String arr[] = StringEx.compactSpaces(raw.get(raw.size() - 2)).split(
					"[ \t]");
			// Energy is assigned before the fold and shape tokens are read, so a missing token
			// leaves the new energy set while success stays false.
			energy = Double.parseDouble(arr[0]);
			fold = arr[1];
			shape = arr[2];
			success = true;

			return success;

		} catch (Exception e)
		{
			e.printStackTrace();
			return success;
		}
	}

	/**
	 * Same flow as the three-argument run with one requested result, but it parses the second
	 * stdout line instead of the second-to-last.
	 */
	public boolean run(String sequence, String dir)
	{
		success = false;
		String commands[] = { programLoc.getAbsolutePath(), "-e", "100", "-#",
				"1", sequence };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(dir));
		ArrayList<String> raw = new ArrayList<>();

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

			p.waitFor();
			tog.join();
			teg.join();
			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				p.waitFor();
			}
			raw = og.getResult(raw);

			String arr[] = StringEx.compactSpaces(raw.get(1)).split("[ \t]");
			energy = Double.parseDouble(arr[0]);
			fold = arr[1];
			shape = arr[2];
			success = true;

			return success;

		} catch (Exception e)
		{
			e.printStackTrace();
			return success;
		}
	}

	public boolean run(File fastaFile, File resultFile, String dir)
	{
		// This local success shadows the field, so getFold and getShape keep reflecting the last
		// sequence run.
		boolean success = false;
		String commands[] = { programLoc.getAbsolutePath(), "-e", "0", "-f",
				fastaFile.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(dir));
		ArrayList<String> raw = new ArrayList<>();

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

			p.waitFor();
			tog.join();
			teg.join();
			if (!p.waitFor(5, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				p.waitFor();
			}
			raw = og.getResult(raw);
			// Every stdout line is kept because the gobbler has no outFile; stderr lines are
			// drained and discarded.
			success = write(resultFile, raw);
			return success;

		} catch (Exception e)
		{
			e.printStackTrace();
			return success;
		}
	}

	/**
	 * Not checked against success, so after a failed run this can return an earlier value or a
	 * newly parsed one.
	 */
	public double getEnergy()
	{
		return energy;
	}

	public String getFold()
	{
		if (success)
		{
			return fold;
		}
		return "";
	}

	public String getShape()
	{
		if (success)
		{
			return shape;
		}
		return "";
	}

	public String getExecLoc()
	{
		return execDir;
	}

	private boolean write(File resultFile, ArrayList<String> raw)
	{
		try
		{
			// FileWriter without append overwrites resultFile; any write error gives false.
			FileWriter fw = new FileWriter(resultFile);
			BufferedWriter bw = new BufferedWriter(fw);
			for (String line : raw)
			{
				bw.write(line);
				bw.newLine();
			}
			bw.close();
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

}
