/*
 * Runs the Linux RNAhybrid binary on a pair of sequences and returns the number on its "mfe"
 * output line. The method returns 0 when the run fails or no usable line is found. The executable
 * path lives in the static programLoc shared with every other RNAHybridAuto, so constructing a
 * runner changes it for all of them.
 */
package galderex.automation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RNAHybridAutoLinux extends RNAHybridAuto {

    /**
     * When the given path does not exist, bin/Linux/RNAhybrid relative to the JVM working
     * directory is used instead.
     */
    public RNAHybridAutoLinux(String progLoc) {
        programLoc = new File(progLoc);
        if (!programLoc.exists()) {
            programLoc = new File("bin" + File.separatorChar + "Linux" + File.separatorChar + "RNAhybrid");
        }
    }

    @Override
    public double run(String seqtop, String seqbot, String dir) {
        // Both sequences go on the command line after -s 3utr_human, and the process runs in dir.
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
            // Each gobbler runs on its own thread, so a full stderr pipe cannot block stdout.
            tog.start();
            StreamGobbler eg = new StreamGobbler(er, null);
            Thread teg = new Thread(eg);
            teg.start();

            // The process exit and both reader threads are awaited before the result is taken, so
            // the collected stdout lines are complete.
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
     * Uses the first line that starts with "mfe", split on single spaces, and parses the middle of
     * exactly three tokens, so "mfe: -20.5 kcal/mol" gives -20.5. Any other token count, an empty
     * or null list, or no such line gives 0. A non-number throws NumberFormatException, which run
     * turns into 0.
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
