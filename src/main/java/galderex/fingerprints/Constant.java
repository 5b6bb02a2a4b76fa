/*
 * Scores every alignment with one fixed value, 0 unless one is given, and builds its abbreviation,
 * name and description from that value.
 */
package galderex.fingerprints;

import galderex.Alignment;
import galderex.fingerprints.hairpin.Parameter;

/**
 * A parameter whose score is always a constant value.
 */
public class Constant extends Parameter{

    private double value = 0.0;

    public Constant(Alignment aln) {
        super(aln);
        this.abbrev = "c(0)";
        this.name = "constant: 0";
        this.description = "constant: 0";
    }

    public Constant(Alignment aln, double val) {
        super(aln);
        this.value = val;
        // The value is concatenated as a double, so 2 gives c(2.0).
        this.abbrev = "c("+val+")";
        this.name = "constant: " + val;
        this.description = "constant: " + val;
    }

    @Override
    public double getScore() {
        return this.value;
    }

}
