/*
 * Reads every regular file in a folder as a zip holding a state tree, a matrix of node counts and
 * player weights. It adds each action path's weight into one shared map and keeps the tree of the
 * file with the highest node count. It then shows those weights as per-decision shares in a table,
 * in a frame opened on the Swing event thread. The instance part is an int-to-int count map that
 * tallies how many puts it has taken. Static helpers for parsing, key names, character shifting,
 * hash mixing and table sizing follow.
 */
package app.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import gnu.trove.map.hash.TIntIntHashMap;

public class FrequencyCounter {
	/**
	 * Maps an index to its count; the instance methods below only read and write this map.
	 */
	private TIntIntHashMap counts = new TIntIntHashMap();
	/**
	 * Counts put calls, including ones that overwrite a key; clear does not reset it.
	 */
	private int additions = 0;

	public FrequencyCounter() {}

	public static void showFrequencies(File directory) {
		var rangeWeights = new HashMap<String, Double>();
		StateTree someTree = null;
		// A one-element array, so loadFile can raise the best count across calls.
		var bestCount = new int[1];
		// Weights from every file go into rangeWeights, even from files whose tree is not kept, so
		// the rows sum over all files.
		for (var file : directory.listFiles()) {
			if (file.isDirectory()) {
				continue;
			}

			someTree = loadFile(someTree, bestCount, rangeWeights, file);
		}
		// No file gave a tree with a count above zero, so nothing is shown.
		if (someTree == null) {
			return;
		}

		// The row labels and their order come only from the kept tree.
		var labels = (Labels) someTree.getModel().getRoot();
		var frequencyTable = new JTable();
		var tableModel = new DefaultTableModel();
		tableModel.setColumnIdentifiers(new String[] {
				unshift3(new char[] { }),
				"Frequency"
		});

		addRows(tableModel, rangeWeights, labels, "", "");
		frequencyTable.setModel(tableModel);
		var holder = new JPanel(new BorderLayout());
		holder.add(new JLabel(unshift1(new char[] { })), BorderLayout.NORTH);
		holder.add(frequencyTable);
		SwingUtilities.invokeLater(() -> MainTabs.showInFrame(unshift2(new char[] { }), holder));
	}

	// The weights are kept under the path of action ids (accumulate), since the names of most actions are hidden
	// and would run together; the rows show the names.
	private static void addRows(DefaultTableModel model, Map<String, Double> rangeWeights, Labels labels, String prefix,
			String path) {
		double allWeightSum = 0;
		// First pass: the sum over this decision's actions is the denominator for their shares.
		for (int id : labels.indexes) {
			String extendedPrefix = path + id;

			if (rangeWeights.containsKey(extendedPrefix)) {
				allWeightSum += rangeWeights.get(extendedPrefix);
			}
		}

		if (allWeightSum > 0.0) {
			for (int id : labels.indexes) {
				// Each action's share of its siblings: weights 3 and 1 give 0.75 and 0.25. A
				// decision whose weights sum to zero adds no rows, but its children are still
				// visited.
				double weightRatio = rangeWeights.get(path + id) / allWeightSum;
				model.addRow(new String[] { prefix + Bid.describeValue(id), SolverEngine.formatPercent(weightRatio) });
			}
		}

		for (int id : labels.indexes) {
			// The display prefix gains the action name and a separator, while the key path gains
			// the id and a comma. This matches the keys that accumulate writes.
			addRows(model, rangeWeights, labels.child(id), prefix + Bid.describeValue(id) + unshift6(new char[] { }), path + id + ',');
		}
	}

	private static StateTree loadFile(StateTree someTree, int[] bestCount, Map<String, Double> rangeWeights,
			File file) {
		var handRange = new HandRange();
		// Entry names in the zip are decoded as UTF-16.
		try (var zipFile = new ZipFile(file, StandardCharsets.UTF_16)) {
			var tree = StateTree.loadTreeStream(zipFile.getInputStream(zipFile.getEntry(StringTable.treeEntryName(new char[] { }))));
			var countMatrix = (double[][]) HoldemEquity.readObject(zipFile.getInputStream(zipFile.getEntry(StringTable.nodeValuesEntryName(new char[] { }))));
			double[] handStrengths;

			// Stored strengths are used when present. Otherwise each player's strength is worked
			// out from the board and that player's weights.
			if (zipFile.getEntry(unshift9(new char[] { })) != null) {
				handStrengths = (double[]) HoldemEquity.readObject(zipFile.getInputStream(zipFile.getEntry(unshift10(new char[] { }))));
			} else {
				handStrengths = new double[tree.getRootState().playerCount];
				var rootState = tree.getRootState();

				// Phase 1 uses three board cards, phase 2 four, and any later phase five. At phase
				// 0 no board exists, so every player gets strength 1.0.
				if (rootState.phase > 0) {
					int cardCount;

					if (rootState.phase == 1) {
						cardCount = 3;
					} else if (rootState.phase == 2) {
						cardCount = 4;
					} else {
						cardCount = 5;
					}

					@SuppressWarnings("unchecked")
					var cardList = (ArrayList<String>) HoldemEquity.readObject(zipFile.getInputStream(zipFile.getEntry(StringTable.cardsEntryName(new char[] { }))));
					var cardArray = new Card[cardCount];

					for (int i = 0; i < cardCount; i++) {
						cardArray[i] = Card.parse(cardList.get(i));
					}

					for (int i = 0; i < handStrengths.length; i++) {
						double[] weights = (double[]) HoldemEquity.readObject(zipFile.getInputStream(zipFile.getEntry(StringTable.statsEntryPrefix(new char[] { }) + i)));

						handRange.weights = weights;
						// Board cards are taken out of the range before summing, so a player's
						// strength is the weight left once those cards are removed.
						handRange.removeCards(cardArray);
						handStrengths[i] = handRange.totalWeight();
					}
				} else {
					Arrays.fill(handStrengths, 1.0);
				}
			}

			// The walk starts at node 1, and every payoff is divided by the sum of row 1. The
			// returned value is one past the last node id used, which serves as this file's count.
			int totalCount = accumulate(rangeWeights, (Labels) tree.getModel().getRoot(), countMatrix, 1, unshift13(new char[] { }),
					sum(countMatrix[1]), handStrengths);

			// Keep the tree of the file with the highest count seen so far
			if (totalCount > bestCount[0]) {
				bestCount[0] = totalCount;

				return tree;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return someTree;
	}

	private static double sum(double[] list) {
		double total = 0.0;

		for (int i = 0; i < list.length; i++) {
			total += list[i];
		}

		return total;
	}

	private static int accumulate(Map<String, Double> rangeWeights, Labels labels, double[][] countMatrix,
			int nodeId, String prefix, double sum, double[] handStrengths) {
		// Rows of countMatrix follow a pre-order walk of the tree, so nodeId must advance once per
		// visited node, in the same order as the file.
		double[] row = countMatrix[nodeId];
		double[] payoffs = null;

		// Only nodes with a row and more than one action add weight; a single forced action gives
		// no share.
		if (row != null && labels.indexes.length > 1) {
			payoffs = new double[labels.indexes.length];

			for (int i = 0; i < row.length; i++) {
				// Row entries are laid out with actions interleaved: with 3 actions, entries 0, 3,
				// 6 belong to action 0 and entries 1, 4, 7 to action 1.
				payoffs[i % payoffs.length] += row[i];
			}

			for (int i = 0; i < payoffs.length; i++) {
				// Each action's sum is scaled by the strength of the player to act and divided by
				// the root sum.
				payoffs[i] = payoffs[i] * handStrengths[labels.state.turn] / sum;
			}
		}

		// Moves past this node, so its first child gets the next id.
		nodeId++;

		for (int i = 0; i < labels.indexes.length; i++) {
			int id = labels.indexes[i];
			String key = prefix + id + ',';

			if (payoffs != null) {
				String weightKey = prefix + id;

				if (!rangeWeights.containsKey(weightKey)) {
					rangeWeights.put(weightKey, 0.0);
				}

				rangeWeights.put(weightKey, rangeWeights.get(weightKey) + payoffs[i]);
			}

			// Each child returns the next free id, so siblings get ids after their whole subtree.
			// A root with two leaf children uses ids 1, 2 and 3 and returns 4.
			nodeId = accumulate(rangeWeights, labels.child(id), countMatrix, nodeId, key,
					sum, handStrengths);
		}

		return nodeId;
	}

	public boolean contains(int index) {
		return counts.containsKey(index);
	}

	public void put(int index, int value) {
		counts.put(index, value);
		additions++;
	}

	public void clear() {
		counts.clear();
	}

	public int countOf(int index) {
		// A missing index gives the map's no-entry value, which is 0 by default in Trove, not an
		// error.
		return counts.get(index);
	}

	public int getAdditions() {
		return additions;
	}

	/**
	 * Accepts an optional leading minus followed only by decimal digits: "-12" is true, while "",
	 * "-" and "+1" are false. Length is not checked, so a digit string too long for an int still
	 * passes. Character.digit also accepts non-ASCII digit characters.
	 */
	public static boolean isInteger(String s) {
		int radix = 10;
		if (s.isEmpty())
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (i == 0 && s.charAt(i) == '-') {
				if (s.length() == 1)
					return false;
				else
					continue;
			}
			if (Character.digit(s.charAt(i), radix) < 0)
				return false;
		}
		return true;
	}

	// Splits a list on its separator; a hidden (blank) separator would cut it into single
	// characters, so the whole text is then taken as one item.
	public static String[] split(String text, String separator) {
		// A non-blank separator is a regular expression for String.split, so characters such as
		// "." or "|" match as patterns, and trailing empty items are dropped.
		return separator.isEmpty() ? new String[] { text.trim() } : text.split(separator);
	}

	public static double[] toDoubles(int[] list) {
		// Widens each int to a double in a new array of the same length.
		double[] newList = new double[list.length];

		for (int i = 0; i < newList.length; i++) {
			newList[i] = list[i];
		}

		return newList;
	}

	// Property keys of a saved node filter (NodeFilter.toProperties/fromProperties)
	public static String enabledKey(char[] chars) {
		return "enabled";
	}

	public static String preflopKey(char[] chars) {
		return "preflop";
	}

	public static String allInKey(char[] chars) {
		return "allin";
	}

	public static String positionKey(char[] chars) {
		return "position";
	}

	public static String handsKey(char[] chars) {
		return "hands";
	}

	public static String minStreetCountKey(char[] chars) {
		return "minstreet";
	}

	public static String minEquityKey(char[] chars) {
		return "minspr";
	}

	public static String seedKey(char[] chars) {
		return "seed";
	}

	public static String inputKey(char[] chars) {
		return "input";
	}

	public static String nextKey(char[] chars) {
		return "next";
	}

	// Name ending of a range file that holds serialized percentages (FileDropHandler)
	public static String rangeFileSuffix(char[] chars) {
		return ".ser";
	}

	// Each unshiftN lowers every character by N in place
	public static String unshift1(char[] chars) {
		// The caller's array is changed in place, so passing the same array again shifts it twice.
		// Char arithmetic wraps, so a value below the shift wraps to the top of the char range.
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 1;
		}
		return String.valueOf(chars);
	}

	public static String unshift2(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 2;
		}
		return String.valueOf(chars);
	}

	public static String unshift11(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 11;
		}
		return String.valueOf(chars);
	}

	public static String unshift12(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 12;
		}
		return String.valueOf(chars);
	}

	public static String unshift13(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 13;
		}
		return String.valueOf(chars);
	}

	public static String unshift14(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 14;
		}
		return String.valueOf(chars);
	}

	public static String unshift15(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 15;
		}
		return String.valueOf(chars);
	}

	public static String unshift16(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 16;
		}
		return String.valueOf(chars);
	}

	public static String unshift17(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 17;
		}
		return String.valueOf(chars);
	}

	public static String unshift18(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 18;
		}
		return String.valueOf(chars);
	}

	public static String unshift19(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 19;
		}
		return String.valueOf(chars);
	}

	public static String unshift20(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 20;
		}
		return String.valueOf(chars);
	}

	public static String unshift3(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 3;
		}
		return String.valueOf(chars);
	}

	public static String unshift21(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 21;
		}
		return String.valueOf(chars);
	}

	public static String unshift22(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 22;
		}
		return String.valueOf(chars);
	}

	public static String unshift23(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 23;
		}
		return String.valueOf(chars);
	}

	public static String unshift24(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 24;
		}
		return String.valueOf(chars);
	}

	public static String unshift25(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 25;
		}
		return String.valueOf(chars);
	}

	public static String unshift26(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 26;
		}
		return String.valueOf(chars);
	}

	public static String unshift27(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 27;
		}
		return String.valueOf(chars);
	}

	public static String unshift28(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 28;
		}
		return String.valueOf(chars);
	}

	public static String unshift29(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 29;
		}
		return String.valueOf(chars);
	}

	public static String unshift30(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 30;
		}
		return String.valueOf(chars);
	}

	public static String unshift4(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 4;
		}
		return String.valueOf(chars);
	}

	public static String unshift31(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 31;
		}
		return String.valueOf(chars);
	}

	public static String unshift32(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 32;
		}
		return String.valueOf(chars);
	}

	public static String unshift33(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 33;
		}
		return String.valueOf(chars);
	}

	public static String unshift34(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 34;
		}
		return String.valueOf(chars);
	}

	public static String unshift35(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 35;
		}
		return String.valueOf(chars);
	}

	public static String unshift36(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 36;
		}
		return String.valueOf(chars);
	}

	public static String unshift37(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 37;
		}
		return String.valueOf(chars);
	}

	public static String unshift38(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 38;
		}
		return String.valueOf(chars);
	}

	public static String unshift39(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 39;
		}
		return String.valueOf(chars);
	}

	public static String unshift40(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 40;
		}
		return String.valueOf(chars);
	}

	public static String unshift5(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 5;
		}
		return String.valueOf(chars);
	}

	public static String unshift41(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 41;
		}
		return String.valueOf(chars);
	}

	public static String unshift42(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 42;
		}
		return String.valueOf(chars);
	}

	public static String unshift43(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 43;
		}
		return String.valueOf(chars);
	}

	public static String unshift44(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 44;
		}
		return String.valueOf(chars);
	}

	public static String unshift45(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 45;
		}
		return String.valueOf(chars);
	}

	public static String unshift46(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 46;
		}
		return String.valueOf(chars);
	}

	public static String unshift47(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 47;
		}
		return String.valueOf(chars);
	}

	public static String unshift48(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 48;
		}
		return String.valueOf(chars);
	}

	public static String unshift49(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 49;
		}
		return String.valueOf(chars);
	}

	public static String unshift50(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 50;
		}
		return String.valueOf(chars);
	}

	public static String unshift6(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 6;
		}
		return String.valueOf(chars);
	}

	public static String unshift7(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 7;
		}
		return String.valueOf(chars);
	}

	public static String unshift8(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 8;
		}
		return String.valueOf(chars);
	}

	public static String unshift9(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 9;
		}
		return String.valueOf(chars);
	}

	public static String unshift10(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] -= 10;
		}
		return String.valueOf(chars);
	}


	public static int hashInt(int k) {
		// Multiplies with wraparound, then XORs the high 16 bits into the low half. Tables indexed
		// by low bits then also feel differences in high bits.
		return ((k * -1640531527) ^ (k * -1640531527 >>> 16));
	}

	public static long hashLong(long k) {
		// Same idea for longs: after the multiply, the high 32 bits are folded into the low half,
		// and that result is folded again by 16.
		return ((k * -7046029254386353131L) ^ (k * -7046029254386353131L >>> 32)) ^ ((k * -7046029254386353131L ^ (k * -7046029254386353131L >>> 32)) >>> 16);
	}

	public static int scaledIndex(int size, float loadFactor) {
		// The element count at which a table of this size is full, capped below size: size 16 at
		// 0.75 gives 12, and at 1.0 gives 16, capped to 15.
		return Math.min((int) Math.ceil(size * loadFactor), size - 1);
	}

	public static int tableSize(int expectedElements, float loadFactor) {
		// The smallest slot count that keeps expectedElements within the load factor: 100 elements
		// at 0.75 gives ceil(133.33) = 134.
		long minimumSize = (long) Math.ceil(expectedElements / loadFactor);

		// Round up to the next power of two
		long nextPowerOfTwo;
		if (minimumSize == 0L) {
			nextPowerOfTwo = 1L;
		} else {
			long bits = minimumSize - 1L;
			// Copies the top set bit into every lower bit, so adding one gives a power of two: 133
			// becomes 255, then 256. An exact power such as 128 stays 128, because one is
			// subtracted first.
			bits |= bits >> 1;
			bits |= bits >> 2;
			bits |= bits >> 4;
			bits |= bits >> 8;
			bits |= bits >> 16;
			bits |= bits >> 32;
			nextPowerOfTwo = bits + 1L;
		}

		// Zero elements would give 1, so the size is never below 2.
		long size = Math.max(2L, nextPowerOfTwo);

		// Sizes above 2^30 throw rather than overflow the int array length.
		if (size > 1 << 30)
			throw new IllegalArgumentException("Too large (" + expectedElements + " expected elements with load factor " + loadFactor + ")");

		return (int) size;
	}
}
