package galderex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;

/**
 * Static helpers for converting, slicing and joining arrays and collections. Most methods return
 * null for null or empty input, except toArrayList, which returns an empty list, and implode,
 * which returns "".
 */
public class Array {

	/**
	 * String array to string arraylist
	 * @param sArr string array input
	 * @param deepCopy deep copy
	 * @return the arraylist
	 */

	public static ArrayList<String> toArrayList(String[] sArr, boolean deepCopy) {
		ArrayList<String> res = new ArrayList<String>();
		if (sArr == null || sArr.length <= 0) {
			return res;
		}
		for (int i = 0; i < sArr.length; i++) {
			// Each element is copied with new String, so a null element throws
			// NullPointerException. The deepCopy flag is never read, so this overload always
			// copies.
			res.add(new String(sArr[i]));
		}
		return res;

	}

	/**
	 * Converts a 1d array into an arraylist without deep copy
	 * @param sArr
	 * @return the arraylist
	 */
	public static ArrayList<String> toArrayList(String[] sArr) {
		ArrayList<String> res = new ArrayList<String>();
		if (sArr == null || sArr.length <= 0) {
			return res;
		}
		// The list holds the same String references as sArr, but later adds or removes on it do
		// not touch the array.
		res.addAll(Arrays.asList(sArr));
		return res;
	}

	/**
	 * transposes a 2d double array.
	 * @param darr input darr
	 * @return the array[colum][row]
	 */
	public static double[][] transform(double[][] darr) {
		// The output width comes from row 0 only. A later row longer than row 0 overflows narr,
		// and a shorter row leaves zeros in its cells.
		if (darr == null || darr.length <= 0 || darr[0] == null || darr[0].length <= 0) {
			return null;
		}
		double[][] narr = new double[darr[0].length][darr.length];
		for (int y = 0; y < darr.length; y++) {
			for (int x = 0; x < darr[y].length; x++) {
				narr[x][y] = darr[y][x];
			}
		}
		return narr;
	}

	/**
	 * Converts a string array and parses double values, invalid values will be handled as 0
	 * @param sArr input string array
	 * @return the double array
	 */
	public static double[] toDoubleArray(String[] sArr) {
		if (sArr == null || sArr.length <= 0) {
			return null;
		}
		double[] dArr = new double[sArr.length];
		int ct = 0;
		for (String s : sArr) {
			try {
				// ct is advanced before parsing, so on failure the slot just attempted is ct - 1.
				// Null, empty or non-numeric entries all become 0.
				dArr[ct++] = Double.parseDouble(s);
			} catch (Exception e) {
				dArr[ct - 1] = 0;
			}
		}
		return dArr;
	}

	public static double[] toDoubleArray(Collection<Double> sArr) {
		if (sArr == null || sArr.size() <= 0) {
			return null;
		}
		double[] dArr = new double[sArr.size()];
		int ct = 0;
		// Unboxing a null element throws NullPointerException.
		for (double s : sArr) {
			dArr[ct++] = s;
		}
		return dArr;
	}
	
	public static int[] toIntArray(Collection<Integer> ciArr) {
		if (ciArr == null || ciArr.size() <= 0) {
			return null;
		}
		int[] iArr = new int[ciArr.size()];
		int ct = 0;
		for (int s : ciArr) {
			iArr[ct++] = s;
		}
		return iArr;
	}


	/**
	 * turns a 2d string array into a 2d double array, invalid values will be handled as 0
	 * Same as toDoubleArray(String[]) but for arrays of arrays
	 * @param sArr input array
	 * @return das 2d double arrray
	 */
	public static double[][] toDoubleArray(String[][] sArr) {
		if (sArr == null || sArr.length <= 0) {
			return null;
		}
		double[][] dArr = new double[sArr.length][];
		for (int i = 0; i < sArr.length; i++) {
			// An empty or null inner row becomes a null entry, not an empty array.
			dArr[i] = toDoubleArray(sArr[i]);
		}
		return dArr;
	}

	public static String[] toStringArray(Collection<String> dtaVec) {
		if (dtaVec == null || dtaVec.isEmpty()) {
			return null;
		}
		String[] ret = new String[dtaVec.size()];
		int i = 0;
		for (String dta : dtaVec) {
			ret[i++] = dta;
		}
		return ret;
	}

	public static String[] toStringArray(Object[] objArr) {
		if (objArr == null || objArr.length <= 0) {
			return null;
		}
		String[] sArr = new String[objArr.length];
		int ct = 0;
		for (Object obj : objArr) {
			// The cast throws ClassCastException for any non-String element. Null elements pass
			// through as null.
			sArr[ct++] = (String) obj;
		}
		return sArr;
	}

	public static String[][] toStringArray(Object[][] objArr) {
		if (objArr == null || objArr.length <= 0) {
			return null;
		}
		String[][] sArr = new String[objArr.length][];
		for (int i = 0; i < objArr.length; i++) {
			sArr[i] = toStringArray(objArr[i]);
		}
		return sArr;
	}

	public static String[] toStringArray(double[] arr) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		String[] sArr = new String[arr.length];
		int ct = 0;
		for (double d : arr) {
			sArr[ct++] = Double.toString(d);
		}
		return sArr;
	}
	
	public static String[] toStringArray(int[] arr) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		String[] sArr = new String[arr.length];
		int ct = 0;
		for (int d : arr) {
			sArr[ct++] = Integer.toString(d);
		}
		return sArr;
	}

	public static ArrayList<String> toStringList(Collection<String> stringSet) {
		if (stringSet == null) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		for (String item : stringSet) {
			ret.add(item);
		}
		return ret;
	}

	/**
	 * Array push
	 * @param arr
	 * @param str
	 * @return array with str at the beginning
	 */
	public static String[] push(String[] arr, String str) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		String[] ret = new String[arr.length + 1];
		int i = 0;
		// For example, push({"b","c"}, "a") gives {"a","b","c"}. An empty arr gives null, not
		// {"a"}.
		ret[i++] = str;
		for (String s : arr) {
			ret[i++] = s;
		}
		return ret;
	}

	/**
	 * Same as push, but appends the new string at the end
	 * @param arr
	 * @param str
	 */
	public static String[] append(String[] arr, String str) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		String[] ret = new String[arr.length + 1];
		int i = 0;
		for (String s : arr) {
			ret[i++] = s;
		}
		// After the loop, i equals arr.length, which is the last slot of ret.
		ret[i] = str;
		return ret;
	}

	/**
	 * gets one column from a double array
	 * @param arr
	 * @param col
	 * @return colum as 1d array
	 */
	public static Object[] getColumn(Object[][] arr, int col) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		int len = arr.length;
		// The check compares col against the width of the first row.
		if (col >= arr[0].length || col < 0) {
			return null;
		}
		Object[] objArr = new Object[len];
		int i = 0;
		for (int x = 0; x < len; x++) {
			objArr[i++] = arr[x][col];
		}
		return objArr;
	}

	/**
	 * removes a column in a 2d Object array
	 * @param arr
	 * @param col
	 * @return the 2d array without the column
	 */
	public static Object[][] removeColumn(Object[][] arr, int col) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		int len = arr.length;
		Object[][] ret = new Object[len][];
		if (col >= arr[0].length || col < 0) {
			return null;
		}
		for (int x = 0; x < len; x++)
			ret[x] = remove(arr[x], col);
		return ret;
	}

	public static Object[] getRow(Object[][] arr, int row) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		if (row >= arr.length || row < 0) {
			return null;
		}
		Object[] objArr = arr[row];
		// The clone is shallow: the row array is new, but its elements are shared with arr.
		objArr = objArr.clone();
		return objArr;
	}

	public static Object[][] removeRow(Object[][] arr, int row) {
		if (arr == null || arr.length <= 0) {
			return null;
		}
		int len = arr.length;
		if (row >= len || row < 0) {
			return null;
		}
		Object[][] ret = new Object[len - 1][];
		// Rows before the index are copied in bulk, and rows after it shift down by one. The row
		// arrays themselves are shared, not copied.
		System.arraycopy(arr, 0, ret, 0, row);
		int i = row + 1;
		int o = row;
		while (i < len) {
			ret[o++] = arr[i++];
		}

		return ret;
	}

	/**
	 * Removes an element of an array at index row
	 * @param objArr
	 * @param row
	 * @return the new array without index row
	 */
	public static Object[] remove(Object[] objArr, int row) {
		// Arrays of length 0 or 1 give null, so removing the only element does not yield an empty
		// array.
		if (objArr == null || objArr.length <= 1) {
			return null;
		}
		int len = objArr.length;
		if (row >= len || row < 0) {
			return null;
		}
		Object[] ret = new Object[len - 1];
		System.arraycopy(objArr, 0, ret, 0, row);
		int i = row + 1;
		int o = row;
		while (i < len) {
			ret[o++] = objArr[i++];
		}

		return ret;
	}

	public static String implode(String[] arr, String glue) {
		if (arr == null || arr.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : arr) {
			if (s != null) {
				sb.append(s);
			}
			// Glue is appended after every element, null elements included, and the trailing glue
			// is cut afterwards. For example, {"a",null,"b"} with "," gives "a,,b".
			sb.append(glue);
		}
		int len = sb.length();
		// A null glue throws NullPointerException at the append above.
		sb = sb.delete(len - glue.length(), len);
		return sb.toString();
	}

	public static String implode(double[] arr, String glue) {
		String[] tmp = toStringArray(arr);
		// toStringArray returns null for empty input, and implode then returns "".
		return implode(tmp, glue);
	}

	public static String implode(Character[] arr, String glue) {
		String[] tmp = null;
		if (arr != null && arr.length > 0) {
			// Characters cannot be cast to String, convert each one
			tmp = new String[arr.length];
			for (int i = 0; i < arr.length; i++) {
				tmp[i] = arr[i] == null ? null : arr[i].toString();
			}
		}
		return implode(tmp, glue);
	}

	/**
	 * Gives back a random Object from an object array
	 * @param oArr
	 * @return A random element of the array
	 */
	public static Object getRandomElement(Object[] oArr) {
		Random rand = new Random();
		// A fresh, nanoTime-seeded Random is made on each call. A null or empty oArr throws.
		rand.setSeed(System.nanoTime());
		int pos = rand.nextInt(oArr.length);
		return oArr[pos];
	}

	public static HashSet<String> toHashSet(Collection<String> items) {
		HashSet<String> hs = new HashSet<String>();
		// Duplicates collapse and iteration order is lost. A null items throws.
		for (String item : items) {
			hs.add(item);
		}
		return hs;
	}

	public static String[] initStringArray(int length, String string) {
		if (length <= 0) {
			return null;
		}
		String[] ret = new String[length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = string;
		}
		return ret;
	}

	/**
	 * returns an array of size end-start starting with element start of arr
	 * @param arr
	 * @param start
	 * @param end
	 */
	public static String[] getPart(String[] arr, int start, int end) {
		if (arr == null) {
			return null;
		}
		// An out-of-range start falls back to 0, and an end below start or past the length falls
		// back to the full length. For example, getPart({"a","b","c"}, 5, 1) returns all three.
		if (start < 0 || start > arr.length) {
			start = 0;
		}
		if (end < start || end > arr.length) {
			end = arr.length;
		}
		String[] ret = new String[end - start];
		int i = 0;
		for (int n = start; n < end; n++) {
			// new String throws NullPointerException on a null element.
			ret[i] = new String(arr[n]);
			i++;
		}
		return ret;
	}

	/**
	 * Returns a part of a string array from index start to the end
	 * @param arr
	 * @param start
	 */
	public static String[] getPart(String[] arr, int start) {
		// A null arr throws here, before the null check in the three-argument overload.
		return getPart(arr, start, arr.length);
	}

	public static ArrayList<Character> toCharArray(String str) {
		ArrayList<Character> ret = new ArrayList<Character>();
		// A null str throws NullPointerException.
		for (char c : str.toCharArray()) {
			ret.add(c);
		}
		return ret;
	}

	public static Character[] toCharArr(ArrayList<Character> chars) {
		Character[] ret = new Character[chars.size()];
		for (int i = 0; i < chars.size(); i++) {
			ret[i] = chars.get(i);
		}
		return ret;
	}
}
