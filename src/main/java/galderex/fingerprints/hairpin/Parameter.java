package galderex.fingerprints.hairpin;

import bin.Trace;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import galderex.Alignment;
import galderex.FileHandler;
import galderex.automation.RNAFoldAuto;
import galderex.automation.UNAFoldMeltAuto;

public abstract class Parameter {

    protected String abbrev = "";
    protected String name = "";
    protected String description = "";
    protected Alignment alignment = null;
    protected FileHandler reference = null;
    protected int referenceIndex = -1;
    private DecimalFormat numForm = null;
    private boolean isColBased = false;
    protected Trace trace = new Trace();

    public Parameter(Alignment aln) {
        this.abbrev = "bc";
        this.name = "BaseClass";
        this.description = "This class needs to be overriden for calculations.";
        this.alignment = aln;
        // Every parameter starts with the default formatter below.
        setNumFormat(null);
    }

   public final void setNumFormat(DecimalFormat decForm) {
       if(decForm == null) {
           DecimalFormatSymbols symbols = new DecimalFormatSymbols();
           // Comma decimal separator, no grouping, at most 4 decimals with half-even rounding:
           // 1234.56785 becomes "1234,5678".
           symbols.setDecimalSeparator(',');
           symbols.setGroupingSeparator(' ');
           this.numForm = new DecimalFormat();
           this.numForm.setDecimalFormatSymbols(symbols);
           this.numForm.setMaximumFractionDigits(4);
           this.numForm.setRoundingMode(RoundingMode.HALF_EVEN);
           this.numForm.setGroupingUsed(false);
       }
       else this.numForm = decForm;
   }

   public DecimalFormat getDF() {return this.numForm;}

    /**
     * Replaces the stored alignment, so later getScore() calls use it too.
     */
    public double getScore(Alignment aln) {
        setAlignment(aln);
        return getScore();
    }

    public abstract double getScore();

    /**
     * Subclasses needing fold results override these; by default the tool object is ignored.
     */
    public double getScore(RNAFoldAuto rfa) {
        return getScore();
    }

    public double getScore(UNAFoldMeltAuto ufm) {
        return getScore();
    }

    public String getAbbrev() {
        return this.abbrev;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setAlignment(Alignment align) {
        this.alignment = align;
    }

    /**
     * Determines whether the left score is better than the right score.
     * This function allows us to compare scores where "better" can mean
     * either "greater than" or "lesser than".
     * @param l the score to place on the left side of the test.
     * @param r the score to place on the right side of the test.
     * @return true if l is lower than r.
     */
    public boolean scoreIsBetter(double l, double r) {
        // Lower is better by default; a subclass where higher is better overrides this, and equal
        // scores are never better.
        if(l < r) {
            return true;
        }
        return false;
    }

    public void setFileHandler(FileHandler fe) {
        this.reference = fe;
    }

    public void setReferenceIndex(int i) {
        this.referenceIndex = i;
    }

    /**
     * Only a stored flag; nothing in the library reads it.
     */
    public boolean isIsColBased() {
        return isColBased;
    }

    public void setIsColBased(boolean isColBased) {
        this.isColBased = isColBased;
    }

    public void setTrace(Trace trace) {
        this.trace = trace;
    }
}
