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

public class RNAFoldAutoMac extends RNAFoldAuto 
{
    private double energy = 0.0;
    private String fold = "";
    private String shape = "";
    private String seq = "";
    private boolean success = false;
    private double ensembleEnergy = Double.NaN;
    private double prob = Double.NaN;
    private double d = Double.NaN;
    private double mea = Double.NaN;
    private double ensembleFreq = Double.NaN;
    private double ensembleDiv = Double.NaN;
    private double[][] probs = null;

    /**
     * Creates a RNA Fold object in order to compute structure and energy 
     * prediction.
     * @param progLoc location of the RNAfold executable
     */
    public RNAFoldAutoMac(String progLoc) 
    {
        programLoc = new File(progLoc);
        
        // If the given path does not exist, the program falls back to a relative path in the Linux
        // bin folder. It does not check that the fallback exists.
        if(!programLoc.exists())
            programLoc = new File("bin" + File.separator + "Linux" + File.separator + "RNAfold");
        
    }
    
    /**
     * Constructs a RNAFoldAutoMac object from given result data (much faster
     * than just giving the sequence and starting RNAFold for structure 
     * prediction).
     * @param data data array - structured as follows:<br>
     * <code>
     * 0: sequence<br>
     * 1: structure<br>
     * 2: energy<br>
     * 3: ensembleDiv<br>
     * 4: ensembleEnergy<br>
     * 5: ensembleFreq<br>
     * 6: mea<br>
     * 7: d<br>
     * 8: prob<br>
     * 9: probabilities<br>
     * </code>
     */
    public RNAFoldAutoMac(String[] data)
    {
        this.seq = data[0];
        this.fold = data[1];
        this.energy = Double.parseDouble(data[2]);
        this.ensembleDiv = Double.parseDouble(data[3]);
        this.ensembleEnergy = Double.parseDouble(data[4]);
        this.ensembleFreq = Double.parseDouble(data[5]);
        this.mea = Double.parseDouble(data[6]);
        this.d = Double.parseDouble(data[7]);
        this.prob = Double.parseDouble(data[8]);
        
        // Positions not listed in data[9] stay at 0.0. An empty data[9] splits into [""], and
        // parsing that throws NumberFormatException.
        String[] arr = data[9].split("[,]");
        //init probability array
        probs = new double[seq.length()][seq.length()];
        
        for(int i = 0; i < seq.length(); i++)
            for(int j = 0; j < seq.length(); j++)
                probs[i][j] = 0.0;
        
        for (int i = 0; i < arr.length; i++) 
        {
            // Each entry has the form "i_j_p", using 0-based indices. For example, "3_17_0.25"
            // sets probs[3][17] = 0.25. An index at or beyond the sequence length throws.
            data = arr[i].split("[_]");
            probs[Integer.parseInt(data[0])][Integer.parseInt(data[1])] = Double.parseDouble(data[2]);
        }
    }

    /**
     * Reads the energies of all entries of an RNAFold result file.
     * @param path result file
     * @return list of energies
     */
    @Override
    public ArrayList<Double> retrieveEnergies(File path) 
    {
        ArrayList<Double> ret = new ArrayList<>();

        //open file for reading
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line = "";
            String[] arr = null;

            //read all energy lines and add them to the list
            while ((line = br.readLine()) != null) 
            {
                // Each record is expected to be three lines: the header, the sequence, then the
                // energy as the first token. A truncated record or a parse error stops reading.
                // The energies collected up to that point are still returned.
                if (line.startsWith(">")) 
                {
                    //skip sequence
                    line = br.readLine();

                    //get energy line
                    line = br.readLine();

                    //energy is the first value of each line
                    arr = line.split("[ \t]");
                    ret.add(Double.parseDouble(arr[0]));
                }
            }


        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Runs RNAFold for the given sequence.
     * @param sequence RNA sequence for MFE computation.
     * @param dir Defines the working directory
     * @return TRUE, if process was successful, FALSE otherwise.
     */
    @Override
    public boolean run(String sequence, String dir) 
    {   
        Process process = null;
        
        try
        {
            //sequence must be set
            if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory()) 
                return false;
            
            //check if calculation was executed before
            if(checkExistence(sequence))
                return true;

            this.seq = sequence;
            this.success = false;

            String[] commands = new String[]{programLoc.getAbsolutePath(), "--noPS"};

            ProcessBuilder pb = new ProcessBuilder(commands);
            pb.directory(new File(dir));
            raw = new ArrayList<>();
            String line = "";
            String id = StringEx.getRandomSequence(12, 
                    new char[]{'A','B','C','D','E','F','G','H','I','J','K',
                        'L','M','N','O','P','Q','R','S','T','U','V','W','X',
                        'Y','Z'});

            //build fasta seq
            String fasta = ">" + id + "\n" + sequence + "\n";
            String[] arr = null;
            File psFile = new File(dir + File.separatorChar + id+"_dp.ps");
            File ssFile = new File(dir + File.separatorChar + id+"_ss.ps");

            //start RNAFold in dir
            process = pb.start();

            //register the streams
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();

            //write sequence to output stream
            stdin.write(fasta.getBytes());
            stdin.close();

            //register an input stream
            BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader err = new BufferedReader(new InputStreamReader(stderr));

               
            //read all results until the end of stream (this is to ensure that no data is lost)
            while ((line = out.readLine()) != null)
                raw.add(line);
            
            out.close();
            
            //read all results until the end of stream (this is to ensure that no data is lost)
            while ((line = err.readLine()) != null)
                raw.add(line);            
            
            err.close();

            //get the result data from raw
            arr = raw.get(2).split("[ ]");
            this.fold = arr[0];
            this.energy = Double.parseDouble(arr[arr.length - 1].replaceAll("[)(]", "").trim());
            //destroy process
            process.destroy();
            
            //to be save, check if the process was terminated
            if(!process.waitFor(5, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                process.waitFor();
            }

            if(psFile != null && psFile.exists())
                psFile.delete();

            if(ssFile != null && ssFile.exists())
                ssFile.delete();
            
            //set success to TRUE
            this.success = true;

            return true;
        } catch (Exception e) {
            // Any failure, including too few output lines, leads here. The process is destroyed,
            // but it is not waited for.
            this.success = false;
            //close process
            if(process != null)
            {
                process.destroy();
            }
            
            return this.success;
        }
    }

    @Override
    public double getEnergy() {
        return this.energy;
    }

    @Override
    public String getFold() {
        return this.fold;
    }
    
    @Override
    public String getShape(){
        return shape;
    }

    @Override
    public double getD() {
        return this.d;
    }

    @Override
    public double getEnsembleDiv() {
        return this.ensembleDiv;
    }

    @Override
    public double getEnsembleEnergy() {
        return this.ensembleEnergy;
    }

    @Override
    public double getEnsembleFreq() {
        return this.ensembleFreq;
    }

    @Override
    public double getMea() {
        return this.mea;
    }

    @Override
    public String getSequence() {
        return this.seq;
    }

    @Override
    public double getProb() 
    {
        return prob;
    }

    @Override
    public double[][] getProbs() 
    {
        return probs;
    }
    
    /**
     * Retrieves the probabilities of BPs from the probability ps file.
     * @param file ps file from RNAFold.
     */
    private void getProbsFromPS(File file)
    {
        int l,k;
        probs = new double[seq.length()][seq.length()];
        
        //set everything to zero
        for (int i = 0; i < seq.length(); i++) 
            for (int j = 0; j < seq.length(); j++) 
                probs[i][j] = 0.0;
        
        //open the ps file
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            String line = "";

            //read lines
            while ((line=br.readLine()) != null)
            {
                // Lines ending in "ubox" are base-pair entries. The ones that contain "sqrt" are
                // skipped. Each entry is "i j value ubox", with 1-based positions that are shifted
                // to 0-based here.
                if(line.endsWith("ubox") && !line.contains("sqrt"))
                {
                    String[] arr = line.split("[ \t]");
                    l = Integer.parseInt(arr[0])-1;
                    k = Integer.parseInt(arr[1])-1;
                    // The value in the file is squared before it is stored. For example, 0.5 is
                    // stored as 0.25.
                    probs[l][k] = Math.pow(Double.parseDouble(arr[2]), 2);
                }
            }
            
        }
        catch (Exception e)
        {
            // On any read or parse failure, the matrix is rebuilt with every cell set to -1.0.
            // This tells it apart from a real zero probability.
            probs = new double[seq.length()][seq.length()];
        
            //mark all probabilities as invalid
            for (int i = 0; i < seq.length(); i++) 
                for (int j = 0; j < seq.length(); j++) 
                    probs[i][j] = -1.0;
        }
    }

    private boolean checkExistence(String sequence) 
    {
        // The sequence is looked up by miRNA name. Only a known miRNA that also has a parseable
        // result file in ../data supplies cached values.
        Seq_Mir sm = Seq_Mir.getInstance();
        String miRNAname = sm.getMiRNAName(sequence);
        
        if(miRNAname == null)
            return false;
        
        //read file
        RNAFoldResultFile rrf = new RNAFoldResultFile(new File(".."
            + File.separatorChar + "data"
            + File.separatorChar + miRNAname + ".txt"));
        
        if(!rrf.parseFile(true))
            return false;
        
        RNAFoldAuto rfa = rrf.getOrgRes();
        
        if(rfa == null)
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
        // All fields, including the probs array reference, are taken from the cached result
        // instead of the RNAfold run.
        this.probs = rfa.getProbs();
        return true;
    }
    
    @Override
    public boolean runExtended(String sequence, String dir) 
    {
        //sequence must be set
		if (sequence == null || sequence.isEmpty() || dir == null || !new File(dir).isDirectory()) {
			return false;
		}
		// check if calculation was executed before
		if (checkExistence(sequence)) {
			return true;
		}
        
        this.seq = sequence;
        this.success = false;
        
        //default run - partition function and MEA
        String[] commands =  new String[] {programLoc.getAbsolutePath(), 
                "-p", 
                "--MEA", "-T", "37.0"};
        
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(dir));
        raw = new ArrayList<>();
		String line = "";
        String id = StringEx.getRandomSequence(12, 
                new char[]{'A','B','C','D','E','F','G','H','I','J','K',
                    'L','M','N','O','P','Q','R','S','T','U','V','W','X',
                    'Y','Z'});
        
        //build fasta seq
        String fasta = ">" + id + "\n" + sequence + "\n";
        Process process = null;
        
        //determine ps files for delete
        File psFile = new File(dir + File.separatorChar + id+"_dp.ps");
        File ssFile = new File(dir + File.separatorChar + id+"_ss.ps");
        
        try
        {
            //start RNAFold
            process = pb.start();

            //register the streams
            OutputStream stdin = process.getOutputStream();
            InputStream stderr = process.getErrorStream();
            InputStream stdout = process.getInputStream();

            //write sequence to output stream
            stdin.write(fasta.getBytes());

            //register an input stream
            BufferedReader out = new BufferedReader (new InputStreamReader (stdout));
            BufferedReader err = new BufferedReader (new InputStreamReader (stderr));

            //close stdin
            stdin.close();

            //read all results until the end of stream (this is to ensure that no data is lost)
            while ((line = out.readLine ()) != null) 
                raw.add(line);
            
            out.close();
            
            //read all results until the end of stream (this is to ensure that no data is lost)
            while ((line = err.readLine ()) != null)
                raw.add(line);
            
            err.close();

            //retrieve the whole output
            try
            {
                // If the automation layout throws, the console layout is tried next on the same
                // raw list, which may already have lost its header line.
                parseAutomationFormat();
        }
        //an error occurs
        catch (Exception e)
        {
            parseConsoleFormat();
        }

            //quantify probabilities (if it fails,
            //probs are set to -1)
            try
            {
                // getProbsFromPS catches its own errors and uses seq, so probs always has the size
                // of the input sequence after this call.
                this.getProbsFromPS(psFile);
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }

            //to be save, check if the process was terminated
            if(!process.waitFor(5, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                process.waitFor();
            }
            
            //delete the ps files
            if(psFile.exists())
                psFile.delete();
            
            if(ssFile.exists())
                ssFile.delete();
        }
        catch(Exception e)
        {
            // On failure, the raw output collected so far is printed to stderr to help with
            // diagnosis.
            System.err.println(Array.implode(Array.toStringArray(raw), "\n"));
            this.success = false;
            
            //return false
            return false;
        }
        
        //set success to TRUE
        this.success = true;
        
        return true;
    }
    
     /**
     * Derives a result from the standard console output of RNAFold without
     * automation based option "-a".
     * @throws NumberFormatException If there is an invalid format.
     */
    public void parseConsoleFormat() throws NumberFormatException
    {
        String[] arr;
        
        // The header line is removed first, unless parseAutomationFormat already removed it, so
        // every later index is shifted by one against the raw output.
        if (raw.get(0).startsWith(">"))
            raw.remove(0);

        // After the header is removed, index 1 is the structure line. For a structure line such as
        // "((..)) (-3.40)", only the first token is kept as the fold.
        this.fold = raw.get(1).trim().split("[ ]")[0];

        arr = raw.get(2).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.energy = Double.parseDouble(arr[0].trim());
        
        arr = raw.get(4).split("[=]");
        arr = arr[1].trim().split("[ ]");
        this.ensembleEnergy = Double.parseDouble(arr[0].trim());
        
        arr = raw.get(5).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        this.prob = Double.parseDouble(arr[0]);
        arr = arr[1].split("[=]");
        this.d = Double.parseDouble(arr[1]);
        
        arr = raw.get(6).split("[}{]");
        arr = arr[1].trim().split("[ ]");
        arr = arr[1].split("[=]");
        this.mea = Double.parseDouble(arr[1]);
        
        // The last line is split on spaces and ';'. The token at index 6 is taken as the ensemble
        // frequency and the last token as the diversity, so the positions depend on the exact
        // wording of that line.
        arr = raw.get(7).trim().split("[ ;]");
        this.ensembleFreq = Double.parseDouble(arr[6]);
        this.ensembleDiv = Double.parseDouble(arr[arr.length-1]);
    }
    
    /**
     * Derives a result from the standard automation formatted input.
     * @throws NumberFormatException If there is an invalid format.
     */
    public void parseAutomationFormat() throws NumberFormatException
    {
        String[] arr;
        
        raw.remove(0);
        arr = raw.get(1).split("[ ]");
        this.fold = arr[0].trim();
        this.energy = Double.parseDouble(arr[arr.length-1].replaceAll("[)(]", "").trim());

        // The ensemble values are optional. If any of them fails to parse, all six are set to NaN
        // together, so a caller never sees a partial set. Fold and energy keep their parsed
        // values.
        try
        {
            this.ensembleEnergy = Double.parseDouble(StringEx.extractSubstring(raw.get(2), " [","]").trim());
            this.prob = Double.parseDouble(StringEx.extractSubstring(raw.get(3), " {", " d").trim());

            this.d = Double.parseDouble(StringEx.extractSubstring(raw.get(3), "d=", "}").trim());
            this.mea = Double.parseDouble(StringEx.extractSubstring(raw.get(4), "=", "}").trim());

            this.ensembleFreq = Double.parseDouble(StringEx.extractSubstring(raw.get(5), "ensemble ", ";").trim());
            // The end marker "o" cuts the number at the first "o" after "diversity ". This relies
            // on the word that follows the value.
            this.ensembleDiv = Double.parseDouble(StringEx.extractSubstring(raw.get(5), "diversity ", "o").trim());
        }
        catch(Exception e)
        {
            this.ensembleEnergy = Double.NaN;
            this.prob = Double.NaN;

            this.d = Double.NaN;
            this.mea = Double.NaN;

            this.ensembleFreq = Double.NaN;
            this.ensembleDiv = Double.NaN;
        }
    }

    @Override
    public boolean run(File fastaFile, File resultFile, String dir) {
        // This operation is not supported and always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }



}
