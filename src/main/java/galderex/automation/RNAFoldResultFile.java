/*
 * Holds RNAfold results keyed by sequence, read from a tab-separated file or added directly, plus
 * one seed result. parseFile skips the first line and turns the second into the seed through
 * RNAFoldAuto.getInstance. Unless the parse is shallow, it then maps each later line by its
 * sequence, and a repeated sequence keeps its last line. orgSeq is set only by setPoolSeed, so
 * after parseFile it stays empty.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;

public class RNAFoldResultFile implements Iterable<RNAFoldAuto> {

    File loc = null;
    String orgSeq = "";
    RNAFoldAuto orgRes = null;
    HashMap<String, RNAFoldAuto> resMap = new HashMap<>();

    public RNAFoldResultFile(File f) {
        this.loc = f;
    }

    public boolean isEmpty() {
        return resMap.isEmpty();
    }

    /**
     * With shallow set, only the header and first record are read. The reader is closed on every
     * path. Any read or parse failure, including an empty file, returns false.
     */
    public boolean parseFile(boolean shallow) {
        try (BufferedReader br = new BufferedReader(new FileReader(loc))) {
            String line = "";
            br.readLine();
            // A file with a single line makes readLine return null here, which throws and yields
            // false.
            String[] arr = br.readLine().split("[\t]");
            orgRes = RNAFoldAuto.getInstance(arr);
            if (shallow) {
                return true;
            }
            while ((line = br.readLine()) != null) {
                arr = line.split("[\t]");
                RNAFoldAuto rfa = RNAFoldAuto.getInstance(arr);
                resMap.put(rfa.getSequence(), rfa);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void add(String seq, RNAFoldAuto rfa) {
        resMap.put(seq, rfa);
    }

    public void setPoolSeed(String seq, RNAFoldAuto rfa) {
        orgSeq = seq;
        orgRes = rfa;
    }

    @Override
    public Iterator<RNAFoldAuto> iterator() {
        return resMap.values().iterator();
    }

    public RNAFoldAuto getRes(String seq) {
        return resMap.get(seq);
    }

    public RNAFoldAuto getOrgRes() {
        return orgRes;
    }

    public String getOrgSeq() {
        return orgSeq;
    }

    /**
     * This method and getActualPoolSize both return the number of distinct sequences stored in the
     * map.
     */
    public int getNumberTimesToRepeatShuffeling() {
        return resMap.keySet().size();
    }

    public int getActualPoolSize() {
        if (resMap == null || resMap.keySet().isEmpty()) {
            return 0;
        }
        return resMap.keySet().size();
    }
}
