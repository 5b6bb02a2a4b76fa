/*
 * Folds one RNA sequence by starting the RNAfold executable in a given working directory, writing
 * a FASTA record to its stdin and parsing its text output into the fields it keeps. run asks only
 * for the minimum-free-energy structure and energy. runExtended also asks for partition-function
 * and MEA values, and reads the base-pair probability matrix from the dot-plot PostScript file the
 * program writes. Both first call checkExistence, which can fill every field from a stored result
 * file found by sequence, so the program is not run. The fields hold the result, and the getters
 * report whatever the last call set.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import galderex.Array;
import galderex.StringEx;

public class RNAFoldAutoLinux extends RNAFoldAuto
{
    private double energy = 0.0;
    private String fold = "";
    private String shape = "";
    private String seq = "";
    private boolean success = false;
    /**
     * NaN marks a value not yet obtained. run never sets these six values, so after run alone they
     * keep NaN or whatever an earlier call stored.
     */
    private double ensembleEnergy = Double.NaN;
    private double prob = Double.NaN;
    private double d = Double.NaN;
    private double mea = Double.NaN;
    private double ensembleFreq = Double.NaN;
    private double ensembleDiv = Double.NaN;
    /**
     * n×n matrix with n the sequence length. A 0 means no pair was listed, and -1 in every cell
     * means the PostScript read failed.
     */
    private double[][] probs = null;

    public RNAFoldAutoLinux(String progLoc)
    {
        // The fallback path is relative to the JVM working directory and is not checked for
        // existence.
        this.programLoc = new File(progLoc);
        if (!this.programLoc.exists())
            this.programLoc = new File("bin" + File.separator + "Linux" + File.separator + "RNAfold");
    }


    public RNAFoldAutoLinux(String[] data)
    {
        // Expects ten entries in this order, with index 9 a comma-separated list of "i_j_p"
        // triples. A missing entry or a bad number throws out of the constructor.
        this.seq = data[0];
        this.fold = data[1];
        this.energy = Double.parseDouble(data[2]);
        this.ensembleDiv = Double.parseDouble(data[3]);
        this.ensembleEnergy = Double.parseDouble(data[4]);
        this.ensembleFreq = Double.parseDouble(data[5]);
        this.mea = Double.parseDouble(data[6]);
        this.d = Double.parseDouble(data[7]);
        this.prob = Double.parseDouble(data[8]);
        String[] arr = data[9].split("[,]");
        this.probs = new double[this.seq.length()][this.seq.length()];
        for (int i = 0; i < this.seq.length(); i++)
        {
            for (int j = 0; j < this.seq.length(); j++)
            {
                this.probs[i][j] = 0d;
            }
        }
        // Indices are used as given, with no -1 offset, so "2_9_0.25" sets probs[2][9] to 0.25. An
        // empty list splits into one empty string and Integer.parseInt throws.
        for (int i = 0; i < arr.length; i++)
        {
            data = arr[i].split("[_]");
            this.probs[Integer.parseInt(data[0])][Integer.parseInt(data[1])] = Double.parseDouble(data[2]);
        }
    }

    /**
     * For each ">" header line, skips one line and parses the first space- or tab-separated token
     * of the next line. Any exception, such as a missing file, a record cut short or a leading
     * space giving an empty token, ends the read and returns the energies gathered so far.
     */
    public ArrayList<Double> retrieveEnergies(File path)
    {
        ArrayList<Double> ret = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(path)))
        {
            String line = "";
            String[] arr = null;
            while ((line = br.readLine()) != null)
            {
                if (line.startsWith(">"))
                {
                    line = br.readLine();
                    line = br.readLine();
                    arr = line.split("[ \t]");
                    ret.add(Double.parseDouble(arr[0]));
                }
            }
        } catch (Exception e)
        {
        }
        return ret;
    }

    public boolean run(String sequence, String dir)
    {
        Process process = null;
        try
        {
            // Invalid input returns false before any field is changed.
            if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory())
                return false;
            if (checkExistence(sequence))
            {
                return true;
            }

            this.seq = sequence;
            this.success = false;
            String[] commands = new String[]
                    {
                            this.programLoc.getAbsolutePath(), "--noPS"
                    };


            ProcessBuilder pb = new ProcessBuilder(commands);
            pb.directory(new File(dir));
            this.raw = new ArrayList<>();
            // The random 12-letter id becomes the FASTA header, and the PostScript file names
            // below are built from that same id.
            String id = StringEx.getRandomSequence(12, new char[]
                    {
                            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
                    });
            String fasta = ">" + id + "\n" + sequence + "\n";
            String line = null;
            String[] arr;
            // The process runs in dir through pb, so these paths are built under dir.
            File psFile = new File(dir + File.separatorChar + id + "_dp.ps");
            File ssFile = new File(dir + File.separatorChar + id + "_ss.ps");

            process = pb.start();
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();
            // Closing stdin right after writing signals end of input so the program can finish.
            // Only then can stdout reach EOF and the read loop end.
            stdin.write(fasta.getBytes());
            stdin.close();
            BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader err = new BufferedReader(new InputStreamReader(stderr));
            // stdout is read to the end before stderr, so stderr lines land after all stdout lines
            // in raw.
            while ((line = out.readLine()) != null)
            {
                this.raw.add(line);
            }
            out.close();
            while ((line = err.readLine()) != null)
            {
                this.raw.add(line);
            }
            err.close();

            // Index 2 is the third line, after the header and the sequence. For "((...)) (-1.20)"
            // the fold is "((...))" and the last token "(-1.20)" loses its parentheses to give
            // -1.20.
            arr = this.raw.get(2).split("[ ]");
            this.fold = arr[0];
            this.energy = Double.parseDouble(arr[arr.length - 1].replaceAll("[)(]", "").trim());

            // The process is destroyed once output is read, then given 5 seconds to exit before a
            // forced kill, so the method cannot wait forever.
            process.destroy();
            if (!process.waitFor(5, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                process.waitFor();
            }

            // The files are removed if present, even though --noPS was passed.
            if (psFile != null && psFile.exists())
                psFile.delete();
            if (ssFile != null && ssFile.exists())
                ssFile.delete();

            this.success = true;
        } catch (Exception e)
        {
            this.success = false;
            if (process != null)
                process.destroy();
        }

        return this.success;
    }

    public double getEnergy()
    {
        return this.energy;
    }

    public String getFold()
    {
        return this.fold;
    }

    public String getShape()
    {
        return this.shape;
    }

    public double getD()
    {
        return this.d;
    }

    public double getEnsembleDiv()
    {
        return this.ensembleDiv;
    }

    public double getEnsembleEnergy()
    {
        return this.ensembleEnergy;
    }

    public double getEnsembleFreq()
    {
        return this.ensembleFreq;
    }

    public double getMea()
    {
        return this.mea;
    }

    public String getSequence()
    {
        return this.seq;
    }

    public double getProb()
    {
        return this.prob;
    }

    public double[][] getProbs()
    {
        return this.probs;
    }

    /**
     * Starts from a zero matrix and fills only the pairs listed in the file.
     */
    private void getProbsFromPS(File file)
    {
        this.probs = new double[this.seq.length()][this.seq.length()];
        for (int i = 0; i < this.seq.length(); i++)
        {
            for (int j = 0; j < this.seq.length(); j++)
            {
                this.probs[i][j] = 0d;
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            String line = "";
            while ((line = br.readLine()) != null)
            {
                // Keeps lines ending in "ubox" that do not contain "sqrt". Each kept line has the
                // form "i j value ubox" with 1-based positions.
                if (line.endsWith("ubox") && !line.contains("sqrt"))
                {
                    String[] arr = line.split("[ \t]");
                    // Converts to 0-based indices and squares the value, so "3 10 0.5 ubox" sets
                    // probs[2][9] to 0.25. A position beyond the sequence length throws and
                    // reaches the catch.
                    this.probs[Integer.parseInt(arr[0]) - 1][Integer.parseInt(arr[1]) - 1] = Math.pow(Double.parseDouble(arr[2]), 2);
                }
            }
        } catch (Exception e)
        {
            // On any read or parse error the whole matrix is replaced by -1s, telling failure
            // apart from the 0 of an unlisted pair.
            this.probs = new double[this.seq.length()][this.seq.length()];
            for (int i = 0; i < this.seq.length(); i++)
            {
                for (int j = 0; j < this.seq.length(); j++)
                {
                    this.probs[i][j] = -1d;
                }
            }
        }
    }

    /**
     * Returns true only when Seq_Mir maps the sequence to a name, the stored file parses, and it
     * yields a result. In that case every result field is copied from the stored result.
     */
    private boolean checkExistence(String sequence)
    {
        Seq_Mir sm = Seq_Mir.getInstance();
        String miRNAname = sm.getMiRNAName(sequence);
        if (miRNAname == null)
            return false;

        // The path is relative to the JVM working directory, not to the dir passed to run.
        RNAFoldResultFile rrf = new RNAFoldResultFile(new File(".." + File.separatorChar + "data" + File.separatorChar + miRNAname + ".txt"));
        if (!rrf.parseFile(true))
            return false;
        RNAFoldAuto rfa = rrf.getOrgRes();
        if (rfa == null)
            return false;

        this.d = rfa.getD();
        this.energy = rfa.getEnergy();
        this.ensembleDiv = rfa.getEnsembleDiv();
        this.ensembleEnergy = rfa.getEnsembleEnergy();
        this.ensembleFreq = rfa.getEnsembleFreq();
        this.fold = rfa.getFold();
        this.mea = rfa.getMea();
        this.prob = rfa.getProb();
        this.seq = rfa.getSequence();
        this.probs = rfa.getProbs();

        return true;
    }

    public boolean runExtended(String sequence, String dir)
    {
        if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory())
            return false;
        if (checkExistence(sequence))
        {
            return true;
        }


        this.seq = sequence;
        this.success = false;
        // -p asks for partition-function output, including the dot-plot file read later. --MEA
        // adds the MEA line, and -T 37.0 sets the temperature in °C.
        String[] commands = new String[]
                {
                        this.programLoc.getAbsolutePath(), "-p", "--MEA", "-T", "37.0"
                };


        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        this.raw = new ArrayList<>();
        String id = StringEx.getRandomSequence(12, new char[]
                {
                        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
                });
        String fasta = ">" + id + "\n" + sequence + "\n";
        String line = null;
        Process process = null;
        // As in run, these paths are built under dir, matching the working directory set on pb.
        File psFile = new File(dir + File.separatorChar + id + "_dp.ps");
        File ssFile = new File(dir + File.separatorChar + id + "_ss.ps");

        try
        {
            process = pb.start();
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();
            stdin.write(fasta.getBytes());
            // stdin is still closed before any reading starts, so the read loops can reach EOF.
            BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader err = new BufferedReader(new InputStreamReader(stderr));
            stdin.close();
            while ((line = out.readLine()) != null)
            {
                this.raw.add(line);
            }
            out.close();
            while ((line = err.readLine()) != null)
            {
                this.raw.add(line);
            }
            err.close();

            try
            {
                // Tries the line layout read by parseAutomationFormat first. If that throws, the
                // other layout is parsed. stdin is already closed and all output read, so nothing
                // more is written to the process.
                parseAutomationFormat();
            } catch (Exception e)
            {
                parseConsoleFormat();
            }

            // getProbsFromPS handles its own read errors by filling the matrix with -1.
            try
            {
                getProbsFromPS(psFile);
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }

            // Unlike run, the process is not destroyed first. The method waits up to 5 seconds for
            // a normal exit, then kills it.
            if (!process.waitFor(5, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                process.waitFor();
            }


            if (psFile.exists())
                psFile.delete();
            if (ssFile.exists())
                ssFile.delete();


        } catch (Exception e)
        {
            // Dumps the captured output to stderr so the unparsed text can be inspected. Fields
            // may already be partly updated.
            System.err.println(Array.implode(Array.toStringArray(this.raw), "\n"));
            this.success = false;
            return false;
        }


        this.success = true;
        return true;
    }


    /**
     * Reads values by fixed line positions. Any missing line or unexpected token throws out of the
     * method, which in runExtended leads to false.
     */
    public void parseConsoleFormat() throws NumberFormatException
    {
        // Drops the ">id" header unless parseAutomationFormat already did, so index 0 is the
        // sequence line and index 1 is the structure line, whose first token is the fold.
        if (this.raw.get(0).startsWith(">"))
            this.raw.remove(0);

        this.fold = this.raw.get(1).trim().split("[ ]")[0];

        // For "x = -1.20 y", splitting on "=" and then on spaces gives -1.20.
        String[] arr = this.raw.get(2).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.energy = Double.parseDouble(arr[0].trim());
        arr = this.raw.get(4).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.ensembleEnergy = Double.parseDouble(arr[0].trim());
        // For "x {-1.20 d=2.50}", the text inside the braces gives prob -1.20 from its first token
        // and d 2.50 from the text after "=".
        arr = this.raw.get(5).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        this.prob = Double.parseDouble(arr[0]);
        arr = arr[1].split("[=]");
        this.d = Double.parseDouble(arr[1]);
        // Takes the second token inside the braces and keeps what follows its "=".
        arr = this.raw.get(6).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        arr = arr[1].split("[=]");
        this.mea = Double.parseDouble(arr[1]);
        // For "a b c d e f 0.25; g h 3.5", splitting on space or ";" gives 0.25 at index 6. The
        // empty token after ";" shifts later tokens, so the diversity value is taken from the end
        // instead.
        arr = this.raw.get(7).trim().split("[ ;]");
        this.ensembleFreq = Double.parseDouble(arr[6]);
        this.ensembleDiv = Double.parseDouble(arr[arr.length - 1]);
    }


    public void parseAutomationFormat() throws NumberFormatException
    {
        // Removes the first line without checking it. An empty raw throws here.
        this.raw.remove(0);

        // After the removal, index 0 is the sequence and index 1 the structure line. A failure
        // parsing this line propagates out, while the later values are guarded.
        String[] arr = this.raw.get(1).split("[ ]");
        this.fold = arr[0].trim();
        this.energy = Double.parseDouble(arr[arr.length - 1].replaceAll("[)(]", "").trim());
        try
        {
            this.ensembleEnergy = Double.parseDouble(StringEx.extractSubstring(this.raw.get(2), " [", "]").trim());
            this.prob = Double.parseDouble(StringEx.extractSubstring(this.raw.get(3), " {", " d").trim());
            this.d = Double.parseDouble(StringEx.extractSubstring(this.raw.get(3), "d=", "}").trim());
            this.mea = Double.parseDouble(StringEx.extractSubstring(this.raw.get(4), "=", "}").trim());
            this.ensembleFreq = Double.parseDouble(StringEx.extractSubstring(this.raw.get(5), "ensemble ", ";").trim());
            this.ensembleDiv = Double.parseDouble(StringEx.extractSubstring(this.raw.get(5), "diversity ", "o").trim());
        } catch (Exception e)
        {
            // If any of the six values fails to parse, all six are reset to NaN together. fold and
            // energy keep their parsed values.
            this.ensembleEnergy = Double.NaN;
            this.prob = Double.NaN;
            this.d = Double.NaN;
            this.mea = Double.NaN;
            this.ensembleFreq = Double.NaN;
            this.ensembleDiv = Double.NaN;
        }
    }

    @Override
    public boolean run(File fastaFile, File resultFile, String dir)
    {
        // This overload always throws, so callers must use the sequence-based methods.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
