/*
 * Wraps a mutable char array as a sequence that can be filtered, upper-cased, sliced, reversed,
 * and grown or trimmed at either end. Growing and trimming build a new array and swap it in, while
 * replace, set and toUpperCase edit in place. Equality and hashing follow the array contents.
 */
package galderex;

import java.util.ArrayList;
import java.util.Arrays;

public class Sequence implements Comparable<Sequence> {
	/**
	 * Null until set; length(), append, prepend and chop treat null as empty.
	 */
	protected char [] sequence = null;

	public Sequence() {
	}

	public Sequence(Sequence s) {
		// Shares the array, so in-place edits show through both objects; clone() copies.
		sequence = s.sequence;

	}

	public Sequence(char[] in) {
		sequence = in;
	}

	public Sequence(StringBuilder in) {
		this(in.toString());
	}

	public Sequence(String in) {
		sequence = in.toCharArray();
	}

	// annoying code bits to let it work with StringBuilder or a String
	// or a char[], really its just a char[]
	//
	public boolean contains(String test) {
		String ts = this.toString();
		return ts.contains(test);
	}

	public ArrayList<Character> getCharArrayList() throws Exception {
		ArrayList<Character> ret = new ArrayList<Character>();
		for (char c : sequence) {
			ret.add(c);
		}

		return ret;
	}

	public int length() {
		if (sequence == null) {
			return 0;
		}
		return sequence.length;
	}

	public void replace(char c, char rep) {
		for (int i = 0; i < sequence.length; ++i) {
			if (sequence[i] == c) {
				sequence[i] = rep;
			}
		}
	}

	public void clean() {
		// Keeps '*' and ASCII letters in an input-sized buffer, then copies the kept count into an
		// exact-size array, e.g. "a-B*1" becomes "aB*".
		char[] seq = new char[sequence.length];
		int cont = 0;
		int ic = 0;

		for (int i = 0; i < sequence.length; ++i) {
			ic = (int) sequence[i];
			// fast characterwise filter to keep the alphabetic and '*'
			if (
					ic == 42 ||
					(ic > 64 && ic < 91) ||
					(ic > 96 && ic < 123)
				)
			{
				seq[cont++] = sequence[i];
			}
		}

		sequence = new char[cont];
		System.arraycopy(seq, 0, sequence, 0, cont);

	}

	public void toUpperCase() {
		int ic = 0;
		for (int i = 0; i < sequence.length; ++i) {
			ic = (int) sequence[i];

			if (ic > 96 && ic < 123) {
				// Lower-case ASCII letters sit 32 above upper-case, e.g. 'a' (97) becomes 'A'
				// (65).
				sequence[i] = (char) (ic - 32);
			}
		}
	}

	public Sequence get(int start, int len) {
		// Always len long; past the end, unfilled slots stay zero, e.g. "ABCD" with start 2 and
		// len 4 gives C, D and two zero chars.
		char [] ret = new char[len];

		int p = 0;
		for (int i = start; i < this.sequence.length && i < start + len; ++i) {
			ret[p++] = this.sequence[i];
		}

		return new Sequence(ret);
	}

	public char get(int at) {
		if (at < 0 || at >= sequence.length) {
			return '0';
		}
		return sequence[at];
	}

	public boolean set(char c, int at) {
		if (at < 0 || at >= sequence.length) {
			return false;
		}
		else {
			sequence[at] = c;
		}
		return true;
	}

	public Sequence reverse() throws Exception {

		Sequence s = new Sequence();
		s.sequence = new char[sequence.length];

		// Fills from the last slot backwards, so "ABC" yields "CBA".
		int i = s.length() - 1;
		for (char c : sequence) {
			s.sequence[i--] = c;
		}
		return s;
	}

	public void prepend(char[] seq) throws Exception {
		char[] ns = new char[length() + seq.length];
		if (sequence != null) {
			System.arraycopy(sequence, 0, ns, seq.length, sequence.length);
		}
		System.arraycopy(seq, 0, ns, 0, seq.length);

		sequence = ns;
	}

	public void append(char[] seq) throws Exception {
		char[] ns = new char[length() + seq.length];
		if (sequence != null) {
			System.arraycopy(sequence, 0, ns, 0, sequence.length);
		}
		// length() still gives the old size because sequence is swapped only afterwards, so the
		// new characters follow the old ones.
		System.arraycopy(seq, 0, ns, length(), seq.length);

		sequence = ns;
	}

	public void append(char elem) throws Exception {
		char [] ns = new char[length() + 1];
		if (sequence != null) {
			System.arraycopy(sequence, 0, ns, 0, sequence.length);
		}
		ns[ns.length - 1] = elem;

		sequence = ns;
	}

	public void chop(int i) throws Exception {
		// Dropping at least the whole length leaves sequence null; otherwise the last i characters
		// go, e.g. "ABCDE" with i 2 gives "ABC".
		if (length() <= i) {
			sequence = null;
			return;
		}
		char [] ns = new char[length() - i];
		System.arraycopy(sequence, 0, ns, 0, length() - i);

		sequence = ns;
	}

	@Override
	public int compareTo(Sequence o) {
		return this.toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Sequence other = (Sequence) obj;
		// other is typed Sequence, so this calls equals(Sequence), a content comparison, rather
		// than recursing.
		return this.equals(other);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 79 * hash + Arrays.hashCode(this.sequence);
		return hash;
	}

	@Override
	public Sequence clone() {
		Sequence ret = new Sequence();
		ret.sequence = new char[this.sequence.length];
		System.arraycopy(sequence, 0, ret.sequence, 0, sequence.length);

		return ret;
	}

	@Override
	public String toString() {
		return new String(sequence);
	}

	public StringBuilder getStringBuilder() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(sequence);
		return sb;
	}

	public boolean equals(Sequence right) {
		if (right == null) {
			return false;
		}
		if (!Arrays.equals(sequence, right.sequence)) {
			return false;
		}
		return true;
	}

	public char[] toCharArray() throws Exception {
		// Returns the internal array, so writes to it change this sequence.
		return this.sequence;
	}
}
