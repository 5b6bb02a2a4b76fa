package galderex;

import java.util.Random;

/**
 * Static string helpers for the automation wrappers.
 */
public class StringEx {

	/**
	 * One unseeded generator is shared by all calls, so the results differ from one run to the
	 * next.
	 */
	private static final Random random = new Random();

	/**
	 * A random string of the given length drawn from the alphabet, e.g. to name a temporary file or
	 * a FASTA record.
	 */
	public static String getRandomSequence(int length, char[] alphabet) {
		// A length of zero or less gives the empty string. An empty alphabet makes nextInt throw
		// once the length is positive.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(alphabet[random.nextInt(alphabet.length)]);
		}
		return sb.toString();
	}

	/**
	 * The text between the first occurrence of start and the next occurrence of end after it. Where
	 * end does not follow, the rest of the line is returned; where start is missing, null.
	 */
	public static String extractSubstring(String line, String start, String end) {
		int from = line.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		// The search for end starts after start, so "a[b]c" with "[" and "]" gives "b".
		int to = line.indexOf(end, from);
		if (to < 0) {
			return line.substring(from);
		}
		return line.substring(from, to);
	}

	/**
	 * Folds runs of spaces and tabs to one space and trims both ends.
	 */
	public static String compactSpaces(String text) {
		// Only spaces and tabs fold. Newlines inside the text stay, and trim removes them only at
		// the ends.
		return text.replaceAll("[ \t]+", " ").trim();
	}

	/**
	 * Breaks the text into lines of the given width.
	 */
	public static String insertReturns(String text, int width) {
		StringBuilder sb = new StringBuilder();
		// Width must be positive for the loop to advance. The last line may be shorter: 10
		// characters at width 4 give 4, 4 and 2.
		for (int i = 0; i < text.length(); i += width) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(text, i, Math.min(text.length(), i + width));
		}
		return sb.toString();
	}
}
