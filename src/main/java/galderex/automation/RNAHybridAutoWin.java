/*
 * Runs the Windows RNAhybrid executable on a pair of sequences and returns the number parsed from
 * its "mfe" output line. The method returns 0 when the process fails or no usable line is found.
 * Constructing a runner sets the static programLoc shared by all RNAHybridAuto instances, and run
 * always uses that shared path.
 */
package galderex.automation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RNAHybridAutoWin extends RNAHybridAuto {

    /**
     * When the given path does not exist, bin/RNAhybrid21/RNAhybrid.exe relative to the JVM
     * working directory is used instead.
     */
    public RNAHybridAutoWin(String progLoc) {
        programLoc = new File(progLoc);
        if (!programLoc.exists()) {
            programLoc = new File("bin" + File.separatorChar + "RNAhybrid21" + File.separatorChar + "RNAhybrid.exe");
        }
    }

    @Override
    public double run(String seqtop, String seqbot, String dir) {
        // The two sequences are passed as arguments after -s 3utr_human, and the working directory
        // is set to dir.
        String[] commands = {programLoc.getAbsolutePath(), "-s", "3utr_human", seqtop, seqbot};

        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        ArrayList<String> raw = new ArrayList<>();
        try {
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

            // The process and both reader threads are joined before the stdout lines are
            // collected, so no output is missed.
            p.waitFor();
            tog.join();
            teg.join();

            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                p.waitFor();
            }
            raw = og.getResult(raw);

            return getEnergy(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans for the first line starting with "mfe" and splits it on single spaces. It must yield
     * exactly three tokens, whose middle one is parsed, so "mfe: -7.3 kcal/mol" gives -7.3. A null
     * or empty list, no match, or another token count gives 0.
     */
    @Override
    public double getEnergy(ArrayList<String> raw) {
        String[] arr;
        if (raw != null && !raw.isEmpty()) {
            for (String line : raw) {
                if (line.startsWith("mfe")) {
                    arr = line.split("[ ]");
                    if (arr == null || arr.length != 3) {
                        return 0;
                    }
                    return Double.parseDouble(arr[1]);

                }
            }
        }
        return 0;
    }
}
