/*
 * Static helpers for nucleotide strings: filtering to valid letters, swapping T and U, reversing,
 * counting one letter and counting distinct substrings of a set length. Case is kept everywhere
 * except capitalize.
 */
package galderex;

import java.util.HashMap;

public class SequenceTools {

	public static String cleanNuclString(String nucleotides) {
		return nucleotides.replaceAll("[^ACGTUNacgtun]", "");
	}

	public static String toRNA(String nucleotides) {

		String ret = nucleotides.replaceAll("[T]", "U");
		ret = ret.replaceAll("[t]", "u");

		return ret;
	
	}

	public static String toDNA(String nucleotides) {

		String ret = nucleotides.replaceAll("[u]", "t");
		ret = ret.replaceAll("[U]", "T");

		return ret;
	}

	public static String capitalize(String nucleotides) {
		return nucleotides.toUpperCase();
	}

	public static String reverse(String nucleotides) {
		StringBuilder sb = new StringBuilder(nucleotides);
		return sb.reverse().toString();
	}

	public static int countNucleotide(String nucleotides, char nucleotideToCount) {
		int ct = 0;
		for (char nt : nucleotides.toCharArray()) {
			if (nt == nucleotideToCount) {
				ct++;
			}
		}
		return ct;
	}

	public static int countDistinctNMers(String nucleotides, int nmerLen) {

		HashMap<String, Integer> nmerCt = new HashMap<String, Integer>();

		Integer ct = null;
		// Slides a window of nmerLen one step at a time; e.g. "AAAT" with 2 gives AA, AA, AT, so 2
		// distinct. A length above the string's gives 0.
		for (int nm = 0; nm < nucleotides.length() - nmerLen + 1; ++nm) {

			String key = nucleotides.substring(nm, nm + nmerLen);
			ct = nmerCt.get(key);
			if (ct == null) {
				ct = 0;
			}
			ct++;

			nmerCt.put(key, ct);
		}

		return nmerCt.size();
	}
}
