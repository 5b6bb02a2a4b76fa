/*
 * Runs the RNAfold executable on Windows for one sequence at a time and keeps the parsed folding
 * results in fields that the getters read back. run and runExtended both check their input first
 * and reuse a stored result from checkExistence when one exists. Otherwise they send a FASTA
 * record with a random ten-letter header to the process on stdin, collect stdout and then stderr
 * into raw, and parse those lines. runExtended tries parseAutomationFormat, falls back to
 * parseConsoleFormat, and reads pair probabilities from the dot-plot file named after the header.
 * The String[] constructor rebuilds a result from stored fields without running anything.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import galderex.Array;
import galderex.StringEx;

public class RNAFoldAutoWin extends RNAFoldAuto {

    /**
     * energy starts at 0 and the other numbers start at NaN. run assigns only fold and energy, so
     * the other values keep whatever an earlier call left in them.
     */
    private double energy = 0, prob = Double.NaN, d = Double.NaN, mea = Double.NaN,
            ensembleEnergy = Double.NaN, ensembleFreq = Double.NaN, ensembleDiv = Double.NaN;
    private String fold = "", shape = "", seq = "";
    private boolean success = false;
    /**
     * This is an n by n matrix for a sequence of length n. It stays null until the String[]
     * constructor, runExtended or checkExistence fills it.
     */
    private double[][] probs = null;

    public RNAFoldAutoWin(String progLoc) {
        programLoc = new File(progLoc);
        if (!programLoc.exists()) {
            // When the given path does not exist, the executable is looked for at
            // bin/win/RNAfold.exe under the parent of this class's code source location.
            programLoc = new File(new File(URI.create(RNAFoldAutoWin.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent() + File.separator + "bin" + File.separator + "win" + File.separator + "RNAfold.exe");
        }
    }

    /**
     * Expects at least ten fields in this order: sequence, fold, energy, ensembleDiv,
     * ensembleEnergy, ensembleFreq, mea, d, prob, then the pair list. A missing or non-numeric
     * field throws.
     */
    public RNAFoldAutoWin(String[] data) {
        this.seq = data[0];
        this.fold = data[1];
        this.energy = Double.parseDouble(data[2]);
        this.ensembleDiv = Double.parseDouble(data[3]);
        this.ensembleEnergy = Double.parseDouble(data[4]);
        this.ensembleFreq = Double.parseDouble(data[5]);
        this.mea = Double.parseDouble(data[6]);
        this.d = Double.parseDouble(data[7]);
        this.prob = Double.parseDouble(data[8]);
        // Pair entries are comma-separated i_j_p values whose indices are used as 0-based as they
        // stand, so "2_5_0.3" sets probs[2][5] to 0.3. An index at or beyond the sequence length
        // throws.
        String[] arr = data[9].split("[,]");
        probs = new double[seq.length()][seq.length()];
        for (int i = 0; i < seq.length(); i++) {
            for (int j = 0; j < seq.length(); j++) {
                probs[i][j] = 0;
            }
        }
        for (int i = 0; i < arr.length; i++) {
            // The parameter array is reused to hold the three parts of each entry.
            data = arr[i].split("[_]");
            probs[Integer.parseInt(data[0])][Integer.parseInt(data[1])] = Double.parseDouble(data[2]);
        }
    }

    /**
     * Each record that starts with a '>' line has its next line skipped, and the first space- or
     * tab-separated token of the line after that is parsed. For example ">a", "ACGU", "-3.10 x"
     * adds -3.10. A read or parse error ends the scan, prints its trace and returns the values
     * gathered so far.
     */
    @Override
    public ArrayList<Double> retrieveEnergies(File path) {
        ArrayList<Double> ret = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line = "";
            String[] arr = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(">")) {
                    line = br.readLine();
                    line = br.readLine();
                    arr = line.split("[ \t]");
                    ret.add(Double.parseDouble(arr[0]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public double getEnergy() {
        return this.energy;
    }

    @Override
    public String getFold() {
        return fold;
    }

    @Override
    public String getShape() {
        return shape;
    }

    /**
     * Unlike run, this passes -p, --MEA and -T 37.0 and sets every result field, including probs.
     */
    @Override
    public boolean runExtended(String sequence, String dir) {
        if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory()) {
            return false;
        }

        // A stored result for a known sequence is copied in and reported as success without
        // starting the program.
        if (this.checkExistence(sequence)) {
            return true;
        }
        seq = sequence;
        this.success = false;
        String[] commands = new String[]{this.programLoc.getAbsolutePath(), "-p", "--MEA", "-T", "37.0"};
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        this.raw = new ArrayList<>();
        // The id becomes the FASTA header, and the plot files below are expected in dir under
        // names built from it.
        String id = StringEx.getRandomSequence(10, new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'});
        String fasta = ">" + id + "\n" + sequence + "\n";
        Process process = null;
        File psFile = new File(dir + File.separatorChar + id + "_dp.ps");
        File ssFile = new File(dir + File.separatorChar + id + "_ss.ps");
        try {
            process = pb.start();
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();
            stdin.write(fasta.getBytes());

            BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader err = new BufferedReader(new InputStreamReader(stderr));
            // Closing stdin ends the program's input, so it can finish and its stdout reaches end
            // of stream.
            stdin.flush();
            stdin.close();
            String line;

            while ((line = out.readLine()) != null) {
                raw.add(line);
            }
            out.close();

            while ((line = err.readLine()) != null) {
                raw.add(line);
            }
            err.close();
            try {
                // parseAutomationFormat removes the header line before it can throw. If
                // parseConsoleFormat then throws as well, the outer catch prints raw and returns
                // false.
                parseAutomationFormat();
            } catch (Exception e) {
                // fall back to the interactive console output format; stdin is already closed
                parseConsoleFormat();
            }

            // A missing or malformed dot-plot file is only printed. probs then holds whatever was
            // set before the error, and the run still counts as a success.
            try {
                getProbsFromPS(psFile);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // Both output streams have ended by this point, so the process gets five seconds to
            // exit before it is killed and awaited.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor();
            }

            // The plot files for this id are removed so they do not pile up in dir across calls.
            if (psFile.exists()) {
                psFile.delete();
            }
            if (ssFile.exists()) {
                ssFile.delete();
            }
            this.success = true;
        } catch (Exception e) {
            // Any exception reaches this point, including a parse failure in both formats. It
            // dumps the collected output to stderr and returns false.
            this.success = false;
            System.err.println(Array.implode(Array.toStringArray(raw), "\n"));

            return false;
        }
        return this.success;
    }

    /**
     * Stores the given list itself rather than a copy. The parse methods can then be applied to
     * saved output, but they remove its first line, which changes the caller's list.
     */
    public void setRawRNAFoldOutput(ArrayList<String> rawData) {
        raw = rawData;
    }

    @Override
    public double getD() {
        return d;
    }

    @Override
    public double getEnsembleDiv() {
        return ensembleDiv;
    }

    @Override
    public double getEnsembleEnergy() {
        return ensembleEnergy;
    }

    @Override
    public double getEnsembleFreq() {
        return ensembleFreq;
    }

    @Override
    public double getMea() {
        return mea;
    }

    @Override
    public String getSequence() {
        return seq;
    }

    @Override
    public double getProb() {
        return prob;
    }

    /**
     * Returns the field itself, so a caller that edits the matrix changes this object's result.
     */
    @Override
    public double[][] getProbs() {
        return probs;
    }

    @Override
    public boolean run(File fastaFile, File resultFile, String dir) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Resets probs to zeros sized to seq, then reads each line that ends in "ubox" and does not
     * contain "sqrt" as i, j and a value. The square of the value is stored at the 1-based i and j
     * shifted to 0-based, so "3 17 0.5 ubox" sets probs[2][16] to 0.25.
     */
    private void getProbsFromPS(File file) {
        probs = new double[seq.length()][seq.length()];
        for (int i = 0; i < seq.length(); i++) {
            for (int j = 0; j < seq.length(); j++) {
                probs[i][j] = 0;
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.endsWith("ubox") && !line.contains("sqrt")) {
                    String arr[] = line.split("[ \t]");
                    probs[Integer.parseInt(arr[0]) - 1][Integer.parseInt(arr[1]) - 1] = Math.pow(Double.parseDouble(arr[2]), 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a name for the sequence through the Seq_Mir singleton, then shallow-parses
     * <execLoc>/<name>.txt and copies the values of its first record into this object, seq
     * included; shape is left unchanged. Returns false when no name is known or the file fails to
     * parse, so the caller runs the program instead.
     */
    private boolean checkExistence(String sequence) {
        Seq_Mir sm = Seq_Mir.getInstance();
        String miRNAname = sm.getMiRNAName(sequence);
        if (miRNAname == null) {
            return false;
        }
        RNAFoldResultFile rrf = new RNAFoldResultFile(new File(this.getExecLoc() + File.separatorChar + miRNAname + ".txt"));
        if (!rrf.parseFile(true)) {
            return false;
        }
        RNAFoldAuto rfa = rrf.getOrgRes();
        d = rfa.getD();
        energy = rfa.getEnergy();
        ensembleDiv = rfa.getEnsembleDiv();
        ensembleEnergy = rfa.getEnsembleEnergy();
        ensembleFreq = rfa.getEnsembleFreq();
        fold = rfa.getFold();
        mea = rfa.getMea();
        prob = rfa.getProb();
        seq = rfa.getSequence();
        probs = rfa.getProbs();
        return true;
    }

    public void parseConsoleFormat() throws NumberFormatException {

        System.out.println("Potentially encountered Console Format (Win)");
        System.out.println(Array.implode(Array.toStringArray(this.raw), "\n"));
        // The header line is dropped unless parseAutomationFormat already dropped it.
        if (this.raw.get(0).startsWith(">")) {
            this.raw.remove(0);
        }
        this.fold = this.raw.get(1).trim().split("[ ]")[0];
        String[] arr = this.raw.get(2).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.energy = Double.parseDouble(arr[0].trim());
        arr = this.raw.get(4).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.ensembleEnergy = Double.parseDouble(arr[0].trim());
        // For example "x {1.5 d=2.0}" splits into "x " and "1.5 d=2.0", which gives prob 1.5 and d
        // 2.0.
        arr = this.raw.get(5).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        this.prob = Double.parseDouble(arr[0]);
        arr = arr[1].split("[=]");
        this.d = Double.parseDouble(arr[1]);
        // mea is the second space-separated token inside the braces, taken after its '='.
        arr = this.raw.get(6).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        arr = arr[1].split("[=]");
        this.mea = Double.parseDouble(arr[1]);

        // The line is split on both spaces and semicolons: token 6 is ensembleFreq and the last
        // token is ensembleDiv.
        arr = this.raw.get(7).trim().split("[ ;]");
        this.ensembleFreq = Double.parseDouble(arr[6]);
        this.ensembleDiv = Double.parseDouble(arr[arr.length - 1]);
    }

    /**
     * Drops the header, so the structure line is at index 1. Its first token is fold and its last
     * token, with parentheses removed, is energy, so "((..)) (-1.20)" gives -1.20. A failure here
     * goes to the caller.
     */
    public void parseAutomationFormat() throws NumberFormatException {
        this.raw.remove(0);
        String[] arr = this.raw.get(1).split("[ ]");
        this.fold = arr[0].trim();
        this.energy = Double.parseDouble(arr[arr.length - 1].replaceAll("[)(]", "").trim());
        try {
            this.ensembleEnergy = Double.parseDouble(StringEx.extractSubstring(this.raw.get(2), " [", "]").trim());
            this.prob = Double.parseDouble(StringEx.extractSubstring(this.raw.get(3), " {", " d").trim());
            this.d = Double.parseDouble(StringEx.extractSubstring(this.raw.get(3), "d=", "}").trim());
            this.mea = Double.parseDouble(StringEx.extractSubstring(this.raw.get(4), "=", "}").trim());
            this.ensembleFreq = Double.parseDouble(StringEx.extractSubstring(this.raw.get(5), "ensemble ", ";").trim());
            this.ensembleDiv = Double.parseDouble(StringEx.extractSubstring(this.raw.get(5), "diversity ", "o").trim());
        } catch (Exception e) {
            this.ensembleEnergy = Double.NaN;
            this.prob = Double.NaN;
            this.d = Double.NaN;
            this.mea = Double.NaN;
            this.ensembleFreq = Double.NaN;
            this.ensembleDiv = Double.NaN;
        }
    }

    /**
     * This lighter path passes --noPS and parses only fold and energy.
     */
    @Override
    public boolean run(String sequence, String dir) {
        if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory()) {
            System.err.println("RNAFoldWinAuto has a problem with input: " + sequence + " " + dir);
            return false;
        }

        if (this.checkExistence(sequence)) {
            System.out.println("Already calculated returning result");
            return true;
        }

        seq = sequence;
        this.success = false;
        String[] commands = new String[]{this.programLoc.getAbsolutePath(), "--noPS"};
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        this.raw = new ArrayList<>();
        String id = StringEx.getRandomSequence(10, new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'});
        String fasta = ">" + id + "\n" + sequence + "\n";
        // The process runs in dir through the builder, so these paths are built under dir.
        File psFile = new File(dir + File.separatorChar + id + "_dp.ps");
        File ssFile = new File(dir + File.separatorChar + id + "_ss.ps");
        Process process = null;
        try {

            process = pb.start();
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();

            // Closing stdin right after the record ends the program's input, so both reads below
            // reach end of stream.
            stdin.write(fasta.getBytes());
            stdin.close();

            BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
            String line;
            BufferedReader err = new BufferedReader(new InputStreamReader(stderr));

            while ((line = out.readLine()) != null) {
                raw.add(line);
            }
            out.close();

            while ((line = err.readLine()) != null) {
                raw.add(line);
            }
            err.close();

            // raw still holds the header at index 0 and the sequence at index 1, so the structure
            // line is at index 2.
            String[] arr = this.raw.get(2).split("[ ]");
            this.fold = arr[0];
            this.energy = Double.parseDouble(arr[arr.length - 1].replaceAll("[)(]", "").trim());
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor();
            }
            if (psFile != null && psFile.exists()) {
                psFile.delete();
            }
            if (ssFile != null && ssFile.exists()) {
                ssFile.delete();
            }
        } catch (Exception e) {

            System.err.println(e.getMessage());
            this.success = false;
            // A started process is killed on any error before false is returned.
            if (process != null) {
                process.destroyForcibly();
            }
            e.printStackTrace();
            return false;
        }
        this.success = true;
        return true;
    }
}
