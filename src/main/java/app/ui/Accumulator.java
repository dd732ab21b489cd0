/*
 * Holds lookup tables loaded once into static fields, plus per-node weight and equity sums that
 * normalize turns into shares. Callers add into node slots with addPrimary, addSecondary and
 * addTotal, then call normalize once.
 */
package app.ui;

import app.io.AppDirectory;
import gnu.trove.map.hash.TLongDoubleHashMap;

public class Accumulator {
	private static TLongDoubleHashMap tableA;
	private static TLongDoubleHashMap tableB;
	private static TLongDoubleHashMap preFlopTable;
	static TLongDoubleHashMap riverTable;

	/**
	 * A table that is already set is never reloaded. Once preFlopTable is set, the method returns
	 * before any directory check.
	 */
	public static void loadTables() {
		if (preFlopTable != null) {
			if (preFlopTable.size() == 169) {
				DataStore.dataFile();
			}

			return;
		}

		DataStore.dataFile();
		var directory = new AppDirectory();
		var requiredDirectory = new AppDirectory(directory, FrequencyCounter.unshift2(new char[] { }));

		// When the required directory is missing, the compressed data is read and loaded before
		// any table is fetched from it.
		if (!requiredDirectory.exists()) {
			HoldemEquity.readCompressedFile(DataStore.dataFile());
			HoldemEquity.loadObjectFile(DataStore.dataFile());
		}

		if (preFlopTable == null) {
			preFlopTable = (TLongDoubleHashMap) HoldemEquity.loadObjectFile(new AppDirectory(directory,
					FrequencyCounter.unshift3(new char[] { })));
		}

		if (tableB == null) {
			tableB = (TLongDoubleHashMap) HoldemEquity.loadObjectFile(new AppDirectory(directory,
					FrequencyCounter.unshift4(new char[] { })));
		}

		if (tableA == null) {
			tableA = (TLongDoubleHashMap) HoldemEquity.loadObjectFile(new AppDirectory(directory,
					FrequencyCounter.unshift5(new char[] { })));
		}

		if (riverTable == null) {
			riverTable = (TLongDoubleHashMap) HoldemEquity.loadObjectFile(new AppDirectory(directory,
					FrequencyCounter.unshift6(new char[] { })));
		}
	}

	/**
	 * Divisor for each node's equity, matched to nodes by index.
	 */
	private double[] totals;

	Result[] nodes;

	/**
	 * Only the arrays are created. Every nodes slot starts null and must be assigned before the
	 * add methods or normalize use it.
	 */
	public Accumulator(int nodeCount) {
		nodes = new Result[nodeCount];
		totals = new double[nodeCount];
	}

	public void addPrimary(int nodeIndex, double primary) {
		nodes[nodeIndex].weight += primary;
	}

	public void addSecondary(int nodeIndex, double secondary) {
		nodes[nodeIndex].equity += secondary;
	}

	public void addTotal(int nodeIndex, double amount) {
		totals[nodeIndex] += amount;
	}

	public void normalize() {
		double sum = 0.0;

		for (int i = 0; i < nodes.length; i++) {
			sum += nodes[i].weight;

			// Equity becomes an average only where the total is positive; a zero total leaves the
			// raw sum.
			if (totals[i] > 0.0) {
				nodes[i].equity /= totals[i];
			}
		}

		if (sum > 0.0) {
			for (int i = 0; i < nodes.length; i++) {
				// Percent is in hundredths of a percent: weight 1 of sum 4 gives 2500. Each weight
				// then holds the overall sum, so a second call would give equal shares and divide
				// equity again.
				nodes[i].percent = (int)Math.round(nodes[i].weight / sum * 10000);
				nodes[i].weight = sum;
			}
		}

	}

}
