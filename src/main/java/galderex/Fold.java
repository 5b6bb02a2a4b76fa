package galderex;

/**
 *
 * This class represents a fold data object
 * 
 */
public class Fold {
	private double mfe = 0;
	private String fold = "";
	private String sequence = "";

	/**
	 * Creates a new fold object without fold and energy
	 * 
	 * @param seq
	 */
	public Fold(String seq) {
		// fold stays "" and mfe stays 0.
		sequence = seq;
	}

	/**
	 * Creates a fold object with only fold and energy.
	 * 
	 * @param fold
	 */
	public Fold(String fold, double mfe) {
		// sequence stays "", so getSequence returns "".
		this.mfe = mfe;
		this.fold = fold;
	}

	/**
	 * Creates a fold object
	 * 
	 * @param fold
	 */
	public Fold(String seq, String fold, double mfe) {
		this.sequence = seq;
		this.mfe = mfe;
		this.fold = fold;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Fold other = (Fold) obj;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, which keeps
		// equals consistent with hashCode.
		if (Double.doubleToLongBits(this.mfe) != Double
				.doubleToLongBits(other.mfe)) {
			return false;
		}
		if ((this.fold == null) ? (other.fold != null) : !this.fold
				.equals(other.fold)) {
			return false;
		}
		if ((this.sequence == null) ? (other.sequence != null)
				: !this.sequence.equals(other.sequence)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The long bits are folded into an int in the same way as Double.hashCode, so equal
		// objects hash alike.
		hash = 17
				* hash
				+ (int) (Double.doubleToLongBits(this.mfe) ^ (Double
						.doubleToLongBits(this.mfe) >>> 32));
		hash = 17 * hash + (this.fold != null ? this.fold.hashCode() : 0);
		hash = 17 * hash
				+ (this.sequence != null ? this.sequence.hashCode() : 0);
		return hash;
	}

	/**
	 * Get the value of fold
	 * 
	 * @return the value of fold
	 */
	public String getFold() {
		return fold;
	}

	/**
	 * Get the mfe of fold
	 * 
	 * @return the mfe of fold
	 */
	public double getMfe() {
		return mfe;
	}

	/**
	 * Returns the sequence of this fold object, if is was entered.
	 * 
	 * @return the sequence if available. Else it will return an empty string
	 */
	public String getSequence() {
		return sequence;
	}
}
