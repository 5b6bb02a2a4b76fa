/*
 * Factory and base type for driving an RNAfold executable, picking a platform-specific subclass
 * from the os.name property. The factory records platform, executable path and base directory in
 * static fields, so all instances share them and the latest factory call wins. Subclasses run
 * folds and expose energies, structures and probabilities through the abstract getters, with a
 * shared trace set via setTrace.
 */
package galderex.automation;

import bin.Trace;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public abstract class RNAFoldAuto {

	public ArrayList<String> raw = null;

	public static String platform = "na";
	protected static File programLoc = null;
	protected static String execDir = null;

	protected static Trace trace = null;

	public static RNAFoldAuto getInstance() {

		// Uses the parent of the directory or jar the class was loaded from as the base directory.
		execDir = new File(
			URI.create(RNAFoldAuto.class.getProtectionDomain().getCodeSource().getLocation().toString())
		).getParent();

		return getInstance(execDir);
	}

	public static RNAFoldAuto getInstance(String dir) {
		// dir is the base directory holding the bin folder with the RNAfold executables
		if (dir == null) {
			// A null directory falls back to the code-location default.
			return getInstance();
		}
		execDir = dir;

		// try to auto-determine OS platform
		String os = System.getProperty("os.name");

		if (os.toLowerCase().contains("win")) {
			platform = "win";

			String pl = dir + File.separatorChar + "bin" + File.separatorChar + "win" + File.separatorChar + "RNAFold.exe";
			programLoc = new File(pl);
			return new RNAFoldAutoWin(pl);
		}
		else if (os.toLowerCase().contains("mac")) {
			platform = "mac";

			String pl = dir + File.separatorChar + "bin" + File.separatorChar + "mac" + File.separatorChar + "RNAfold";
			programLoc = new File(pl);
			return new RNAFoldAutoMac(pl);
		}
		else {
			platform = "linux";

			// Each platform looks under dir/bin/<folder>, e.g. base /opt/app on Linux gives
			// /opt/app/bin/Linux/RNAfold.
			String pl = dir + File.separatorChar + "bin" + File.separatorChar + "Linux" + File.separatorChar + "RNAfold";
			programLoc = new File(pl);
			return new RNAFoldAutoLinux(pl);
		}
	}

	public static RNAFoldAuto getInstance(String[] arr) {
		// Unlike the directory overload, this sets no platform or program location and chooses
		// only between the Windows and Linux subclasses.
		String os = System.getProperty("os.name");

		if (os.toLowerCase().contains("win")) {
			return new RNAFoldAutoWin(arr);
		}
		else {
			return new RNAFoldAutoLinux(arr);
		}
	}

	public abstract ArrayList<Double> retrieveEnergies(File testFile);
	public abstract boolean run(String sequence, String dir);
	public abstract boolean run(File srcDir, File fileName, String outputFile);

	public abstract double getEnergy();
	public abstract String getFold();
	public abstract String getShape();
	public abstract double getD();
	public abstract double getEnsembleDiv();
	public abstract double getEnsembleEnergy();
	public abstract double getEnsembleFreq();
	public abstract double getMea();
	public abstract String getSequence();
	public abstract double getProb();
	public abstract double[][] getProbs();
	public abstract boolean runExtended(String sequence, String dir);

	public String getProgLoc() {
		// programLoc is set only by the directory-based factory, so one of those calls must come
		// first.
		return programLoc.getAbsolutePath();
	}

	public String getExecLoc() {
		return execDir;
	}

	public void setTrace(Trace trace) {
		RNAFoldAuto.trace = trace;
	}
}
