/*
 * Stand-ins for outside programs that no registry here serves: ViennaRNA's RNAfold, RNAshapes
 * (RNAShapes.exe) and UNAFold's hybrid-ss-min and ct-energy. They are not those programs: one
 * small free-energy fold (stacked pairs, hairpin, bulge, interior and multi-loops, no dangles), its
 * Boltzmann ensemble, and the output lines that the galderex wrappers read. Run through the
 * launcher scripts beside this file with the JDK's source launcher; the first argument names the
 * program.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class StandIns {

	public static void main(String[] args) throws Exception {
		Locale.setDefault(Locale.ROOT);
		String[] opts = Arrays.copyOfRange(args, 1, args.length);
		switch (args[0]) {
			case "RNAfold":
				rnaFold(opts);
				break;
			case "RNAshapes":
				rnaShapes(opts);
				break;
			case "hybrid-ss-min":
				hybridSsMin(opts);
				break;
			case "ct-energy":
				ctEnergy(opts);
				break;
			default:
				throw new IllegalArgumentException("unknown program " + args[0]);
		}
	}

	/**
	 * Reads ">id" and the sequence from standard input; with -p also the ensemble lines and the
	 * id_dp.ps / id_ss.ps files in the working folder.
	 */
	static void rnaFold(String[] opts) throws Exception {
		boolean partition = Arrays.asList(opts).contains("-p");
		for (String[] rec : readFasta(new InputStreamReader(System.in))) {
			String seq = rec[1];
			int[] pt = Folder.fold(seq);
			String db = Folder.dotBracket(pt);
			double e = Folder.energy(seq, pt, false);
			System.out.println(">" + rec[0]);
			System.out.println(seq);
			System.out.printf("%s (%6.2f)%n", db, e);
			// RNAfold writes id_ss.ps for every record even without -p, but this stub writes both
			// PostScript files only with -p.
			if (!partition) {
				continue;
			}
			Ensemble ens = new Ensemble(seq);
			double g = -Ensemble.RT * Math.log(ens.q5[seq.length()]);
			// Pair probabilities here are counted from 1,000 sampled structures, in steps of
			// 1/1000. RNAfold instead computes them exactly from the partition function.
			double[][] p = ens.probabilities();
			int[] centroid = new int[pt.length];
			Arrays.fill(centroid, -1);
			double d = 0, diversity = 0;
			for (int i = 0; i < pt.length; i++) {
				for (int j = i + 1; j < pt.length; j++) {
					if (p[i][j] > 0.5) {
						centroid[i] = j;
						centroid[j] = i;
					}
					d += p[i][j] > 0.5 ? 1 - p[i][j] : p[i][j];
					diversity += 2 * p[i][j] * (1 - p[i][j]);
				}
			}
			double[] mea = new double[1];
			int[] meaPt = Ensemble.mea(p, mea);
			System.out.printf("%s [%6.2f]%n", db, g);
			System.out.printf("%s {%6.2f d=%.2f}%n", Folder.dotBracket(centroid), Folder.energy(seq, centroid, false), d);
			System.out.printf("%s {%6.2f MEA=%.2f}%n", Folder.dotBracket(meaPt), Folder.energy(seq, meaPt, false), mea[0]);
			System.out.printf(" frequency of mfe structure in ensemble %g; ensemble diversity %-6.2f%n",
					Math.exp(-(e - g) / Ensemble.RT), diversity);
			// Only the header and the ubox lines are written. RNAfold's dot plot is a full
			// PostScript drawing that also marks the MFE pairs.
			try (PrintWriter dp = new PrintWriter(new FileWriter(rec[0] + "_dp.ps"))) {
				dp.println("%!PS-Adobe-3.0 EPSF-3.0");
				for (int i = 0; i < pt.length; i++) {
					for (int j = i + 1; j < pt.length; j++) {
						if (p[i][j] > 1e-5) {
							dp.printf("%d %d %.7f ubox%n", i + 1, j + 1, Math.sqrt(p[i][j]));
						}
					}
				}
			}
			// Holds only the sequence and structure as comments, not the structure drawing that
			// RNAfold produces.
			try (PrintWriter ss = new PrintWriter(new FileWriter(rec[0] + "_ss.ps"))) {
				ss.println("%!PS-Adobe-3.0 EPSF-3.0");
				ss.println("% " + seq);
				ss.println("% " + db);
			}
		}
	}

	/**
	 * "-e E [-s] -# N sequence": the sequence, the best structure at 37 °C found for each of the
	 * N lowest-energy shapes among the MFE structure, the open chain and the Boltzmann draws at 1,
	 * 2, 4 and 8 times RT, and an empty line;
	 * "-e E -f file": the name, the sequence and the MFE structure line for each record.
	 */
	static void rnaShapes(String[] opts) throws Exception {
		List<String> o = Arrays.asList(opts);
		int f = o.indexOf("-f");
		if (f < 0) {
			// The -e energy range and -s are never read, so unlike RNAshapes no shape is dropped
			// for its energy. Shapes come only from the MFE, the open chain and the draws, so a
			// shape RNAshapes reports can be missing here.
			String seq = opts[opts.length - 1];
			int[] open = new int[seq.length()];
			Arrays.fill(open, -1);
			List<int[]> found = new ArrayList<>(List.of(Folder.fold(seq), open));
			for (int t : new int[] {1, 2, 4, 8}) {
				found.addAll(new Ensemble(seq, t * Ensemble.RT).draws);
			}
			found.sort(Comparator.comparingDouble(pt -> Folder.energy(seq, pt, false)));
			Map<String, int[]> best = new LinkedHashMap<>();
			for (int[] pt : found) {
				best.putIfAbsent(Folder.shape(pt, 0, pt.length), pt);
			}
			System.out.println(seq);
			best.values().stream().limit(Integer.parseInt(opts[o.indexOf("-#") + 1]))
					.forEach(pt -> System.out.println(shapeLine(seq, pt)));
			System.out.println();
			return;
		}
		for (String[] rec : readFasta(new FileReader(opts[f + 1]))) {
			System.out.println(">" + rec[0]);
			System.out.println(rec[1]);
			System.out.println(shapeLine(rec[1], Folder.fold(rec[1])));
		}
	}

	static String shapeLine(String seq, int[] pt) {
		String shape = Folder.shape(pt, 0, pt.length);
		return String.format("%.2f  %s  %s", Folder.energy(seq, pt, false), Folder.dotBracket(pt),
				shape.isEmpty() ? "_" : shape);
	}

	/**
	 * Writes "file name.ct" in the working folder, one block per record, and prints each dG.
	 */
	static void hybridSsMin(String[] opts) throws Exception {
		File in = new File(opts[opts.length - 1]);
		try (PrintWriter ct = new PrintWriter(new FileWriter(in.getName() + ".ct"))) {
			for (String[] rec : readFasta(new FileReader(in))) {
				String seq = rec[1];
				int[] pt = Folder.fold(seq);
				double dG = Folder.energy(seq, pt, false);
				System.out.printf("%.1f%n", dG);
				ct.printf("%d\tdG = %.1f\t%s%n", seq.length(), dG, rec[0]);
				for (int i = 0; i < seq.length(); i++) {
					ct.printf("%d\t%c\t%d\t%d\t%d\t%d%n", i + 1, seq.charAt(i), i,
							i + 1 < seq.length() ? i + 2 : 0, pt[i] + 1, i + 1);
				}
			}
		}
	}

	/**
	 * "-s DH file.ct": the enthalpy of the first structure in the file.
	 */
	static void ctEnergy(String[] opts) throws Exception {
		// Only the presence of DH is checked. The enthalpy here sums stack terms alone, since
		// loops add nothing when enthalpy is set.
		boolean enthalpy = Arrays.asList(opts).contains("DH");
		try (BufferedReader br = new BufferedReader(new FileReader(opts[opts.length - 1]))) {
			int n = Integer.parseInt(br.readLine().split("\t")[0]);
			StringBuilder seq = new StringBuilder();
			int[] pt = new int[n];
			for (int i = 0; i < n; i++) {
				String[] col = br.readLine().split("\t");
				seq.append(col[1]);
				pt[i] = Integer.parseInt(col[4]) - 1;
			}
			System.out.printf("%.1f%n", Folder.energy(seq.toString(), pt, enthalpy));
		}
	}

	/**
	 * Records of a FASTA text as {name, sequence}; a sequence may span several lines after its
	 * ">" header.
	 */
	static List<String[]> readFasta(Reader r) throws Exception {
		List<String[]> recs = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(r)) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(">")) {
					recs.add(new String[] { line.substring(1).trim(), "" });
				} else if (!line.isEmpty()) {
					recs.get(recs.size() - 1)[1] += line;
				}
			}
		}
		return recs;
	}
}

/**
 * Minimum free energy fold over a small nearest-neighbour model, in units of 0.01 kcal/mol inside.
 * A pair table holds the partner of each position, or -1.
 */
class Folder {
	static final int INF = Integer.MAX_VALUE / 4;
	static final int MIN_HAIRPIN = 3, MAX_LOOP = 30;
	static final int MULTI_CLOSE = 340, MULTI_BRANCH = 40;

	/**
	 * Stack free energy (and enthalpy) per pair kind, G-C, A-U and G-U: a stack of two pairs costs
	 * the sum of their two terms.
	 */
	static int pairKind(char a, char b) {
		String p = "" + norm(a) + norm(b);
		switch (p) {
			case "GC": case "CG": return 0;
			case "AU": case "UA": return 1;
			case "GU": case "UG": return 2;
			default: return -1;
		}
	}

	static final int[] STACK_G = { -160, -60, -30 };
	static final int[] STACK_H = { -600, -400, -300 };

	static char norm(char c) {
		c = Character.toUpperCase(c);
		return c == 'T' ? 'U' : c;
	}

	static int log(int n) {
		return (int) Math.round(110 * Math.log(n));
	}

	/**
	 * The loop closed by (i, j) with the single inner pair (k, l): a stack, a bulge or an interior
	 * loop.
	 */
	static int twoLoop(String s, int i, int j, int k, int l, boolean enthalpy) {
		int n1 = k - i - 1, n2 = j - l - 1;
		int[] t = enthalpy ? STACK_H : STACK_G;
		if (n1 == 0 && n2 == 0) {
			return t[pairKind(s.charAt(i), s.charAt(j))] + t[pairKind(s.charAt(k), s.charAt(l))];
		}
		if (enthalpy) {
			return 0;
		}
		if (n1 == 0 || n2 == 0) {
			return 280 + log(n1 + n2);
		}
		return 100 + log(n1 + n2) + 50 * Math.abs(n1 - n2);
	}

	static int hairpin(int size, boolean enthalpy) {
		return enthalpy ? 0 : 350 + log(size);
	}

	static int[] fold(String s) {
		int n = s.length();
		int[][] v = new int[n + 1][n + 1], wm = new int[n + 1][n + 1];
		for (int[] row : v) Arrays.fill(row, INF);
		for (int[] row : wm) Arrays.fill(row, INF);
		for (int d = MIN_HAIRPIN + 1; d < n; d++) {
			for (int i = 0; i + d < n; i++) {
				int j = i + d;
				v[i][j] = closed(s, v, wm, i, j, null);
				int best = v[i][j] == INF ? INF : v[i][j] + MULTI_BRANCH;
				best = Math.min(best, Math.min(wm[i + 1][j], wm[i][j - 1]));
				for (int k = i + 1; k < j; k++) {
					best = Math.min(best, add(wm[i][k], wm[k + 1][j]));
				}
				wm[i][j] = best;
			}
		}
		int[] f = new int[n + 1];
		for (int j = 1; j <= n; j++) {
			f[j] = f[j - 1];
			for (int i = 0; i < j; i++) {
				f[j] = Math.min(f[j], add(f[i], v[i][j - 1]));
			}
		}
		int[] pt = new int[n];
		Arrays.fill(pt, -1);
		for (int j = n; j > 0;) {
			if (f[j] == f[j - 1]) {
				j--;
				continue;
			}
			for (int i = 0; i < j; i++) {
				if (f[j] == add(f[i], v[i][j - 1])) {
					traceV(s, v, wm, i, j - 1, pt);
					j = i;
					break;
				}
			}
		}
		return pt;
	}

	static int add(int a, int b) {
		return a >= INF || b >= INF ? INF : a + b;
	}

	/**
	 * Best energy with i and j paired; with a pair table given, the choice that gives it is traced.
	 */
	static int closed(String s, int[][] v, int[][] wm, int i, int j, int[] pt) {
		if (pairKind(s.charAt(i), s.charAt(j)) < 0 || j - i - 1 < MIN_HAIRPIN) {
			return INF;
		}
		int best = hairpin(j - i - 1, false);
		if (pt != null && best == v[i][j]) {
			return best;
		}
		for (int k = i + 1; k < j && k - i - 1 <= MAX_LOOP; k++) {
			for (int l = j - 1; l > k && (k - i - 1) + (j - l - 1) <= MAX_LOOP; l--) {
				if (v[k][l] >= INF) {
					continue;
				}
				int e = v[k][l] + twoLoop(s, i, j, k, l, false);
				if (pt != null && e == v[i][j]) {
					traceV(s, v, wm, k, l, pt);
					return e;
				}
				best = Math.min(best, e);
			}
		}
		for (int k = i + 1; k < j - 1; k++) {
			int e = add(MULTI_CLOSE + MULTI_BRANCH, add(wm[i + 1][k], wm[k + 1][j - 1]));
			if (pt != null && e == v[i][j]) {
				traceWM(s, v, wm, i + 1, k, pt);
				traceWM(s, v, wm, k + 1, j - 1, pt);
				return e;
			}
			best = Math.min(best, e);
		}
		return best;
	}

	static void traceV(String s, int[][] v, int[][] wm, int i, int j, int[] pt) {
		pt[i] = j;
		pt[j] = i;
		closed(s, v, wm, i, j, pt);
	}

	static void traceWM(String s, int[][] v, int[][] wm, int i, int j, int[] pt) {
		if (wm[i][j] == add(v[i][j], MULTI_BRANCH)) {
			traceV(s, v, wm, i, j, pt);
		} else if (wm[i][j] == wm[i + 1][j]) {
			traceWM(s, v, wm, i + 1, j, pt);
		} else if (wm[i][j] == wm[i][j - 1]) {
			traceWM(s, v, wm, i, j - 1, pt);
		} else {
			for (int k = i + 1; k < j; k++) {
				if (wm[i][j] == add(wm[i][k], wm[k + 1][j])) {
					traceWM(s, v, wm, i, k, pt);
					traceWM(s, v, wm, k + 1, j, pt);
					return;
				}
			}
		}
	}

	/**
	 * Free energy, or with enthalpy set the enthalpy, of a structure in kcal/mol: the sum of the
	 * loops closed by its pairs.
	 */
	static double energy(String s, int[] pt, boolean enthalpy) {
		int e = 0;
		for (int i = 0; i < pt.length; i++) {
			if (pt[i] <= i) {
				continue;
			}
			List<Integer> inner = new ArrayList<>();
			for (int p = i + 1; p < pt[i]; p++) {
				if (pt[p] > p) {
					inner.add(p);
					p = pt[p];
				}
			}
			if (inner.isEmpty()) {
				e += hairpin(pt[i] - i - 1, enthalpy);
			} else if (inner.size() == 1) {
				e += twoLoop(s, i, pt[i], inner.get(0), pt[inner.get(0)], enthalpy);
			} else if (!enthalpy) {
				e += MULTI_CLOSE + MULTI_BRANCH * (inner.size() + 1);
			}
		}
		return e / 100.0;
	}

	static String dotBracket(int[] pt) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pt.length; i++) {
			sb.append(pt[i] < 0 ? '.' : pt[i] > i ? '(' : ')');
		}
		return sb.toString();
	}

	/**
	 * Level-5 abstract shape of positions from..to-1: one bracket pair per helix, loops inside a
	 * helix left out.
	 */
	static String shape(int[] pt, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int p = from; p < to; p++) {
			if (pt[p] > p) {
				int i = p, j = pt[p];
				while (single(pt, i, j)) {
					do i++; while (pt[i] < 0);
					j = pt[i];
				}
				sb.append("[").append(shape(pt, i + 1, j)).append("]");
				p = pt[p];
			}
		}
		return sb.toString();
	}

	/**
	 * True when the pair (i, j) directly encloses exactly one pair.
	 */
	static boolean single(int[] pt, int i, int j) {
		int count = 0;
		for (int p = i + 1; p < j; p++) {
			if (pt[p] > p) {
				count++;
				p = pt[p];
			}
		}
		return count == 1;
	}
}

/**
 * The Boltzmann ensemble of the same loops at 37 °C, or at another RT: the partition function,
 * each structure counted once (a multi-loop is split at its last branch), and 1,000 structures
 * drawn from it by stochastic traceback with a fixed seed.
 */
class Ensemble {
	static final double RT = 0.61632, ALL = Double.POSITIVE_INFINITY;
	final double rt;
	final String s;
	final double[][] qb, qm, qm1;
	final double[] q5;
	final Random random = new Random(1);
	final List<int[]> draws = new ArrayList<>();

	Ensemble(String s) {
		this(s, RT);
	}

	/**
	 * The same ensemble with rt in place of RT, as at a raised temperature.
	 */
	Ensemble(String s, double rt) {
		int n = s.length();
		this.s = s;
		this.rt = rt;
		qb = new double[n + 1][n + 1];
		qm = new double[n + 1][n + 1];
		qm1 = new double[n + 1][n + 1];
		for (int d = Folder.MIN_HAIRPIN + 1; d < n; d++) {
			for (int i = 0; i + d < n; i++) {
				int j = i + d;
				qb[i][j] = closed(i, j, ALL, null);
				qm1[i][j] = branch(i, j, ALL, null);
				qm[i][j] = multi(i, j, ALL, null);
			}
		}
		q5 = new double[n + 1];
		q5[0] = 1;
		for (int j = 1; j <= n; j++) {
			q5[j] = q5[j - 1];
			for (int i = 0; i < j; i++) {
				q5[j] += q5[i] * qb[i][j - 1];
			}
		}
		for (int k = 0; k < 1000; k++) {
			int[] pt = new int[n];
			Arrays.fill(pt, -1);
			for (int j = n; j > 0;) {
				double r = random.nextDouble() * q5[j], sum = q5[j - 1];
				int i = 0;
				while (sum <= r) {
					sum += q5[i] * qb[i++][j - 1];
				}
				if (i > 0) {
					pair(i - 1, j - 1, pt);
					j = i - 1;
				} else {
					j--;
				}
			}
			draws.add(pt);
		}
	}

	double weight(int e) {
		return Math.exp(-e / 100.0 / rt);
	}

	/**
	 * Pairs i and j in the pair table and draws the loop that they close.
	 */
	void pair(int i, int j, int[] pt) {
		pt[i] = j;
		pt[j] = i;
		closed(i, j, random.nextDouble() * qb[i][j], pt);
	}

	/**
	 * The sum of the weights of the loops closed by (i, j). With a pair table given, the loop at
	 * which the running sum first passes r is drawn into it instead (r is ALL when summing).
	 */
	double closed(int i, int j, double r, int[] pt) {
		if (Folder.pairKind(s.charAt(i), s.charAt(j)) < 0 || j - i - 1 < Folder.MIN_HAIRPIN) {
			return 0;
		}
		double sum = weight(Folder.hairpin(j - i - 1, false));
		for (int k = i + 1; k < j && k - i - 1 <= Folder.MAX_LOOP; k++) {
			for (int l = j - 1; l > k && (k - i - 1) + (j - l - 1) <= Folder.MAX_LOOP && sum <= r; l--) {
				sum += qb[k][l] == 0 ? 0 : qb[k][l] * weight(Folder.twoLoop(s, i, j, k, l, false));
				if (sum > r) {
					pair(k, l, pt);
				}
			}
		}
		for (int u = i + 2; u < j && sum <= r; u++) {
			sum += weight(Folder.MULTI_CLOSE + Folder.MULTI_BRANCH) * qm[i + 1][u - 1] * qm1[u][j - 1];
			if (sum > r) {
				multi(i + 1, u - 1, random.nextDouble() * qm[i + 1][u - 1], pt);
				branch(u, j - 1, random.nextDouble() * qm1[u][j - 1], pt);
			}
		}
		return sum;
	}

	/**
	 * One multi-loop branch from i to a pair (i, l), l <= j, then unpaired positions; summed or
	 * drawn as in closed.
	 */
	double branch(int i, int j, double r, int[] pt) {
		double sum = 0;
		for (int l = i + Folder.MIN_HAIRPIN + 1; l <= j && sum <= r; l++) {
			sum += qb[i][l] * weight(Folder.MULTI_BRANCH);
			if (sum > r) {
				pair(i, l, pt);
			}
		}
		return sum;
	}

	/**
	 * One or more multi-loop branches from i to j, the last one starting at u; summed or drawn as
	 * in closed.
	 */
	double multi(int i, int j, double r, int[] pt) {
		double sum = 0;
		for (int u = i; u <= j && sum <= r; u++) {
			sum += qm1[u][j];
			if (sum > r) {
				branch(u, j, random.nextDouble() * qm1[u][j], pt);
			} else if (u > i) {
				sum += qm[i][u - 1] * qm1[u][j];
				if (sum > r) {
					multi(i, u - 1, random.nextDouble() * qm[i][u - 1], pt);
					branch(u, j, random.nextDouble() * qm1[u][j], pt);
				}
			}
		}
		return sum;
	}

	/**
	 * Pair probabilities p[i][j], i < j, counted from the draws.
	 */
	double[][] probabilities() {
		double[][] p = new double[s.length()][s.length()];
		for (int[] pt : draws) {
			for (int i = 0; i < pt.length; i++) {
				if (pt[i] > i) {
					p[i][pt[i]] += 1.0 / draws.size();
				}
			}
		}
		return p;
	}

	/**
	 * The structure of maximum expected accuracy: the most 2p over its pairs plus the unpaired
	 * probability of each unpaired position; that sum is put in value[0].
	 */
	static int[] mea(double[][] p, double[] value) {
		int n = p.length;
		double[] unpaired = new double[n];
		Arrays.fill(unpaired, 1);
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				unpaired[i] -= p[i][j];
				unpaired[j] -= p[i][j];
			}
		}
		double[][] m = new double[n + 1][n + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = i; j < n; j++) {
				m[i][j] = unpaired[i] + m[i + 1][j];
				for (int k = i + 1; k <= j; k++) {
					if (p[i][k] > 0) {
						m[i][j] = Math.max(m[i][j], 2 * p[i][k] + m[i + 1][k - 1] + m[k + 1][j]);
					}
				}
			}
		}
		value[0] = n == 0 ? 0 : m[0][n - 1];
		int[] pt = new int[n];
		Arrays.fill(pt, -1);
		meaTrace(p, unpaired, m, 0, n - 1, pt);
		return pt;
	}

	static void meaTrace(double[][] p, double[] unpaired, double[][] m, int i, int j, int[] pt) {
		if (i >= j) {
			return;
		}
		if (m[i][j] == unpaired[i] + m[i + 1][j]) {
			meaTrace(p, unpaired, m, i + 1, j, pt);
			return;
		}
		for (int k = i + 1; k <= j; k++) {
			if (p[i][k] > 0 && m[i][j] == 2 * p[i][k] + m[i + 1][k - 1] + m[k + 1][j]) {
				pt[i] = k;
				pt[k] = i;
				meaTrace(p, unpaired, m, i + 1, k - 1, pt);
				meaTrace(p, unpaired, m, k + 1, j, pt);
				return;
			}
		}
	}
}
