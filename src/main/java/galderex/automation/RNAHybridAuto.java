/*
 * Picks a platform-specific RNAhybrid runner from the os.name property. A name containing "win" in
 * any case selects RNAHybridAutoWin with bin/RNAhybrid21/RNAhybrid.exe under the directory, and
 * any other name selects RNAHybridAutoLinux with bin/Linux/RNAhybrid. platform, programLoc and
 * execDir are static, so each getInstance call overwrites them for every instance, and getExecLoc
 * returns the directory from the latest call.
 */
package galderex.automation;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public abstract class RNAHybridAuto {

    public static String platform = "na";
    protected static File programLoc = null;
    protected static String execDir = null;

    public static RNAHybridAuto getInstance() {
        // With no directory given, the parent of this class's code source location is used.
        execDir = new File(URI.create(RNAHybridAuto.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
        return getInstance(execDir);
    }

    public static RNAHybridAuto getInstance(String dir) {
        if (dir == null) {
            return getInstance();
        }
        execDir = dir;
        String os = System.getProperty("os.name");
        if (os.toLowerCase().contains("win")) {
            RNAHybridAuto.platform = "win";
            String pl = dir + File.separatorChar + "bin" + File.separatorChar + "RNAhybrid21" + File.separatorChar + "RNAhybrid.exe";
            programLoc = new File(pl);
            return new RNAHybridAutoWin(pl);
        } else {
            RNAHybridAuto.platform = "linux";
            String pl = dir + File.separatorChar + "bin" + File.separatorChar + "Linux" + File.separatorChar + "RNAhybrid";
            programLoc = new File(pl);
            return new RNAHybridAutoLinux(pl);
        }
    }

    public abstract double getEnergy(ArrayList<String> raw);

    public abstract double run(String seqtop, String seqbot, String execDir);

    public String getExecLoc() {
        return execDir;
    }
}
