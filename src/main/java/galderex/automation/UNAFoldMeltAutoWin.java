/*
 * Runs UNAFold's melt executable on a sequence at 37 degrees and reads the free energy dG from the
 * .ct file that melt writes. It then runs ct-energy.exe on that file to get the enthalpy dH, and
 * derives the entropy dS and the melting temperature Tm from the two. The string form of run first
 * writes the sequence as a one-record FASTA file, seq.txt, into the working directory; the file
 * form runs on a given FASTA file. Results go into fields inherited from UNAFoldMeltAuto, so the
 * getters show only the values left by the latest successful run.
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

/**
 * Runs UNAFold's melt program through its Windows executables.
 */
public class UNAFoldMeltAutoWin extends UNAFoldMeltAuto {

    /**
     * progLoc is the path of the melt executable; its absolute path becomes the first element of
     * each command.
     */
    public UNAFoldMeltAutoWin(String progLoc) {
        this.programLoc = new File(progLoc);
    }

    @Override
    public boolean run(String sequence, String dir) {
        // The name is fixed, so each call overwrites seq.txt and its .ct file in the same
        // directory.
        File seqFile = new File(dir + File.separatorChar + "seq.txt");
        writeFile(seqFile, sequence);
        String[] commands = {programLoc.getAbsolutePath(), "-t", "37", "-T", "37",
            seqFile.getAbsolutePath()};
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        ArrayList<String> raw = new ArrayList<>();
        try {
            // redirectErrorStream(true) merges error output into the stream that og drains, so eg,
            // on the error stream, reads nothing here.
            Process p = new ProcessBuilder(commands).redirectErrorStream(true).directory(new File(dir)).start();
            InputStream is = p.getInputStream();
            InputStream er = p.getErrorStream();
            StreamGobbler og = new StreamGobbler(is, null);
            Thread tog = new Thread(og);
            // The gobblers run on their own threads, so the timed wait below can stop a hung run.
            tog.start();
            StreamGobbler eg = new StreamGobbler(er, null);
            Thread teg = new Thread(eg);
            teg.start();
            // The run gets five seconds; a slower one is asked to stop, given five more seconds,
            // then killed, and the run counts as failed.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy(); // tell the process to stop
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly(); // nuclear option
                    p.waitFor(); // wait for the process to be destroyed
                }
                return false;
            }
            // Joining both gobblers first makes sure all output has been read before raw is taken
            // from og.
            tog.join();
            teg.join();
            raw = og.getResult(raw);

            File ct = new File(dir + File.separatorChar + seqFile.getName() + ".ct");
            try (BufferedReader br = new BufferedReader(new FileReader(ct))) {
                // The first line is split on single tabs or spaces, so a run of blanks yields
                // empty tokens; arr[3] is the fourth token counting those, and it holds dG.
                String[] arr = br.readLine().split("[\t ]");
                // An infinite energy appears as #INF, and its sign is taken from the first line of
                // melt's own output: a leading minus gives -Double.MAX_VALUE, otherwise
                // Double.MAX_VALUE.
                if (arr[3].contains("#INF")) {
                    if (raw.get(0).startsWith("-")) {
                        dG = -Double.MAX_VALUE;
                    }
                    else {
                        dG = Double.MAX_VALUE;
                    }
                }
                else {
                    dG = Double.parseDouble(arr[3].trim());
                }
                br.close();
                dH = getDH(ct);
                // 310.15 is 37 degrees Celsius in kelvin, matching -t 37, and from dG = dH - T*dS
                // it follows that dS = (dH - dG)/T. For dH = -100 and dG = -10, dS = -90/310.15 =
                // -0.29018 and Tm = -100/-0.29018 = 344.61 K, which becomes 71.46 after the
                // Celsius shift, while dS becomes -290.18.
                dS = (dH - dG) / 310.15;
                Tm = dH / dS;
                // Tm must be taken from the unscaled dS on the line above; scaling dS first would
                // make Tm 1000 times smaller.
                dS = dS * 1000;
                Tm = Tm - 273.15;
            } catch (Exception e) {
                // A missing or unreadable .ct file fails the run.
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean run(File fastaFile, File resultFile, String dir) {
        // Unlike the string form, this run does not merge the error stream, so eg drains it
        // separately.
        String[] commands = {programLoc.getAbsolutePath(), "-t", "37", "-T", "37", fastaFile.getAbsolutePath()};
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        ArrayList<String> raw = new ArrayList<>();
        try {
            Process p = pb.start();
            InputStream is = p.getInputStream();
            InputStream er = p.getErrorStream();
            StreamGobbler og = new StreamGobbler(is, null);
            Thread tog = new Thread(og);
            tog.start();
            StreamGobbler eg = new StreamGobbler(er, null);
            Thread teg = new Thread(eg);
            teg.start();
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy(); // tell the process to stop
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly(); // nuclear option
                    p.waitFor(); // wait for the process to be destroyed
                }
                return false;
            }
            tog.join();
            teg.join();
            p.destroy();
            raw = og.getResult(raw);

            // The .ct file is looked for in dir under the FASTA file's name plus .ct, so genes.fa
            // gives dir/genes.fa.ct wherever the FASTA file itself lies.
            File ct = new File(dir + File.separatorChar + fastaFile.getName() + ".ct");
            try (BufferedReader br = new BufferedReader(new FileReader(ct))) {
                String[] arr = br.readLine().split("[\t ]");
                if (arr[3].contains("#INF")) {
                    if (raw.get(0).startsWith("-")) {
                        dG = -Double.MAX_VALUE;
                    } else {
                        dG = Double.MAX_VALUE;
                    }
                } else {
                    dG = Double.parseDouble(arr[3].trim());
                }
                br.close();
                dH = getDH(ct);
                dS = (dH - dG) / 310.15;
                Tm = dH / dS;
                dS = dS * 1000;
                Tm = Tm - 273.15;
            } catch (Exception e) {
                // A missing or unreadable .ct file fails the run.
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public double getTm() {
        return this.Tm;
    }

    @Override
    public double getdG() {
        return this.dG;
    }

    @Override
    public double getdH() {
        return this.dH;
    }

    @Override
    public double getdS() {
        return this.dS;
    }

    private double getDH(File ct) {
        // ct-energy.exe is expected in the same folder as the .ct file, and it runs with that
        // folder as its working directory.
        String[] commands = {ct.getParent() + File.separatorChar
            + "ct-energy.exe", "-s", "DH", ct.getAbsolutePath()};
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(ct.getParentFile());
        ArrayList<String> raw = new ArrayList<>();
        try {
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

            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy(); // tell the process to stop
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly(); // nuclear option
                    p.waitFor(); // wait for the process to be destroyed
                }
                return Double.NaN;
            }
            raw = og.getResult(raw);
            // Only the first output line is read; #INF maps to a signed Double.MAX_VALUE as in
            // run, and any other value is parsed as the enthalpy.
            if (raw.get(0).contains("#INF")) {
                if (raw.get(0).startsWith("-")) {
                    return -Double.MAX_VALUE;
                } else {
                    return Double.MAX_VALUE;
                }
            } else {
                return Double.parseDouble(raw.get(0).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception gives NaN, which carries through to dS and Tm as for a timeout.
        return Double.NaN;
    }

    /**
     * Writes a one-record FASTA file with the header >seq1 and the sequence passed through
     * StringEx.insertReturns with width 80; if writing fails, it prints the error and returns
     * false.
     */
    private boolean writeFile(File seqFile, String sequence) {
        try {
            FileWriter fw = new FileWriter(seqFile);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(">seq1");
            bw.newLine();
            bw.write(StringEx.insertReturns(sequence, 80));
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
