/*
 * Finds hairpin loops in the alignment's fold string, each a run of dots enclosed by one opening
 * and one closing parenthesis, and records the chosen loop's bounds in start and stop, which both
 * locate methods share. start is the index of the first dot and stop is the index of the closing
 * parenthesis, so stop - start is the loop size. getStart and getEnd run locateCentral only while
 * the bound is still -1, so after locateLargest they return the largest loop instead.
 */
package galderex.fingerprints.hairpin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galderex.Alignment;

public class LocateLoop {

    private Alignment aln = null;
    private int start = -1;
    private int stop = -1;
    private boolean bogus = false;

    public LocateLoop(Alignment aln) {
        this.aln = aln;
    }

    /**
     * Locates the largest contiguous loop within the alignment's hairpin fold.
     * @return the size of the loop.
     * If a loop is not found, -1 is returned.
     */
    public int locateLargest() {
        int maxSize = 0;
        int curSize = 0;
        Pattern pat = Pattern.compile("\\B\\([.]+\\)\\B");
        Matcher m = pat.matcher(aln.getHairpinFold());
        // a loop is an opening paren, one or more dots, then a closing paren
        while (m.find()) {
            // For the fold ((...)) the match runs from 1 to 6, so curSize is 3, start is 2 and
            // stop is 5; a tie keeps the earlier loop.
            curSize = m.end() - m.start() - 2;
            if(curSize > maxSize) { 
                this.start = m.start() + 1;
                this.stop = m.end() - 1;
                maxSize = this.stop-this.start;
            }
        }
        if(maxSize <= 0) {
            return -1;
        }
        return maxSize;
    }

    public int locateCentral() {
        int size = -1;
        // mid comes from the hairpin sequence's length, and closest starts at the fold length so
        // that any loop counts as nearer.
        int mid = aln.getHairpin().length()/2;
        int closest = aln.getHairpinFold().length();
        Pattern pat = Pattern.compile("\\B\\([.]+\\)\\B");
        String fold = aln.getHairpinFold();
        Matcher m = pat.matcher(fold);
        while (m.find()) {
           // The distance is measured to the nearer end of the match; for ((...)) with length 7,
           // mid is 3 and dist is min(2, 3) = 2.
           int dist = Math.min(Math.abs(mid-m.start()), Math.abs(mid-m.end()));
            if(dist < closest) {
                this.start = m.start() + 1;
                this.stop = m.end() - 1; 
                size = this.stop-this.start;
                closest = dist;
            }
        }
        // With no dotted loop, an empty () pair is taken as a loop of size 0; -1 is returned only
        // if neither kind is found.
        if(size <= 0) {
            pat = Pattern.compile("\\B\\(\\)\\B");
            m = pat.matcher(fold);
            while (m.find()) {
               int dist = Math.min(Math.abs(mid-m.start()), Math.abs(mid-m.end()));
                if(dist < closest) {
                    this.start = m.start() + 1;
                    this.stop = m.end() - 1;
                    size = this.stop-this.start;
                    closest = dist;
                }
            }
            if(size < 0) {
                return -1;
            }
        }
        return size;
    }

    public int getStart() {
        // If no loop exists, start stays -1 and is returned as is.
        if (this.start == -1) {
            locateCentral();
        }
        return this.start;
    }

    public int getEnd() {
        if (this.stop == -1) {
            locateCentral();
        }
        return this.stop;
    }

    private int bogusLoop() {
        this.bogus = true;
        int mid = this.aln.getHairpinFold().length()/2;
        this.start = mid-5;
        this.stop = mid+5;
        return this.stop-this.start;
    }

    public boolean isBogus() {
        return this.bogus;
    }
}
