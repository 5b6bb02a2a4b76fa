package galderex;

import galderex.fingerprints.HairpinFingerprint;
import galderex.fingerprints.hairpin.LocateLoop;

public class Alignment {
	String longSeq = "";
	String flank5p = "";
	String flank3p = "";
	String hairpin = "";
	String mature3 = "";
	String mature5 = "";
	String longSeqFold = "";
	String hairpinFold = "";
	String mature3Fold = "";
	String mature5Fold = "";
	String UP5p = "";
	String UP3p = "";

	int hairpinStart = -1;
	int hairpinStop = -1;
	int mature3Start = -1;
	int mature3End = -1;
	int mature5Start = -1;
	int mature5End = -1;
	
	int startCTerminalArm = -1;
	int endNTerminalArm = -1;

	private double stemAlnLen = -1;
	private boolean containsNoLoop = false;
	
	/**
	 * Copies the sequences, folds and alignment indices into a new Alignment.
	 * @return
	 */
	@Override
	public Alignment clone() {
		Alignment aln = new Alignment();
		aln.longSeq = this.longSeq;
		aln.hairpin = this.hairpin;
		aln.mature3 = this.mature3;
		aln.mature5 = this.mature5;
		aln.longSeqFold = this.longSeqFold;
		aln.hairpinFold = this.hairpinFold;
		aln.mature3Fold = this.mature3Fold;
		aln.mature5Fold = this.mature5Fold;
		
		aln.hairpinStart = this.hairpinStart;
		aln.hairpinStop  = this.hairpinStop;
		aln.mature3Start = this.mature3Start;
		aln.mature3End   = this.mature3End;
		aln.mature5Start = this.mature5Start;
		aln.mature5End   = this.mature5End;
		return aln;
	}
	
	/**
	 * Sets the indices of the hairpin and mature sequences
	 */
	public boolean align() {
		// With no long sequence, positions are taken relative to the hairpin instead.
		if (longSeq.isEmpty()) return alignToHairpin();
		else {
			// indexOf gives -1 when absent, so a missing hairpin yields start -1 and stop
			// length-1.
			hairpinStart = longSeq.indexOf(hairpin);
			hairpinStop  = hairpinStart + hairpin.length();
			mature3Start = longSeq.indexOf(mature3);
			mature3End   = mature3Start + mature3.length();
			mature5Start = longSeq.indexOf(mature5);
			mature5End   = mature5Start + mature5.length();
		}
		return true;
	}
	
	public boolean alignToHairpin() {
		if (hairpin.isEmpty()) {
			hairpinStart = -1;
			hairpinStop  = -1;
			mature3Start = -1;
			mature3End   = -1;
			mature5Start = -1;
			mature5End   = -1;
			return false;
		}
		
		// Hairpin positions stay -1 here; the hairpin is its own reference frame.
		hairpinStart = -1;
		hairpinStop  = -1;
		
		if (!mature3.isEmpty()) {
			mature3Start = hairpin.indexOf(mature3);
			mature3End   = mature3Start + mature3.length();
		}
		
		if (!mature5.isEmpty()) {
			mature5Start = hairpin.indexOf(mature5);
			mature5End   = mature5Start + mature5.length();
		}
		return true;
	}
	
	public int getMature3StartInHairpin() {
		// -1 means unset, but indexOf also returns -1 for a missing match, so such getters realign
		// on every call.
		if (this.mature3Start == -1) this.align();
		return this.mature3Start;
	}
	
	public int getHairpinStart() {
		if (this.hairpinStart == -1) this.align();
		return this.hairpinStart;
	}
	
	public int getHairpinStop() {
		if (this.hairpinStop == -1) this.align();
		return this.hairpinStop;
	}
	
	public int getMature3Start() {
		if (this.mature3Start == -1) this.align();
		return this.mature3Start;
	}
	
	public int getMature5StartInHairpin() {
		if (this.mature5Start == -1) this.align();
		return this.mature5Start;
	}
	
	public int getMature5Start() {
		if (this.mature5Start == -1) this.align();
		return this.mature5Start;
	}
	
	public int getMature5End() {
		if (this.mature5End == -1) this.align();
		return this.mature5End;
	}
	
	public String getHairpin() {
		return this.hairpin;
	}
	
	public void setHairpin(String hairpin) {
		this.hairpin = hairpin;
	}
	
	public String getLongSeq() {
		return this.longSeq;
	}
	
	public void setLongSeq(String longSeq) {
		this.longSeq = longSeq;
	}
	
	public String getMature3() {
		return this.mature3;
	}
	
	public void setMature3(String input) {
		// "na" leaves the previous mature sequence in place.
		if (input.equals("na")) return;
		this.mature3 = input;
	}
	
	public String getMature5() {
		return this.mature5;
	}
	
	public void setMature5(String input) {
		if (input.equals("na")) return;
		this.mature5 = input;
	}

	public String getHairpinFold() {
		return this.hairpinFold;
	}
	
	public void setHairpinFold(String hairpinFold) {
		this.hairpinFold = hairpinFold;
	}
	
	public String getLongSeqFold() {
		return this.longSeqFold;
	}
	
	public void setLongSeqFold(String foldInput) {
		this.longSeqFold = foldInput;
	}
	
	public String getMature3Fold() {
		return this.mature3Fold;
	}
	
	public void setMature3Fold(String mature3Fold) {
		this.mature3Fold = mature3Fold;
	}
	
	public String getMature5Fold() {
		return this.mature5Fold;
	}
	
	public void setMature5Fold(String mature5Fold) {
		this.mature5Fold = mature5Fold;
	}
	
	public String[] getAlignment() {
		String[] ret = new String[6];
		
		ret[0] = "500N long seq: " + this.longSeq;
		ret[1] = "500N fold    : " + this.longSeqFold;
		
		String spaces = this.getSpaces(this.hairpinStart);
		ret[2] = "Hairpin      : " + spaces + this.hairpin;
		ret[3] = "Hairpin fold : " + spaces + hairpinFold;
		
		spaces = this.getSpaces(this.getMature5Start());
		// When the 3p mature begins before the 5p one ends, the count is negative and no spaces
		// are added.
		String spaces1 = this.getSpaces(this.getMature3Start() - this.getMature5End());
		ret[4] = "Mature seqs  : " + spaces + mature5 + spaces1 + mature3;
		ret[5] = "Mature folds : " + spaces + mature5Fold + spaces1 +mature3Fold;
		
		return ret;
	}
	
	/**
	 * Produces a nicely formatted, fixed character-size aligned miRNA alignment.
	 * @param from where to start the alignment
	 * @param to where to end the alignment
	 * @return
	 */
	public String[] getAlignment(int from, int to) {
		// Guarantees at least one character; the substring runs from from to to, so ranges must
		// fit inside every row.
		if (to <= from) to = from + 1;
		
		String[] ret = this.getAlignment();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ret[i].substring(from, to);
		}
		return ret;
	}
	
	private String getSpaces(int num) {
		StringBuilder sb =  new StringBuilder();
		for (int i = 0; i < num; i++) sb.append(" ");
		return sb.toString();
	}
	
	/**
	 * Returns the position of the base matching to the currently queried base
	 * @return
	 */
	public int getMatchingParanthesisPos(String which, int pos) {
		String fold = "";
		
		if (which.toLowerCase().equals("full"))    fold = this.longSeqFold;
		if (which.toLowerCase().equals("hairpin")) fold = this.hairpinFold;
		if (which.toLowerCase().equals("mat3"))    fold = this.mature3Fold;
		if (which.toLowerCase().equals("mat5"))    fold = this.mature5Fold;
		
		// Unknown names leave fold empty, and charAt then throws.
		switch (fold.charAt(pos)) {
			case '(':
				return getMatchingClosingParenthesisPos(fold, pos);
			case ')':
				return getMatchingOpeningParenthesisPos(fold, pos);
			default:
				return -1;
		}
	}
	
	private int getMatchingOpeningParenthesisPos(String fold, int pos) {
		// Starts at 1 for the bracket at pos; the first position where the count reaches 0 is its
		// partner, -1 if unbalanced.
		int paranStatus = 1;
		for (int p = pos - 1; p >= 0; p--) {
			switch (fold.charAt(p)) {
				case '(': paranStatus--; break;
				case ')': paranStatus++; break;
				default: break;
			}
			if (paranStatus == 0)
				return p;
		}
		return -1;
	}
	
	private int getMatchingClosingParenthesisPos(String fold, int pos) {
		int paranStatus = 1;
		for (int p = pos + 1; p < fold.length(); p++) {
			switch (fold.charAt(p)) {
				case '(': paranStatus++; break;
				case ')': paranStatus--; break;
				default: break;
			}
			if (paranStatus == 0)
				return p;
		}
		return -1;
	}
	
	public String getNTerminalArm() {
		LocateLoop ll = new LocateLoop(this);
		ll.locateCentral();
		// The N-terminal arm ends one before the loop start; substring excludes that end index.
		this.endNTerminalArm  = ll.getStart() - 1;
		this.startCTerminalArm= ll.getEnd() + 1;
		if (ll.isBogus() || this.endNTerminalArm < 0 || this.startCTerminalArm < 0)
			return null;
		return this.hairpin.substring(0, this.endNTerminalArm);
	}
	
	public int getNTerminalArmEnd() {
		if (this.endNTerminalArm == -1)
			this.getNTerminalArm();
		return this.endNTerminalArm;
	}
	
	public String getCTerminalArm() {
		LocateLoop ll = new LocateLoop(this);
		ll.locateCentral();
		this.endNTerminalArm  = ll.getStart() - 1;
		this.startCTerminalArm= ll.getEnd() + 1;

		if (ll.isBogus())
			return "NNNNNNNNNNN";
		
		return this.hairpin.substring(this.startCTerminalArm);
	}
	
	public int getCTerminalArmStart() {
		if (this.startCTerminalArm <= -1)
			this.getCTerminalArm();
		return this.startCTerminalArm;
	}
	
	/**
	 * Aligns the two arms of the stem. Returns six rows: 5p sequence, 5p fold,
	 * reversed 3p fold, reversed 3p sequence, and two rows of pairing marks
	 * ('|' pair, ':' G-U pair, '.' unpaired, '-' gap). Returns null if the
	 * hairpin has no loop.
	 */
	public String[] getStemAlignment() {
		HairpinFingerprint hf = new HairpinFingerprint(this);
		hf.calcLoopSize();
		if (hf.containsNoLoop()) {
			containsNoLoop = true;
			return null;
		}
		
		// Split into left and right side
		String fold5 = this.hairpinFold.substring(0, hf.getEndOfLoop()); // Go from 0 to end of loop
		// The 5p side runs up to the loop end and the 3p side from just after loop start, reversed
		// so both run from the base toward the loop.
		String fold3 = SequenceTools.reverse(this.hairpinFold.substring(hf.getStartOfLoop() + 1)); // Get from start of loop to end, then reverse

		String seq5 = this.hairpin.substring(0, hf.getEndOfLoop()); // Go from 0 to end of loop
		String seq3 = SequenceTools.reverse(this.hairpin.substring(hf.getStartOfLoop() + 1)); // Get from start of loop to end, then reverse
		
		StringBuffer aln[] = new StringBuffer[6];
		for (int i = 0; i < 6; i++) aln[i] = new StringBuffer();
		int f5p = 0, f3p = 0, s5i = 0, s3i = 0;
		
		// Stops at the shorter arm; leftover bases of the longer arm are not emitted.
		while (f5p < fold5.length() && f3p < fold3.length()) { // Parse both folds
			if (fold5.charAt(f5p) == '.') { // if there is a bulge in the 5p arm
				if (fold3.charAt(f3p) == '.') { // If there is a bulge in the 3p arm, consume both 
					aln[0].append(seq5.charAt(s5i++));
					aln[1].append(fold5.charAt(f5p++));
					aln[2].append(fold3.charAt(f3p++));
					aln[3].append(seq3.charAt(s3i++));
					aln[4].append(".");
					aln[5].append(".");
				} else { // Only 5p arm has a bulge
					aln[0].append(seq5.charAt(s5i++));
					aln[1].append(fold5.charAt(f5p++));
					aln[2].append("-");
					aln[3].append("-");
					aln[4].append(".");
					aln[5].append("-");
				}
				
			} else {
				if (fold3.charAt(f3p) == '.') { // If there is a bulge in the 3p arm
					aln[0].append("-");
					aln[1].append("-");
					aln[2].append(fold3.charAt(f3p++));
					aln[3].append(seq3.charAt(s3i++));
					aln[4].append("-");
					aln[5].append(".");
				} else { // No bulges in either arm
					// Check if GU pair, add either (|) or (:)
					if ( ( seq5.charAt(s5i) == 'G' && seq3.charAt(s3i) == 'U') || // G:U
					     ( seq5.charAt(s5i) == 'U' && seq3.charAt(s3i) == 'G')
					   ) { // u:G
						aln[4].append(":");
						aln[5].append(":");
					} else { // Not a GU pair, normal rules apply
						aln[4].append("|");
						aln[5].append("|");
					}
					
					aln[0].append(seq5.charAt(s5i++));
					aln[1].append(fold5.charAt(f5p++));
					aln[2].append(fold3.charAt(f3p++));
					aln[3].append(seq3.charAt(s3i++));
				}
			}
		}
		
		String ret[] = new String[6];
		for (int i = 0; i < 6; i++) {
			ret[i] = aln[i].toString();
		}
		
		// set stemAlnLen to the position after the last non-gap
		for (int i = aln[4].length()-1; i >= 0; i--) {
			if (aln[4].charAt(i) != '.') {
				stemAlnLen = i+1;
				break;
			}
		}
		
		// Leading gaps are not counted
		for(int i = 0; i < aln[4].length(); i++){
			if(aln[4].charAt(i) == '.')
				stemAlnLen--;
			else
				break;
		}
		return ret;
	}
	
	public double getStemAlignmentLength(){
		if(stemAlnLen == -1)
			this.getStemAlignment();
		return stemAlnLen;
	}
	
	
	/**
	 * Strips unpaired bases from both ends of the hairpin and its fold,
	 * keeping them in UP3p and UP5p.
	 */
	public void cleaveUnpairedEnds() {
		// Unpaired 3' end
		int i;
		for (i = this.hairpinFold.length() - 1; i >= 0; i--)
			if (this.hairpinFold.charAt(i) != '.')
				break;
		
		// Trims only when the trailing unpaired run is shorter than half the fold.
		if(i > this.hairpinFold.length()/2){
			this.UP3p = this.hairpin.substring(i+1);
			this.hairpinFold = this.hairpinFold.substring(0, i + 1); // Fold narrower
			this.hairpin = this.hairpin.substring(0, i + 1); // Hairpin narrower
		}
		
		for (i = 0; i < this.hairpinFold.length(); i++)
			if (this.hairpinFold.charAt(i) != '.') {break;}
				
		// Measured on the already shortened fold, so the 3p cut affects the 5p threshold.
		if(i < this.hairpinFold.length()/2){
			this.UP5p = this.hairpin.substring(0, i);
			this.hairpinFold = this.hairpinFold.substring(i);
			this.hairpin = this.hairpin.substring(i);
		}
	}
	
	public String getUP3p(){
		return this.UP3p;
	}
	
	public String getUP5p(){
		return this.UP5p;
	}
	
	public int getMature3End() {
		return this.mature3End;
	}
	
	public boolean containsNoLoop() {
		return containsNoLoop;
	}
}
