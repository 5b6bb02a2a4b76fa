package galderex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class SequenceShuffler {

	public static Sequence shuffleWindows(Sequence seq, int wndWidth) {
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		return SequenceShuffler.shuffleWindows(seq, wndWidth, random);
	}

	public static Sequence shuffleWindows(Sequence seq, int wndWidth, Random random) {
		try {
			Sequence ret = new Sequence();

			ArrayList<char[]> frags = new ArrayList<char[]>();

			// populate a list of length wndWidth overlapping fragments
			for (int i = 0; i < seq.length() - wndWidth + 1; ++i) {
				// Fragments overlap and start one apart; every full window is taken, e.g. length 10
				// and width 3 give starts 0..7.
				frags.add(seq.get(i, wndWidth).toCharArray());
			}

			// shuffle the fragments
			Collections.shuffle(frags, random);

			// append the first fragment
			ret.append(frags.remove(0));
			while (!frags.isEmpty()) {
				// the whole fragment is added
				ret.append(frags.remove(0));

				// break early if we get the total sequence length before the list is empty
				if (ret.length() >= seq.length()) {
					break;
				}

			}
			// trap for the off chance that the shuffled sequence length goes over
			if (ret.length() > seq.length()) {
				// Whole fragments can overshoot the source length, so the tail is trimmed to match
				// it exactly.
				ret.chop(ret.length() - seq.length());
			}

			return ret;
		}
		catch (Exception e) {
			System.err.println("SequenceShuffler.shuffleWindows threw an error.");
			System.err.println(e.getMessage());
			return null;
		}
	}

	// preserve frequency of overlapping elements
	public static Sequence shuffleWindowsPresFreq(Sequence seq, int wndWidth) {
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		return SequenceShuffler.shuffleWindowsPresFreq(seq, wndWidth, random);
	}

	public static Sequence shuffleWindowsPresFreq(Sequence seq, int wndWidth, Random random) {
		try {

			// build the shuffled strand addendum by addendum
			// (select a random addendum and append it to the strand that starts with an overlapping sequence)
			Sequence ret = new Sequence();

			// pull out the elements from the original strand
			ArrayList<char []> frags = new ArrayList<char[]>();
			// Every window is taken, e.g. length 10 and width 3 give 8 fragments starting at
			// 0..7.
			for (int i = 0; i < seq.length() - wndWidth + 1; ++i) {
				frags.add(seq.get(i, wndWidth).toCharArray());
			}

			// shuffle the elements vector
			Collections.shuffle(frags, random);

			// the first fragment becomes the initial strand
			ret.append(frags.remove(0));

			ArrayList<char[]> poss = null;
			char[] ne = null;
			char[] app = null;
			Sequence overlap = null;
			do {
				// if the vector empties break
				if (frags.isEmpty()) {
					break;
				}

				// pull candidate elements from the vector

				overlap = ret.get(ret.length() - (wndWidth - 1), wndWidth - 1);

				poss = getPossOverlappingElementsEnd(frags, overlap);

				if (poss == null || poss.isEmpty()) {
					// first try going back to front
					overlap = ret.get(0, wndWidth - 1);
					poss = getPossOverlappingElementsFront(frags, overlap);

					if (poss == null || poss.isEmpty()) {
						// if there are no more possible overlaps to work with
						// concatenate the first element of the left over possibilities to the end
						char[] add = frags.remove(0);

						for (int i = 0; i < wndWidth - 1; ++i) {
							// With no overlapping window left, the first wndWidth - 1 characters
							// of a leftover window are appended, and its last character is
							// dropped.
							ret.append(add[i]);
						}

						continue;
					}
					else {
						// shuffle the list and select one
						Collections.shuffle(poss, random);
						ne = poss.get(0);

						// remove the selected element from the array list
						frags.remove(ne);

						// pull the element's prepend
						app = new char[1];
						app[0] = ne[0];
						ret.prepend(app);
					}

				}
				else {
					// shuffle the list and select one
					Collections.shuffle(poss, random);
					ne = poss.get(0);

					// remove the selected element from the array list
					frags.remove(ne);

					app = new char[1];
					app[0] = ne[ne.length - 1];
					ret.append(app);
				}
			}
			// break early if we already have a long enough sequence
			while (ret.length() < seq.length());

			return ret;
		}
		catch (Exception e) {
			// Errors are printed and null is returned, so callers must check for null.
			System.err.println("SequenceShuffler.shuffleWindowsPresFreq threw an error.");
			System.err.println(e.getMessage());
			return null;
		}
	}

	private static ArrayList<char[]> getPossOverlappingElementsEnd(ArrayList<char[]> frags, Sequence overlap) {
		ArrayList<char[]> ret = new ArrayList<char[]>();
		for (char[] elem : frags) {
			if (new String(elem).startsWith(overlap.toString())) {
				ret.add(elem);
			}
		}
		return ret;
	}

	private static ArrayList<char[]> getPossOverlappingElementsFront(ArrayList<char[]> frags, Sequence overlap) {
		ArrayList<char[]> ret = new ArrayList<char[]>();
		for (char[] elem : frags) {
			if (new String(elem).endsWith(overlap.toString())) {
				ret.add(elem);
			}
		}
		return ret;
	}
}
