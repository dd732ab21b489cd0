package app.ui;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Leaf payoffs of a solve that is not in exact mode. A showdown is described by a pattern: the
 * rank of every player, counted as the number of players with a stronger hand, so tied players
 * share a rank. For each pattern, player and leaf the payoff is kept either in chips (the pot minus
 * rake, side pots split among the winners, minus the player's own investment) or, with payouts, as
 * 1000 times the change of the player's ICM equity from the root.
 */
final class Combiner {
	/**
	 * Payoffs kept per leaf and player: the number of patterns (weak orderings) of n players, with
	 * payouts in row 0 and without in row 1.
	 */
	static long[][] table = new long[2][21];

	static {
		final long[] fubini = table[1];
		fubini[0] = 1;
		for (int n = 1; n < fubini.length; n++) {
			long binomial = 1;
			for (int k = 1; k <= n; k++) {
				binomial = binomial * (n - k + 1) / k;
				try {
					fubini[n] = Math.addExact(fubini[n], Math.multiplyExact(binomial, fubini[n - k]));
				}
				catch (final ArithmeticException e) {
					fubini[n] = Long.MAX_VALUE;
					break;
				}
			}
		}
		table[0] = fubini.clone();
	}

	private final int players;
	private long[] codes;
	private double[][][] values;
	private GameState root;
	private double[] payouts;

	/**
	 * Payoffs of zero for every pattern of the players at each of the leaves.
	 */
	Combiner(final int players, final int leaves) {
		this.players = players;
		final ArrayList<int[]> patterns = new ArrayList<>();
		enumerate((1 << players) - 1, 0, new int[players], patterns);
		codes = new long[patterns.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = code(patterns.get(i));
		}
		Arrays.sort(codes);
		values = new double[codes.length][players][leaves];
	}

	Combiner(final GameState root, final double[] payouts, final int players) {
		this(players, 0);
		this.root = root;
		this.payouts = payouts;
	}

	/**
	 * Fills the payoffs of every leaf for every pattern. A fold leaf gives the same payoffs for
	 * every pattern, since folded players take no part in the order.
	 */
	final void init(final GameState[] leaves) {
		values = new double[codes.length][players][leaves.length];
		final double[] baseline = payouts == null ? null : combine(root, payouts);
		final double[] out = new double[players];
		final int[] order = new int[players];
		final int[] ranks = new int[players];
		final boolean[] used = new boolean[players];
		for (int c = 0; c < codes.length; c++) {
			long rest = codes[c];
			for (int i = 0; i < players; i++) {
				ranks[i] = (int) (rest % players);
				rest /= players;
			}
			for (int j = 0; j < leaves.length; j++) {
				final GameState leaf = leaves[j];
				if (payouts == null) {
					final double raked = leaf.expectedValue();
					final double rake = raked > 0 ? leaf.cappedValue(raked, Settings.rakeRate, Settings.rakeCap) / raked : 0;
					leaf.distributePot(matchedChips(leaf.chips), rake, out, order, ranks, used);
					for (int p = 0; p < players; p++) {
						values[c][p][j] = out[p];
					}
				}
				else {
					final double[] equity = equities(leaf.distributeShares(out, order, ranks, used), payouts);
					for (int p = 0; p < players; p++) {
						values[c][p][j] = 1000 * (equity[p] - baseline[p]);
					}
				}
			}
		}
	}

	/**
	 * Larger strength is the better hand. scratch receives each player's rank.
	 */
	final int pickBest(final int[] strength, final int[] scratch) {
		for (int i = 0; i < strength.length; i++) {
			scratch[i] = 0;
			for (int j = 0; j < strength.length; j++) {
				if (strength[j] > strength[i]) {
					scratch[i]++;
				}
			}
		}
		long code = 0;
		for (int i = strength.length - 1; i >= 0; i--) {
			code = code * players + scratch[i];
		}
		return Arrays.binarySearch(codes, code);
	}

	/**
	 * The payoff of every leaf, by leaf number, for player at the given pattern.
	 */
	final double[] pickAt(final int pattern, final int[] strength, final int player) {
		return values[pattern][player];
	}

	/**
	 * Each player's ICM equity with the stacks at the root, or zeros without payouts.
	 */
	static double[] combine(final GameState root, final double[] payouts) {
		if (payouts == null) {
			return new double[root.playerCount];
		}
		final double[] stacks = new double[root.playerCount];
		for (int i = 0; i < stacks.length; i++) {
			stacks[i] = root.limits[i] - root.chips[i];
		}
		return equities(stacks, payouts);
	}

	/**
	 * Malmuth-Harville: a player takes the next place with the share of his stack in the stacks
	 * left. When only empty stacks are left they share the places evenly. reach[left] is the
	 * chance that the players in left are the ones still without a place.
	 */
	private static double[] equities(final double[] stacks, final double[] payouts) {
		final double[] out = new double[stacks.length];
		final double[] reach = new double[1 << stacks.length];
		reach[reach.length - 1] = 1.0;
		for (int left = reach.length - 1; left > 0; left--) {
			final int place = stacks.length - Integer.bitCount(left);
			if (reach[left] == 0 || place >= payouts.length) {
				continue;
			}
			double total = 0;
			for (int i = 0; i < stacks.length; i++) {
				if ((left & 1 << i) != 0) {
					total += stacks[i];
				}
			}
			for (int i = 0; i < stacks.length; i++) {
				if ((left & 1 << i) != 0) {
					final double chance = reach[left] * (total > 0 ? stacks[i] / total : 1.0 / Integer.bitCount(left));
					out[i] += chance * payouts[place];
					reach[left & ~(1 << i)] += chance;
				}
			}
		}
		return out;
	}

	/**
	 * Chips every player put in that another player matched: the second largest investment. A
	 * larger one is partly uncalled and not raked.
	 */
	private static int matchedChips(final int[] chips) {
		int first = 0;
		int second = 0;
		for (final int c : chips) {
			if (c > first) {
				second = first;
				first = c;
			}
			else if (c > second) {
				second = c;
			}
		}
		return second;
	}

	/**
	 * Every weak ordering of the players in left: a nonempty group takes the next rank, the rest
	 * follow.
	 */
	private static void enumerate(final int left, final int placed, final int[] ranks, final ArrayList<int[]> out) {
		if (left == 0) {
			out.add(ranks.clone());
			return;
		}
		for (int group = left; group != 0; group = (group - 1) & left) {
			for (int i = 0; i < ranks.length; i++) {
				if ((group & 1 << i) != 0) {
					ranks[i] = placed;
				}
			}
			enumerate(left & ~group, placed + Integer.bitCount(group), ranks, out);
		}
	}

	private long code(final int[] ranks) {
		long code = 0;
		for (int i = ranks.length - 1; i >= 0; i--) {
			code = code * players + ranks[i];
		}
		return code;
	}
}
