/*
 * Factory and base type for melting calculations: getInstance picks a Windows or Linux subclass
 * from os.name and builds the hybrid-ss-min path under dir/bin. programLoc, platform and execDir
 * are static, so every getInstance call overwrites them for all existing instances. Subclasses
 * fill the protected dG, dH, dS and Tm fields, which start as NaN.
 */
package galderex.automation;

import java.io.File;
import java.net.URI;

public abstract class UNAFoldMeltAuto
{
	protected double dG = Double.NaN;
	protected double dH = Double.NaN;
	protected double dS = Double.NaN;
	protected double Tm = Double.NaN;
	protected static File programLoc = null;
	public static String platform = "na";
	protected static String execDir = null;

	public static UNAFoldMeltAuto getInstance()
	{
		execDir = new File(URI.create(UNAFoldMeltAuto.class.getProtectionDomain()
				.getCodeSource().getLocation().toString())).getParent();
		return getInstance(execDir);
	}

	public static UNAFoldMeltAuto getInstance(String dir)
	{
		// A null dir falls back to the code-location directory, which then calls back here with a
		// non-null value.
		if (dir == null)
		{
			return getInstance();
		}
		execDir = dir;
		String os = System.getProperty("os.name");
		// Any os.name containing "win", in any case, selects the .exe path; every other name uses
		// bin/Linux.
		if (os.toLowerCase().contains("win"))
		{
			platform = "win";
			String pl = dir + File.separatorChar + "bin" + File.separatorChar
					+ "hybrid-ss-min.exe";
			programLoc = new File(pl);
			return new UNAFoldMeltAutoWin(pl);
		} else
		{
			platform = "linux";
			String pl = dir + File.separatorChar + "bin" + File.separatorChar
					+ "Linux" + File.separatorChar + "hybrid-ss-min";
			programLoc = new File(pl);
			return new UNAFoldMeltAutoLinux(pl);
		}
	}

	public abstract boolean run(String sequence, String dir);

	public abstract boolean run(File fastaFile, File resultFile, String dir);

	public abstract double getTm();

	public abstract double getdG();

	public abstract double getdH();

	public abstract double getdS();

	public File getProgramLoc()
	{
		return programLoc;
	}

	public String getExecLoc()
	{
		return execDir;
	}

}
