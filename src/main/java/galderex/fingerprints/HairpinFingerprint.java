package galderex.fingerprints;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galderex.Alignment;
import galderex.Array;
import galderex.SequenceTools;
import galderex.automation.RNAHybridAuto;
import galderex.automation.RNAShapesAuto;
import galderex.fingerprints.hairpin.LocateLoop;

public class HairpinFingerprint {

    private Alignment aln = null;
    private int baseSize = 10;
    private int unpairedNuclBeforeHairpin = -1;
    private int unpairedNuclAfterHairpin = -1;
    private int startOfLoop = -1;
    private int endOfLoop = -1;
    private int sizeOfLoop = -1;
    private int hairpinLength = -1;
    private double stemLen = -1;
    private int stemLen3p = -1;
    private int stemLen5p = -1;
    private int stemLenCum = -1;
    private int stemLenMin = -1;
    private int stemLenMax = -1;
    private int numMatchesStem = -1;
    private int numMismatchesStem = -1;
    private int numWobblesStem = -1;
    private int numUnpairedStem = -1;
    private int numEyesStem = -1;
    private int numLoops = -1;
    private double freeEnergyHairpin = 0;
    private double freeEnergyStem = 0;
    private double freeEnergyPrev = 0;
    private double[] freeEnergyDistStem = new double[5];
    private int windowSize = -1;
    private double gcBondPercent = -1;
    private double gcBondRatio = -1;
    private double gcContentPercent = -1;
    private HashMap<Character, Integer> siNucCt = new HashMap<>(); //Single Nucleotide count
    private HashMap<String, Integer> diNucCt = new HashMap<>(); //Di Nucleotide count
    private HashMap<String, Integer> triNucCt = new HashMap<>(); //Tri Nucleotide count
    private boolean calculationDone = false;
    private boolean containsNoLoop = false;

    public HairpinFingerprint(Alignment alignment) {
        this.aln = alignment;

        // Hairpin fold calculations
        if (aln.getHairpinFold().isEmpty() && !aln.getHairpin().isEmpty()) {
            // The hairpin is folded only when no fold is stored yet. The fold is written back to
            // the alignment, so later instances reuse it but leave freeEnergyHairpin at 0.
            RNAShapesAuto rs = new RNAShapesAuto("bin/RNAShapes.exe");
            rs.run(aln.getHairpin(), "data");
            aln.setHairpinFold(rs.getFold());
            freeEnergyHairpin = rs.getEnergy();
        }
        // LongSeq fold calculations
        if (aln.getLongSeqFold().isEmpty() && !aln.getLongSeq().isEmpty()) {
            // The long sequence fold serves only the flank scans in calcStemBase and the
            // unpaired-flank ratios.
            RNAShapesAuto rs = new RNAShapesAuto("bin/RNAShapes.exe");
            rs.run(aln.getLongSeq(), "data");
            aln.setLongSeqFold(rs.getFold());
        }
    }

    //Decision tree classifying the sequence as hairpin.
    public boolean isHairpin() {
        if (!calculationDone) {
            calculate();
        }
        // The thresholds form a fixed decision tree. calculate() must run first, because
        // getNumDistinctRatio(3) reads triNucCt and getFreeEnergyHairpinRatio reads hairpinLength.
        // Neither value is set before calculate().
        if (getNumMatchesStemRatio() <= 0.678)
        {
            if (getNumDistinctRatio(3) <= 0.177)
            {
                if (getFreeEnergyHairpinRatio() <= -0.386)
                {
                    return true;
                } else {
                    if (getStemLenRatio() <= 0.476) {
                        if (getNumMatchesStemRatio() <= 0.550)
                        {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            if (getFreeEnergyStem() <= 19.3)
            {
                return true;
            } else {
                return false;
            }
        }
    }

    //Return a score associated with Hairpin.
    public double getHairpinScore() {

        // Returns 0 for every alignment, with or without one.
        if (aln == null) {
            return 0;
        }

        return 0;
    }

    //Calculates all feature values in one pass.
    public void calculate() {

        // The flag is set before the steps run, so isHairpin never repeats the work, even if a
        // step throws.
        calculationDone = true;
        this.calcStemBase();
        this.calcLoopSize();
        // calcStemLength must run before any caller uses getNumMismatchesStemRatio or
        // getNumUnpairedStemRatio. Those divide by stemLenCum and do not recompute it.
        this.calcStemLength();
        this.calcMissMatchesWobblesEyesMatchesUnpairedStem();

        // This reads the hairpin fold set in the constructor. The fold positions of '(' and ')'
        // decide where the stem arms are cut.
        this.calcMinFreeEnergyStem();
        //For calculating the free energy of 5 possible duplex.
        this.calcMinFreeEnergyMap();

        this.calcSingleNucleotideCount();
        this.calcDiNucCount();
        this.calcTriNucCount();

        this.calcNumLoops();

        this.calcGCBondRatio();
        this.calcGCBondPercent();
        this.calcGCContentPercent();
    }

    //Calculate the number of loops
    public void calcNumLoops() {
        // Counts runs of one or more dots closed directly by '(' and ')', for example each
        // "(...)". The \B anchors need the neighbouring characters to be non-word, which bracket
        // notation always is.
        Pattern pat = Pattern.compile("\\B\\([.]+\\)\\B");
        Matcher m = pat.matcher(aln.getHairpinFold());
        this.numLoops = 0;
        while (m.find()) {
            this.numLoops++;
        }
    }

    //For calculating the free energy of 5 possible duplex.
    //Walks outward from the central loop, collecting both stem arms into sections of windowSize nt,
    //then runs RNAHybrid on the first 5 section pairs.
    public void calcMinFreeEnergyMap() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        // The first ')' and the last '(' bracket the central loop. For "((((...))))", end5p = 3
        // and start3p = 7.
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        String[] sectst = Array.initStringArray(20, "");
        String[] sectsb = Array.initStringArray(20, "");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        int si = 0;
        // Window width is one fifth of the shorter distance to the loop, truncated. For example,
        // end5p = 24 and start3p = 40 give min 24 / 5.0 = 4.8, so windowSize = 4.
        windowSize = (int) (Math.min(end5p, start3p) / 5.0);

        // Walks outward from the loop edges. Paired columns and symmetric unpaired columns advance
        // both sides. A bulge on one side advances only that side, so both arms stay aligned.
        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Both unpaired nt
                // The left arm is read while l decreases, so sectst holds its bases in 3'-to-5'
                // order. sectsb grows 5'-to-3'.
                sectst[si] += seq.charAt(l);
                sectsb[si] += seq.charAt(r);
                if (sectst[si].length() >= windowSize && sectsb[si].length() >= windowSize) {
                    // A section closes only once both arms reach windowSize. A bulge can make one
                    // arm longer than the window, and a section is never split to trim it.
                    si++;
                }
                l--;
                r++;
            } else if (lf == '.') { //Left unpaired nt
                sectst[si] += seq.charAt(l);
                if (sectst[si].length() >= windowSize && sectsb[si].length() >= windowSize) {
                    si++;
                }
                l--;
            } else if (rf == '.') { //Right unpaired nt
                sectsb[si] += seq.charAt(r);
                if (sectst[si].length() >= windowSize && sectsb[si].length() >= windowSize) {
                    si++;
                }
                r++;
            } else {
                sectst[si] += seq.charAt(l);
                sectsb[si] += seq.charAt(r);
                if (sectst[si].length() >= windowSize && sectsb[si].length() >= windowSize) {
                    si++;
                }
                l--;
                r++;
            }
        }
        // Only the first five section pairs are scored, whatever si reached. Sections the walk
        // never filled stay as the initial "" values and are still passed to RNAHybrid.
        RNAHybridAuto rha = RNAHybridAuto.getInstance();
        for (int i = 0; i < 5; i++) {
            freeEnergyDistStem[i] = rha.run(sectst[i], sectsb[i], "data");
        }
    }

    //Calculate the minimum free energy of the stem.
    public void calcMinFreeEnergyStem() {
        RNAHybridAuto rha = RNAHybridAuto.getInstance();
        String hairpin = SequenceTools.toRNA(aln.getHairpin());
        String longSeq = SequenceTools.toRNA(aln.getLongSeq());
        String fold = aln.getHairpinFold();
        String seqt = "";
        String seqb = "";
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        try {
            // The 5' arm runs up to and including the last '(' and the 3' arm from the first ')'
            // to the end. Any failure, for example a fold with no brackets, leaves freeEnergyStem
            // at 0.
            seqt = hairpin.substring(0, end5p + 1);
            seqb = hairpin.substring(start3p);
            freeEnergyStem = rha.run(seqt, seqb, "data");
        } catch (Exception e) {
            this.freeEnergyStem = 0;
        }
        try {
            // This reuses the length of seqt from the block above, taking that many bases on each
            // side of the hairpin in the long sequence. If the first block failed, seqt is "" and
            // zero-length flanks are compared. An out-of-range flank sets freeEnergyPrev to 0.
            seqt = longSeq.substring(aln.getHairpinStart() - seqt.length(), aln.getHairpinStart());
            seqb = longSeq.substring(aln.getHairpinStop(), aln.getHairpinStop() + seqt.length());
            this.freeEnergyPrev = rha.run(seqt, seqb, "data");
        } catch (Exception e) {
            this.freeEnergyPrev = 0;
        }
    }

    //Calculate the stem base features
    public void calcStemBase() {
        String fold500 = aln.getLongSeqFold();
        unpairedNuclBeforeHairpin = 0;
        // This looks at up to 11 positions, s = 0..10, starting at hairpinStart itself and moving
        // toward index 0. It stops early at the start of the long fold.
        for (int i = aln.getHairpinStart(), s = 0; s <= 10 && i >= 0; s++, i--) {
            // Any symbol other than '(' or ')' counts as unpaired, not only '.'.
            if (fold500.charAt(i) != '(' && fold500.charAt(i) != ')') {
                unpairedNuclBeforeHairpin++;
            }
        }

        unpairedNuclAfterHairpin = 0;
        // This mirrors the loop above, looking at up to 11 positions from hairpinStop toward the
        // end of the long fold.
        for (int i = aln.getHairpinStop(), s = 0; s <= 10 && i < fold500.length(); s++, i++) {
            if (fold500.charAt(i) != '(' && fold500.charAt(i) != ')') {
                unpairedNuclAfterHairpin++;
            }
        }
    }

    //Calculate loop sizes 
    //containsNoLoop: true if no central loop was found
    //startOfLoop: index where loop starts or -1 if there is no loop at all
    //endOfLoop: index where loop ends or -1 if there is no loop at all
    public void calcLoopSize() {
        LocateLoop ll = new LocateLoop(aln);
        // locateCentral returns -1 when no central loop exists. In that case both loop bounds are
        // set to -1, and sizeOfLoop keeps -1.
        sizeOfLoop = ll.locateCentral();
        if (sizeOfLoop == -1) {
            containsNoLoop = true;
            startOfLoop = -1;
            endOfLoop = -1;
        } else {
            // startOfLoop sits one position before ll.getStart(). endOfLoop is the first index
            // after the run of '.' that follows, or fold.length() if the dots reach the end.
            startOfLoop = ll.getStart() - 1;
            int i = startOfLoop + 1;
            String fold = aln.getHairpinFold();
            while (i < fold.length() && fold.charAt(i) == '.') {
                i++;
            }
            endOfLoop = i;
        }
    }

    //Calculate the lengths of the stem
    public void calcStemLength() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        // Each arm length counts every position up to the loop, including unpaired ones. For
        // "((((...))))", stemLen3p = 11 - 7 = 4, stemLen5p = 3 + 1 = 4, stemLenCum = 8 and stemLen
        // = 4.0.
        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMin = Math.min(stemLen3p, stemLen5p);
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        stemLenCum = stemLen3p + stemLen5p;
        stemLen = stemLenCum / 2.0;
    }

    //Calculates the number of mismatches, wobble pairs, unpaired nucleotides, eyes and matches in the stem region.
    public void calcMissMatchesWobblesEyesMatchesUnpairedStem() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            // A '.' facing a '.' is an interior mismatch column. A G/U pair there still counts as
            // a wobble, not a mismatch.
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                // This tests the fold characters lf and rf, not the bases. Fold characters are
                // only brackets or dots, so every paired column lands in the match branch.
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    // An eye is counted when a run of unpaired positions longer than 1 ends at a
                    // match, as in the ratio getters below. A run still open when the walk ends is
                    // never counted.
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
    }

    //Calculates the number of a particular Nucleotide
    public void calcSingleNucleotideCount() {
        String hairpin = aln.getHairpin();
        // Case is folded for counting. Anything other than A, C, G, T or U, such as 'N' or '-', is
        // counted under 'N'. Only letters seen at least once are stored, so siNucCt.size() is the
        // number of distinct letters.
        int A = 0, C = 0, G = 0, T = 0, U = 0, N = 0;
        int len = hairpin.length();
        for (int h = 0; h < len; h++) {
            switch (hairpin.charAt(h)) {
                case 'A':
                case 'a':
                    A++;
                    break;
                case 'C':
                case 'c':
                    C++;
                    break;
                case 'G':
                case 'g':
                    G++;
                    break;
                case 'T':
                case 't':
                    T++;
                    break;
                case 'U':
                case 'u':
                    U++;
                    break;
                default:
                    N++;
                    break;
            }
        }
        if (A > 0) {
            siNucCt.put('A', A);
        }
        if (C > 0) {
            siNucCt.put('C', C);
        }
        if (G > 0) {
            siNucCt.put('G', G);
        }
        if (T > 0) {
            siNucCt.put('T', T);
        }
        if (U > 0) {
            siNucCt.put('U', U);
        }
        if (N > 0) {
            siNucCt.put('N', N);
        }
    }

    //Calculates the number of a particular di Nucleotide
    public void calcDiNucCount() {
        Integer ct;
        diNucCt.clear();
        String dn;
        String hairpin = aln.getHairpin();
        // i stops at length - 2. For a hairpin of length 10 this gives 9 windows, starting at
        // positions 0..8. The map is cleared first, so repeated calls do not add up.
        for (int i = 0; i < hairpin.length() - 1; i++) {
            dn = hairpin.substring(i, i + 2);
            ct = diNucCt.get(dn);
            if (ct == null) {
                ct = 1;
            } else {
                ct++;
            }
            diNucCt.put(dn, ct);
        }
    }

    //Calculates the number of a particular tri Nucleotide
    public void calcTriNucCount() {
        Integer ct;
        triNucCt.clear();
        String dn;
        String hairpin = aln.getHairpin();
        // i stops at length - 3. For length 10 this gives 8 windows, starting at positions 0..7.
        // Keys are case-sensitive, unlike siNucCt.
        for (int i = 0; i < hairpin.length() - 2; i++) {
            dn = hairpin.substring(i, i + 3);
            ct = triNucCt.get(dn);
            if (ct == null) {
                ct = 1;
            } else {
                ct++;
            }
            triNucCt.put(dn, ct);
        }
    }

    //Counts the distinct substrings of length len, or -1 if len is out of range
    public int calcNumDistinct(int len) {
        String hairpin = aln.getHairpin();

        // Returns -1 when len is 0 or below, or above length - 2. For a 10-nt hairpin, len may be
        // 1..8.
        if (len <= 0 || len > hairpin.length() - 2) {
            return -1;
        }
        HashMap<String, Integer> nNucCt = new HashMap<>(); //n-Nucleotide count
        Integer ct;
        String dn;
        // As with calcDiNucCount, every window is scanned. Length 10 with len 4 scans starts
        // 0..6.
        for (int i = 0; i <= hairpin.length() - len; i++) {
            dn = hairpin.substring(i, i + len);
            ct = nNucCt.get(dn);
            if (ct == null) {
                ct = 1;
            } else {
                ct++;
            }
            nNucCt.put(dn, ct);
        }
        return nNucCt.size();
    }

    //Calculates the GC bond percentage i.e. percent of paired positions holding a cytidine.
    public void calcGCBondPercent() {
        double countbond = 0.0;
        String hairpin = aln.getHairpin();
        String hairFold = aln.getHairpinFold();
        for (int i = 0; i < hairFold.length(); i++) {
            if ((hairFold.charAt(i) == '('
                    || hairFold.charAt(i) == ')')
                    && hairpin.charAt(i) == 'C') {
                countbond++;
            }
        }
        // Divides by every fold position, paired or not. Only uppercase 'C' at a bracket counts.
        // Four such 'C's in a 40-nt fold give 10.0.
        this.gcBondPercent = countbond * 100 / hairFold.length();
    }

    //Calculates the GC bond ratio i.e. paired cytidines relative to the total number of bonds, in percent.
    public void calcGCBondRatio() {
        double totalbonds = 0.0;
        double countGCbond = 0.0;
        String hairpin = aln.getHairpin();
        String hairFold = aln.getHairpinFold();
        for (int i = 0; i < hairFold.length(); i++) {
            if (hairFold.charAt(i) == '(') {
                // Only '(' is counted, so totalbonds is the number of pairs. countGCbond counts
                // qualifying positions on both arms. With 10 pairs and 4 paired 'C's, the value is
                // 40.0. A fold without '(' makes totalbonds 0.
                totalbonds++;
            }
            if ((hairFold.charAt(i) == '('
                    || hairFold.charAt(i) == ')')
                    && hairpin.charAt(i) == 'C') {
                countGCbond++;
            }
        }
        this.gcBondRatio = countGCbond * 100 / totalbonds;
    }

    //Calculates the GC content in percentage.
    public void calcGCContentPercent() {
        double countGC = 0.0;
        double length = 0.0;
        String hairpin = aln.getHairpin();
        for (int i = 0; i < hairpin.length(); i++) {
            length++;
            if (hairpin.charAt(i) == 'C') {
                countGC++;
            }
            if (hairpin.charAt(i) == 'G') {
                countGC++;
            }
        }
        // Only uppercase C and G count. For example, 12 of 40 gives 30.0.
        this.gcContentPercent = countGC / hairpin.length() * 100;
    }

    // Return the ratio of number of Eyes and the Total Number of pairs i.e. stemLenCum
    public double getEyesStemRatio() {
        // Each ratio getter below redoes the stem walk and overwrites the shared counters and stem
        // lengths. The last getter called decides what the plain count getters return.
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        return this.numEyesStem / (double) stemLenCum;
    }

    /**
     * Calculates the ratio of unpaired stem nucl to the max stem len
     * @return The ratio of unpaired stem nucleotides to the length of the longest stem
     */
    public double getUnpairedStemRatio() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
        this.hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        return this.numUnpairedStem / (double) stemLenMax;
    }

    public double[] getFreeEnergyDistStemRatio() {
        // Each stem section energy is divided by the sum of all five. Energies of -10, -5, -5, 0
        // and 0 give 0.5, 0.25, 0.25, 0 and 0.
        double[] ret = new double[this.freeEnergyDistStem.length];
        double sum = 0;
        for (double d : freeEnergyDistStem) {
            sum += d;
        }
        for (int i = 0; i < freeEnergyDistStem.length; i++) {
            ret[i] = freeEnergyDistStem[i] / sum;
        }
        return ret;
    }

    // Return Ratio of Energy and Hairpin length i.e. Energy per nucleotide for hairpin
    public double getFreeEnergyHairpinRatio() {
        // hairpinLength stays -1 until calculate() or a recomputing getter sets it.
        // freeEnergyHairpin is 0 unless the constructor folded the hairpin or setFreeEnergyHairpin
        // was called.
        return freeEnergyHairpin / hairpinLength;
    }

    // Return Ratio of Avg of stem lengths and Hairpin length
    public double getStemLenRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        stemLen = stemLenCum / 2.0;
        return stemLen / hairpinLength;
    }

    // Return Ratio of Length of 3' Stem and length of hairpin
    public double getStemLen3pRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");

        stemLen3p = fold.length() - start3p;
        hairpinLength = aln.getHairpin().length();
        return (double) stemLen3p / hairpinLength;
    }

    // Return Ratio of Length of 5' Stem and length of hairpin
    public double getStemLen5pRatio() {
        String fold = aln.getHairpinFold();
        int end5p = fold.lastIndexOf("(");

        stemLen5p = end5p + 1;
        hairpinLength = aln.getHairpin().length();
        return (double) stemLen5p / hairpinLength;
    }

    // Return Ratio of Length of Cumulative Stem and length of hairpin
    public double getStemLenCumRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        return (double) stemLenCum / hairpinLength;
    }

    // Return Ratio of Length of Minimum Stem and length of hairpin
    public double getStemLenMinRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMin = Math.min(stemLen3p, stemLen5p);
        return (double) stemLenMin / hairpinLength;
    }

    // Return Ratio of Length of Maximum Stem and length of hairpin
    public double getStemLenMaxRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        return (double) stemLenMax / hairpinLength;
    }

    // Return Ratio of number of mismatched and total number of pairs i.e.stemLenCum.
    public double getNumMismatchesStemRatio() {
        return this.numMismatchesStem / (double) stemLenCum;
    }

    // Return Ratio of number of uppaired nucleotide and total numbers of pairs i.e. stemLenCum.
    public double getNumUnpairedStemRatio() {
        return this.numUnpairedStem / (double) stemLenCum;
    }

    //Return the ratio of number to wobble pairs and total number of pairs i.e. StemLenCum
    public double getNumWobblesStemRatio() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
        this.hairpinLength = aln.getHairpin().length();
        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        return this.numWobblesStem / (double) stemLenCum;
    }

    //Return the ratio of the size of the loop and the smallest stem.
    public double getSizeOfLoopRatio() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        // Loop size is taken from the fold as the gap between the last '(' and the first ')'. This
        // replaces the value from LocateLoop. For "((((...))))" it is 7 - 3 - 1 = 3.
        this.sizeOfLoop = start3p - end5p - 1;
        this.hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMin = Math.min(stemLen3p, stemLen5p);
        return this.sizeOfLoop / (double) stemLenMin;
    }

    //Return number of unpaired nucl after hairpin and the baseSize.
    public double getUnpairedNuclAfterHairpinRatio() {
        String fold500 = aln.getLongSeqFold();
        unpairedNuclAfterHairpin = 0;

        // Unlike calcStemBase, this scans from hairpinStop to the end of the long fold, so the
        // count can exceed baseSize. 25 unpaired positions with baseSize 10 give 2.5.
        for (int i = aln.getHairpinStop(); i < fold500.length(); i++) {
            if (fold500.charAt(i) != '(' && fold500.charAt(i) != ')') {
                unpairedNuclAfterHairpin++;
            }
        }
        return unpairedNuclAfterHairpin / (double) baseSize;
    }

    //Return number of unpaired nucl before hairpin and the baseSize.
    public double getUnpairedNuclBeforeHairpinRatio() {
        String fold500 = aln.getLongSeqFold();
        unpairedNuclBeforeHairpin = 0;
        // This scans from hairpinStart all the way down to index 0.
        for (int i = aln.getHairpinStart(); i >= 0; i--) {
            if (fold500.charAt(i) != '(' && fold500.charAt(i) != ')') {
                unpairedNuclBeforeHairpin++;
            }
        }
        return unpairedNuclBeforeHairpin / (double) baseSize;
    }

    //Calculate the ratio of  the number of [a certain nucleotide of ] len and the [hairpin length - (len - 1))]
    public double getNumDistinctRatio(int len) {
        switch (len) {
            case 1:
                // The divisor is the number of windows of length len. hairpinLength 60 with len 3
                // gives 58. Cases 1 to 3 read the maps filled by calculate(). Other lengths are
                // counted fresh.
                return siNucCt.size() / ((double) (hairpinLength - (len - 1)));
            case 2:
                return diNucCt.size() / ((double) (hairpinLength - (len - 1)));
            case 3:
                return triNucCt.size() / ((double) (hairpinLength - (len - 1)));
            default:
                // calcNumDistinct returns -1 for an out-of-range len, which makes the ratio
                // negative.
                return calcNumDistinct(len) / ((double) (hairpinLength - (len - 1)));
        }
    }

    public double getNumEyesStemRatio() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
        hairpinLength = aln.getHairpin().length();
        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        return this.numEyesStem / (double) stemLenMax;
    }

    public double getNumMatchesStemRatio() {
        String fold = aln.getHairpinFold();
        String seq = SequenceTools.toRNA(aln.getHairpin());
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        int l = end5p;
        int r = start3p;
        char lf = ' ', rf = ' ';
        this.numMismatchesStem = 0;
        this.numUnpairedStem = 0;
        this.numWobblesStem = 0;
        this.numEyesStem = 0;
        this.numMatchesStem = 0;
        boolean eyeOpen = false;
        int eyeSize = 0;

        while (l >= 0 && r < fold.length()) {
            lf = fold.charAt(l);
            rf = fold.charAt(r);
            if (lf == '.' && rf == '.') { //Mismatch or Wobble Pair
                if ((seq.charAt(l) == 'G' && seq.charAt(r) == 'U') || (seq.charAt(l) == 'U' && seq.charAt(r) == 'G')) {
                    this.numWobblesStem++;
                } else {
                    this.numMismatchesStem++;
                }
                l--;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize += 2;
            } else if (lf == '.') { //Unpaired nt
                this.numUnpairedStem++;
                l--;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else if (rf == '.') {
                this.numUnpairedStem++;
                r++;
                if (!eyeOpen) {
                    eyeOpen = true;
                }
                eyeSize++;
            } else { //Match or wobble
                if (((rf == 'G' && lf == 'U') || (lf == 'G' && rf == 'U'))) { //Wobble
                    this.numWobblesStem++;
                } else {
                    this.numMatchesStem++;
                    if (eyeSize > 1) {
                        this.numEyesStem++;
                    }
                    eyeSize = 0;
                    eyeOpen = false;
                }
                l--;
                r++;
            }
        }
        this.hairpinLength = aln.getHairpin().length();
        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        // Matches are divided by the longer arm, not by stemLenCum. isHairpin compares this value
        // with 0.678 and 0.550.
        return this.numMatchesStem / (double) stemLenMax;
    }

    public double getFreeEnergyPrev() {
        return freeEnergyPrev;
    }

    public double getFreeEnergyStem() {
        return freeEnergyStem;
    }

    /**
     * This lets a caller supply the hairpin energy when the alignment already carried a fold and
     * the constructor skipped RNAShapes.
     */
    public void setFreeEnergyHairpin(double freeEnergy) {
        this.freeEnergyHairpin = freeEnergy;
    }

    public int getBaseSize() {
        return baseSize;
    }

    /**
     * baseSize divides only the two unpaired-flank ratios. The 11-position windows in calcStemBase
     * do not use it.
     */
    public void setBaseSize(int baseSize) {
        this.baseSize = baseSize;
    }

    public Alignment getAln() {
        return aln;
    }

    public int getNumDistinct(int len) {
        switch (len) {
            case 1:
                return siNucCt.size();
            case 2:
                return diNucCt.size();
            case 3:
                return triNucCt.size();
            default:
                return calcNumDistinct(len);
        }
    }

    public double[] getFreeEnergyDistStem() {
        return freeEnergyDistStem;
    }

    public double getFreeEnergyHairpin() {
        return freeEnergyHairpin;
    }

    public double getGcBondPercent() {
        return gcBondPercent;
    }

    public double getGcBondRatio() {
        return gcBondRatio;
    }

    public double getGcContentPercent() {
        return gcContentPercent;
    }

    public int getHairpinLength() {
        return hairpinLength;
    }

    public int getNumEyesStem() {
        return numEyesStem;
    }

    public int getNumMatchesStem() {
        return numMatchesStem;
    }

    public int getNumMismatchesStem() {
        return numMismatchesStem;
    }

    public int getNumUnpairedStem() {
        return numUnpairedStem;
    }

    public int getNumWobblesStem() {
        return numWobblesStem;
    }

    public int getSizeOfLoop() {
        return sizeOfLoop;
    }

    public double getStemLen() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        stemLen = stemLenCum / 2.0;

        return stemLen;
    }

    public int getStemLen3p() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        stemLen3p = fold.length() - start3p;
        return stemLen3p;
    }

    public int getStemLen5p() {
        String fold = aln.getHairpinFold();
        int end5p = fold.lastIndexOf("(");
        stemLen5p = end5p + 1;
        return stemLen5p;
    }

    public int getStemLenCum() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenCum = stemLen3p + stemLen5p;
        return stemLenCum;
    }

    public int getStemLenMax() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMax = Math.max(stemLen3p, stemLen5p);
        return stemLenMax;
    }

    public int getStemLenMin() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        hairpinLength = aln.getHairpin().length();

        stemLen3p = fold.length() - start3p;
        stemLen5p = end5p + 1;
        stemLenMin = Math.min(stemLen3p, stemLen5p);
        return stemLenMin;
    }

    public int getUnpairedNuclAfterHairpin() {
        return unpairedNuclAfterHairpin;
    }

    public int getUnpairedNuclBeforeHairpin() {
        return unpairedNuclBeforeHairpin;
    }

    public int getWindowSize() {
        String fold = aln.getHairpinFold();
        int start3p = fold.indexOf(")");
        int end5p = fold.lastIndexOf("(");
        // Same formula as in calcMinFreeEnergyMap, recomputed from the current fold.
        windowSize = (int) (Math.min(end5p, start3p) / 5.0);
        return windowSize;
    }

    public int getNumLoops() {
        return numLoops;
    }

    public int getStartOfLoop() {
        return startOfLoop;
    }

    public int getEndOfLoop() {
        return endOfLoop;
    }
    
    public boolean containsNoLoop(){
        return containsNoLoop;
    }
}
