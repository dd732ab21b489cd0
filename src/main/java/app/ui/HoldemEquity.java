/*
 * Estimates each opponent range's equity against a partly known board by Monte Carlo deals. It
 * also builds exhaustive strength tables keyed by hand keys, and provides serialization helpers.
 * runSampling packs every HandRange into parallel per-opponent lists of combos, card bytes,
 * weights, win sums and deal counts. It then repeatedly calls one of three rollout methods, picked
 * by StrategyPanel.gameType, each of which completes one legal deal and credits every opponent's
 * sampled combo. On a growing time interval it folds the counts into the ranges' Candidate objects
 * and starts a redraw thread that hands a new reference time back through the shared volatile
 * startTime. Readers return null on failure, while writers rethrow unchecked through sneakyThrow.
 */
package app.ui;

import gnu.trove.map.hash.TLongDoubleHashMap;

import app.io.AppDirectory;
import collections.longmap.LongToIntMap;
import poker.hand.eval.holdem.HandRanker;
import poker.engine.hand.eval.HandRankTables;
import poker.engine.hand.eval.HandScorerWeighted;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipFile;

public final class HoldemEquity {

	/**
	 * Reference time for the next refresh in runSampling. It is written both by the sampling loop
	 * and by the redraw thread, hence volatile. While a redraw runs it holds Long.MAX_VALUE, so
	 * the elapsed-time test stays negative and no second refresh starts until the thread stores
	 * the value returned by state.redraw().
	 */
	private static volatile long startTime;

	static {
		new Random();
	}

	/**
	 * Copies every entry of a Trove long-to-int map into a LongToIntMap pre-sized to the same
	 * entry count. A null input gives null, not an empty map.
	 */
	public static LongToIntMap copyToMap(final gnu.trove.map.TLongIntMap original) {
		if (original == null) return null;
		final LongToIntMap toMap = new LongToIntMap(original.size());
		final gnu.trove.iterator.TLongIntIterator j = original.iterator();
		while (j.hasNext()) {
			// A Trove iterator points at no entry until advance() is called, so key() and value()
			// are only valid after this step.
			j.advance();
			toMap.put(j.key(), j.value());
		}
		return toMap;
	}

	
	/**
	 * Java masks an int shift distance to its low 5 bits, so positions above 31 wrap around. For
	 * example, nPos 33 sets bit 1.
	 */
	public static final int setBit(final int n, final int nPos) {
		return (n | (1 << nPos));
	}

	/**
	 * For example, bits 5 (binary 101) with position 2 gives true, and with position 1 gives
	 * false.
	 */
	public static final boolean isBitSet(final int bits, final int position) {
		return (bits & (1 << position)) != 0;
	}

	/**
	 * The 1L operand makes the shift 64-bit, so positions 0 to 63 work; this is what lets one long
	 * hold a used-card mask for 52 cards.
	 */
	public static final long setBit(final long n, final int nPos) {
		return (n | (1L << nPos));
	}

	/**
	 * Tests a position in the long card masks used by the rollouts; the 1L keeps positions 32 to
	 * 63 from wrapping.
	 */
	public static final boolean isBitSet(final long bits, final int position) {
		return (bits & (1L << position)) != 0;
	}

	/**
	 * Runs Monte Carlo rollouts for every opponent range until {@link EquityPanel#closed}
	 * is set or 500,000,000 iterations have run.
	 *
	 * <p>Whenever the refresh interval has elapsed, the sampled equities are written into
	 * each range's candidates and a redraw is started on a separate thread; the interval
	 * grows by half each time, up to a per-opponent maximum.
	 */
	public static void runSampling(final EquityPanel state, final List<HandRange> pairs, final Card[] board) {
        // The tables are initialised once, before any rollout calls into HandRankTables.
        HandRankTables.initTables();
        // Index i in every list below refers to opponent i, and index k inside each array refers
        // to that range's combo k: combos[k], weights[k], wins[k], totals[k] and the byte run
        // starting at k times the hand size.
        final int numOpponents = pairs.size();
        final List<byte[]> pairLists = new ArrayList<byte[]>();
        final List<int[][]> pair = new ArrayList<int[][]>();
        final List<double[]> pairsWeights = new ArrayList<double[]>();
        final List<double[]> winsPerPair = new ArrayList<double[]>();
        final List<double[]> totalsPerPair = new ArrayList<double[]>();
        for (int i = 0; i < pairs.size(); ++i) {
            final int[][] combos = pairs.get(i).toCardArrays();
            // A range with no combos ends the whole run before any Candidate list is assigned,
            // since the rollouts would otherwise draw nextInt from an empty weight array.
            if (combos.length == 0) return;
            pair.add(combos);
            pairLists.add(pairs.get(i).toBytes());
            pairsWeights.add(pairs.get(i).nonZeroValues());
            winsPerPair.add(new double[pair.get(i).length]);
            totalsPerPair.add(new double[pair.get(i).length]);
        }
        // n is the hole-card count per hand. cards keeps hole cards in slots 0 to n-1 and the
        // board from slot n, so it has 7 slots for n 2 and 9 for n 4.
        final int n = StrategyPanel.getSizeMode();
        final int[] cards = new int[5 + n];
        long usedCards = 0L;
        final int[] boardCardIndices = new int[board.length];
        for (int i = 0; i < board.length; ++i) {
            // The index chosen here is also the bit set in usedCards, which the rollouts test
            // against the range bytes, so both must use one card numbering.
            boardCardIndices[i] = (n == 2) ? board[i].imageIndex() : board[i].ordinal();
            usedCards = setBit(usedCards, boardCardIndices[i]);
            cards[i + n] = boardCardIndices[i];
        }
        final XoroshiroRandom rand = new XoroshiroRandom();
        // Board cards still to be dealt on each rollout: a three-card flop leaves 2, an empty
        // board leaves 5.
        final int numRandomCards = 5 - boardCardIndices.length;
        final int[][] randomOppCards = new int[pairs.size()][n];
        final int[] rollOutSelection = new int[pairs.size()];
        // scratch buffer for low-hand evaluation
        final int[] lowScratch = new int[11];
        // One score per opponent, reused by every rollout; the low-score array exists only for
        // gameType 2 and is null otherwise.
        final int[] allRollOutValues = new int[pairs.size()];
        int[] allRollOutLowValues = null;
        if (StrategyPanel.gameType == 2) {
            allRollOutLowValues = new int[allRollOutValues.length];
        }
        for (int i = 0; i < pairs.size(); ++i) {
            final double[] weightValues = pairsWeights.get(i);
            final List<Candidate> candidates = new ArrayList<Candidate>();
            for (int j = 0; j < weightValues.length; ++j) {
                // Every candidate starts with the even share 1/numOpponents and its own range
                // weight, before any deal is counted.
                candidates.add(new Candidate(pair.get(i)[j], 1.0 / numOpponents, weightValues[j]));
            }
            pairs.get(i).candidates = candidates;
        }
        // step and maxStep are millisecond thresholds scaled by opponent count. For three two-card
        // opponents the first refresh comes after 1500 ms, then 2250, then 3375 capped to the 3000
        // maximum.
        long step = (n == 2 ? 500L : 1000L) * pairs.size();
        long maxStep = (n == 2 ? 1000L : 15000L) * pairs.size();
        startTime = System.currentTimeMillis();
        // x counts rollout calls. Each call returns after one completed deal, or at once when
        // state.closed is set, so closing ends both loops.
        for (long x = 0L; x < 500000000L && !state.closed; ++x) {
            if (System.currentTimeMillis() - startTime > step) {
                // The interval grows by half with integer division, so 1500 becomes 2250, and it
                // is then clamped to maxStep.
                step += step / 2L;
                if (step > maxStep) step = maxStep;
                for (int i2 = 0; i2 < pairs.size(); ++i2) {
                    final double[] weightValues2 = pairsWeights.get(i2);
                    final double[] winValues = winsPerPair.get(i2);
                    final double[] totalValues = totalsPerPair.get(i2);
                    // The candidate list is locked while its entries are rewritten and sorted, so
                    // any code that synchronizes on the same list never sees a half-updated order.
                    synchronized (pairs.get(i2).candidates) {
                        state.totals[i2] = 0.0;
                        state.weights[i2] = 0.0;
                        for (int k = 0; k < weightValues2.length; ++k) {
                            final Candidate s = (Candidate) pairs.get(i2).candidates.get(k);
                            s.indices = pair.get(i2)[k];
                            // A sampled combo scores its win fraction, for example 30 won shares
                            // over 100 deals gives 0.3 with cost 100. An unsampled combo keeps the
                            // even share at cost 0, so it adds nothing to the totals below.
                            if (totalValues[k] > 0.0) {
                                s.score = winValues[k] / totalValues[k];
                                s.cost = totalValues[k];
                            } else {
                                s.cost = totalValues[k];
                                s.score = 1.0 / numOpponents;
                            }
                            // totals[i2] becomes the deal count for opponent i2, and weights[i2],
                            // the sum of score times cost, becomes that opponent's total won
                            // shares.
                            state.totals[i2] += s.cost;
                            state.weights[i2] += s.score * s.cost;
                        }
                        Collections.sort(pairs.get(i2).candidates);
                    }
                }
                double totalWeight = 0.0;
                for (final double v : state.weights) {
                    totalWeight += v;
                }
                // This divides by the sum so the opponents' shares add up to 1. For example, won
                // shares 30 and 70 become 0.3 and 0.7.
                for (int i2 = 0; i2 < numOpponents; ++i2) {
                    state.weights[i2] /= totalWeight;
                }
                // This blocks further refreshes until the redraw thread finishes. The time
                // returned by redraw then becomes the new reference point for step.
                startTime = Long.MAX_VALUE;
                new Thread(() -> {
                    state.live = false;
                    startTime = state.redraw();
                }).start();
            }
            // gameType 1 uses the four-card high-only path, gameType 2 the four-card high/low
            // split, and any other value the two-card path.
            if (StrategyPanel.gameType == 1) {
                rollOutQuadsFast(state, winsPerPair, totalsPerPair, numOpponents, usedCards, cards, allRollOutValues, pairLists, pairsWeights, rand, rollOutSelection, randomOppCards, numRandomCards);
            } else if (StrategyPanel.gameType == 2) {
                rollOutQuads(state, winsPerPair, totalsPerPair, numOpponents, usedCards, cards, lowScratch, allRollOutValues, allRollOutLowValues, pairLists, pairsWeights, rand, rollOutSelection, randomOppCards, numRandomCards);
            } else {
                StrategyPanel.isDebug();
                rollOutPairs(state, winsPerPair, totalsPerPair, numOpponents, usedCards, cards, allRollOutValues, pairLists, pairsWeights, rand, rollOutSelection, randomOppCards, numRandomCards);
            }
        }
	}

	/** Rollout for two-card hands ({@link HandRanker} scoring). */
	private static void rollOutPairs(
			final EquityPanel state,
			final List<double[]> winsPerPair,
			final List<double[]> totalsPerPair,
			final int numOpponents,
			final long usedCards,
			final int[] cards,
			final int[] allRollOutValues,
			final List<byte[]> pairLists,
			final List<double[]> pairsWeights,
			final XoroshiroRandom rand,
			final int[] rollOutSelection,
			final int[][] randomOppCards,
			final int numRandomCards) {
		// The label lets a card conflict abandon the partial deal and start again with every
		// opponent. The method records exactly one deal and returns, or records nothing if
		// state.closed is set first.
		sampling:
		while (!state.closed) {
			// ── 1. Reset temporary used-cards bitmask ────────────────────────────────
			long tmpUsedCards     = usedCards;
			// ── 2. Sample one concrete hand per opponent from their weighted range ────
			for (int i = 0; i < numOpponents; ++i) {
				final byte[] totalPermutations = pairLists.get(i);
				final double[] relativeWeights = pairsWeights.get(i);
				// Rejection sampling: a combo is picked uniformly and kept with probability equal
				// to its weight, and weights of 1 or more are always kept. A combo weighted 0.25
				// is thus dealt about a quarter as often as a full-weight one.
				int selection = rand.nextInt(relativeWeights.length);
				if (relativeWeights[selection] < 1.0 && rand.nextDouble() > relativeWeights[selection]) {
					while (relativeWeights[selection = rand.nextInt(relativeWeights.length)] < 1.0
						   && rand.nextDouble() > relativeWeights[selection]) {
					}
				}
				// Two bytes per combo, so selection 5 reads bytes 10 and 11.
				final int idx = selection << 1;
				// A conflict with the board or an earlier opponent's cards resamples everyone from
				// the first opponent, not just the current one.
				if (isBitSet(tmpUsedCards, totalPermutations[idx]) || isBitSet(tmpUsedCards, totalPermutations[idx + 1])) {
					// Hand conflicts with board or previous opponents — resample all opponents.
					continue sampling;
				}
				rollOutSelection[i] = selection;
				randomOppCards[i][0] = totalPermutations[idx];
				randomOppCards[i][1] = totalPermutations[idx + 1];
				// ── 3. Add sampled opponent cards to used-cards mask ─────────────
				tmpUsedCards = setBit(tmpUsedCards, randomOppCards[i][0]);
				// Both hole cards are marked so later opponents and the dealt board cannot reuse
				// them.
				tmpUsedCards = setBit(tmpUsedCards, randomOppCards[i][1]);
			}
			// ── 4. Deal remaining board cards from deck ──────────────────
			for (int s = numRandomCards - 1; s >= 0; --s) {
				int tmpCard;
				// Cards are drawn uniformly from 0 to 51 until one is not yet in the mask, so the
				// mask must never have all 52 bits set.
				for (tmpCard = rand.nextInt(52); isBitSet(tmpUsedCards, tmpCard); tmpCard = rand.nextInt(52)) {
				}
				// Unknown board slots are filled from the back. With three known board cards, s 1
				// writes cards[6] and s 0 writes cards[5], while the known cards stay in slots 2
				// to 4.
				cards[2 + (5 - numRandomCards) + s] = tmpCard;
				tmpUsedCards = setBit(tmpUsedCards, cards[2 + (5 - numRandomCards) + s]);
			}
			// ── 5. Evaluate all hands ───────────────────
			int maxScore = Integer.MIN_VALUE;
			int nw = 1;
			// The board key is computed once per deal and shared by every opponent's ranking.
			final int boardKey = HandRanker.boardKey(cards);
			for (int j = 0; j < numOpponents; ++j) {
				allRollOutValues[j] = HandRanker.rankWithBoard(boardKey, randomOppCards[j][0], randomOppCards[j][1]);
				// Higher rank wins; nw counts players tied at the current maximum and resets to 1
				// whenever a new maximum appears.
				if (allRollOutValues[j] > maxScore) {
					maxScore = allRollOutValues[j];
					nw = 1;
				} else if (allRollOutValues[j] == maxScore) {
					++nw;
				}
			}
			// ── 6. Update WinsPerPair / TotalsPerPair ────────────────────
			for (int j = 0; j < allRollOutValues.length; ++j) {
				if (allRollOutValues[j] == maxScore) {
					// Tied winners split one share, so two tied players get 0.5 each. Every
					// opponent's sampled combo has its deal count increased whether it won or not.
					winsPerPair.get(j)[rollOutSelection[j]] += 1.0 / nw;
				}
				totalsPerPair.get(j)[rollOutSelection[j]] += +1.0;
			}
			// lastTick counts completed deals only, since a restart through continue does not
			// reach this line.
			++state.lastTick;
			return;
		}
	}

	/** Rollout for four-card hands, pot split between best high and best low. */
	private static void rollOutQuads(
			final EquityPanel state,
			final List<double[]> winsPerPair,
			final List<double[]> totalsPerPair,
			final int numOpponents,
			final long usedCards,
			final int[] cards,
			final int[] lowScratch,
			final int[] allRollOutValues,
			final int[] allRollOutLowValues,
			final List<byte[]> pairLists,
			final List<double[]> pairsWeights,
			final XoroshiroRandom rand,
			final int[] rollOutSelection,
			final int[][] randomOppCards,
			final int numRandomCards) {
		sampling:
		while (!state.closed) {
			// ── 1. Reset temporary used-cards bitmask ────────────────────────────────
			long tmpUsedCards0     = usedCards;

			// ── 2. Sample one concrete four-card hand per opponent from their weighted range ────
			for (int i = 0; i < numOpponents; ++i) {
				final byte[] totalPermutations = pairLists.get(i);
				final double[] relativeWeights = pairsWeights.get(i);
				int selection = rand.nextInt(relativeWeights.length);
				if (relativeWeights[selection] < 1.0 && rand.nextDouble() > relativeWeights[selection]) {
					while (relativeWeights[selection = rand.nextInt(relativeWeights.length)] < 1.0
						   && rand.nextDouble() > relativeWeights[selection]) {
					}
				}
				// Four bytes per combo, so selection 3 reads bytes 12 to 15.
				final int idx = selection << 2;
				if (isBitSet(tmpUsedCards0, totalPermutations[idx])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 1])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 2])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 3])) {
					// Hand conflicts with board or previous opponents — resample all opponents.
					continue sampling;
				}
				rollOutSelection[i] = selection;
				randomOppCards[i][0] = totalPermutations[idx];
				randomOppCards[i][1] = totalPermutations[idx + 1];
				randomOppCards[i][2] = totalPermutations[idx + 2];
				randomOppCards[i][3] = totalPermutations[idx + 3];
				// ── 3. Add sampled opponent cards to used-cards mask ─────────────
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][0]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][1]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][2]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][3]);
			}
			// ── 4. Deal remaining board cards from deck ──────────────────
			for (int s = numRandomCards - 1; s >= 0; --s) {
				int tmpCard;
				for (tmpCard = rand.nextInt(52); isBitSet(tmpUsedCards0, tmpCard); tmpCard = rand.nextInt(52)) {
				}
				// With four hole cards the board occupies cards[4] to cards[8], so unknown cards
				// are written after the known ones from slot 4 onward.
				cards[4 + (5 - numRandomCards) + s] = tmpCard;
				tmpUsedCards0 = setBit(tmpUsedCards0, cards[4 + (5 - numRandomCards) + s]);
			}
			// ── 5. Evaluate all hands ───────────────────
			int maxScoreHi = Integer.MIN_VALUE;
			int nwHi = 1;
			// Short.MAX_VALUE serves as the no-low sentinel: a lower low rank is better, and only
			// a value below it can set nwLo.
			int minScoreLo = Short.MAX_VALUE;
			int nwLo = 0;
			int[] oppCards;
			for (int j = 0; j < numOpponents; ++j) {
				oppCards = randomOppCards[j];
				// Each opponent's hole cards are copied into slots 0 to 3 so the evaluators see
				// that player's full nine-card set.
				cards[0] = oppCards[0];
				cards[1] = oppCards[1];
				cards[2] = oppCards[2];
				cards[3] = oppCards[3];
				// With four hole cards the array has 9 slots, so the nine-card evaluator runs. Its
				// result is negated so the same larger-wins comparison used for the high half
				// applies.
				allRollOutValues[j] = (cards.length == 7) ? HandRanker.rankSeven(cards) : -HandRankTables.evaluateNineCards(cards);
				if (allRollOutValues[j] > maxScoreHi) {
					maxScoreHi = allRollOutValues[j];
					nwHi = 1;
				} else if (allRollOutValues[j] == maxScoreHi) {
					++nwHi;
				}

				allRollOutLowValues[j] = HandRankTables.bestSubsetRank(cards, lowScratch);
				if (allRollOutLowValues[j] < minScoreLo) {
					minScoreLo = allRollOutLowValues[j];
					nwLo = 1;
				} else if (allRollOutLowValues[j] == minScoreLo && minScoreLo != Short.MAX_VALUE) {
					++nwLo;
				}
			}
			++state.lastTick;
			for (int j = 0; j < allRollOutValues.length; ++j) {
				// When a low exists the pot halves. A player who wins high alone and ties low with
				// one other gets (1 + 0.5) / 2 = 0.75; with no low, a lone high winner gets 1.
				double equity = 0.0;
				if (allRollOutValues[j] == maxScoreHi) {
					equity += 1.0 / nwHi;
				}
				if (nwLo > 0) {
					if (allRollOutLowValues[j] == minScoreLo) {
						equity += 1.0 / nwLo;
					}
					equity /= 2.0;
				}
				winsPerPair.get(j)[rollOutSelection[j]] += equity;
				totalsPerPair.get(j)[rollOutSelection[j]] += 1.0;
			}
			return;
		}
	}

	/** Rollout for four-card hands, high only, using a precomputed board key from {@link HandRankTables}. */
	private static void rollOutQuadsFast(
			final EquityPanel state,
			final List<double[]> winsPerPair,
			final List<double[]> totalsPerPair,
			final int numOpponents,
			final long usedCards,
			final int[] cards,
			final int[] allRollOutValues,
			final List<byte[]> pairLists,
			final List<double[]> pairsWeights,
			final XoroshiroRandom rand,
			final int[] rollOutSelection,
			final int[][] randomOppCards,
			final int numRandomCards) {
		sampling:
		while (!state.closed) {
			// ── 1. Reset temporary used-cards bitmask ────────────────────────────────
			long tmpUsedCards0 = usedCards;

			// ── 2. Sample one concrete four-card hand per opponent from their weighted range ────
			for (int i = 0; i < numOpponents; ++i) {
				final byte[] totalPermutations = pairLists.get(i);
				final double[] relativeWeights = pairsWeights.get(i);
				int selection = rand.nextInt(relativeWeights.length);
				if (relativeWeights[selection] < 1.0 && rand.nextDouble() > relativeWeights[selection]) {
					while (relativeWeights[selection = rand.nextInt(relativeWeights.length)] < 1.0
						   && rand.nextDouble() > relativeWeights[selection]) {
					}
				}
				final int idx = selection << 2;
				if (isBitSet(tmpUsedCards0, totalPermutations[idx])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 1])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 2])
					|| isBitSet(tmpUsedCards0, totalPermutations[idx + 3])) {
					// Hand conflicts with board or previous opponents — resample all opponents.
					continue sampling;
				}
				rollOutSelection[i] = selection;
				randomOppCards[i][0] = totalPermutations[idx];
				randomOppCards[i][1] = totalPermutations[idx + 1];
				randomOppCards[i][2] = totalPermutations[idx + 2];
				randomOppCards[i][3] = totalPermutations[idx + 3];
				// ── 3. Add sampled opponent cards to used-cards mask ─────────────
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][0]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][1]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][2]);
				tmpUsedCards0 = setBit(tmpUsedCards0, randomOppCards[i][3]);
			}
			// ── 4. Deal remaining board cards from deck ──────────────────
			for (int s = numRandomCards - 1; s >= 0; --s) {
				int tmpCard;
				for (tmpCard = rand.nextInt(52); isBitSet(tmpUsedCards0, tmpCard); tmpCard = rand.nextInt(52)) {
				}
				cards[4 + (5 - numRandomCards) + s] = tmpCard;
				tmpUsedCards0 = setBit(tmpUsedCards0, cards[4 + (5 - numRandomCards) + s]);
			}
			// ── 5. Evaluate all hands ───────────────────
			int maxScoreHi = Integer.MIN_VALUE;
			int nwHi = 1;
			// The flush suit is computed once per deal and passed to each opponent's evaluation.
			final int flushSuit = HandRankTables.flushSuit(cards);
			for (int j = 0; j < numOpponents; ++j) {
				final int[] oppCards = randomOppCards[j];
				cards[0] = oppCards[0];
				cards[1] = oppCards[1];
				cards[2] = oppCards[2];
				cards[3] = oppCards[3];
				// The score is negated so the smallest evaluator value becomes the maximum, and
				// the larger-wins tie counting below applies.
				allRollOutValues[j] = -HandRankTables.evaluateWithSuit(cards, flushSuit);
				if (allRollOutValues[j] > maxScoreHi) {
					maxScoreHi = allRollOutValues[j];
					nwHi = 1;
				} else if (allRollOutValues[j] == maxScoreHi) {
					++nwHi;
				}
			}
			++state.lastTick;
			for (int j = 0; j < allRollOutValues.length; ++j) {
				if (allRollOutValues[j] == maxScoreHi) {
					// The same split as the two-card path: tied high hands share one unit, and
					// every sampled combo gets one more deal counted.
					winsPerPair.get(j)[rollOutSelection[j]] += 1.0 / nwHi;
				}
				totalsPerPair.get(j)[rollOutSelection[j]] += +1.0;
			}
			System.lineSeparator();
			return;
		}
	}

	/**
	 * Returns true if {@code cardToCompare} is contained in {@code cards}.
	 */
    public static boolean containsCard(final Card cardToCompare, final Card[] cards) {
        // A linear scan using sameAs, so an empty array gives false.
        for (final Card c : cards) {
            if (cardToCompare.sameAs(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enumerates every two-card start, flop, turn and river and reads each river strength from
     * Accumulator.riverTable. The turn table stores the mean squared river strength, the flop
     * table the mean squared turn average, and the preflop table the mean squared flop average.
     * For example, rivers of 0.2 and 0.6 give (0.04 + 0.36) / 2 = 0.2.
     */
    public static void buildTables(final boolean LowBall) {
        Accumulator.loadTables();
        // The maps are pre-sized with load factor 1.0 to limit rehashing while millions of keys
        // are inserted.
        final TLongDoubleHashMap MapRiver = new TLongDoubleHashMap(14661258, 1.0f);
        final TLongDoubleHashMap MapTurn = new TLongDoubleHashMap(3635295, 1.0f);
        final TLongDoubleHashMap MapFlop = new TLongDoubleHashMap(418133, 1.0f);
        final TLongDoubleHashMap MapPreFlop = new TLongDoubleHashMap(170, 1.0f);
        final Card[] buf = new Card[7];
        for (int i = 0; i < 7; ++i) buf[i] = new Card(0, 0);
        final int[] suitCounts = new int[4];
        final Card[] board = new Card[7];
        final List<Card[]> preFlops = Deck.allPairs();
        for (final Card[] preFlop : preFlops) {
            System.lineSeparator();
            final Long PreFlopSum = new PokerHand(preFlop, (byte) 0).handKey();
            double FlopAv = 0.0;
            double totalFlops = 0.0;
            board[0] = preFlop[0];
            board[1] = preFlop[1];
            final List<Card[]> flops = Deck.triplesExcluding(preFlop);
            for (final Card[] flop : flops) {
                ++totalFlops;
                // The suit counts are cleared before each key computation so counts from the
                // previous hand do not carry into the next key.
                Arrays.fill(suitCounts, 0);
                final long FlopKey = PokerHand.canonicalKeyOfSize(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2] }, buf, suitCounts, 5);
                double TurnAv = 0.0;
                double subVariance = 0.0;
                double totalTurns = 0.0;
                board[2] = flop[0];
                board[3] = flop[1];
                board[4] = flop[2];
                final List<Card> turns = Deck.cardsExcluding(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2] });
                for (final Card turn : turns) {
                    ++totalTurns;
                    Arrays.fill(suitCounts, 0);
                    final long TurnKey = PokerHand.canonicalKeyOfSize(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2], turn }, buf, suitCounts, 6);
                    double RiverAv = 0.0;
                    double subSubVariance = 0.0;
                    double totalRivers = 0.0;
                    board[5] = turn;
                    final List<Card> rivers = Deck.cardsExcluding(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2], turn });
                    for (final Card river : rivers) {
                        ++totalRivers;
                        board[6] = river;
                        final long RiverKey = PokerHand.sevenCardKey(board, suitCounts);
                        final double Strength = Accumulator.riverTable.get(RiverKey);
                        RiverAv += Strength;
                        subSubVariance += Strength * Strength;
                    }
                    RiverAv /= totalRivers;
                    // put overwrites, so when several turns share one key, the last one enumerated
                    // decides the stored value.
                    MapTurn.put(TurnKey, subSubVariance / totalRivers);
                    TurnAv += RiverAv;
                    subVariance += RiverAv * RiverAv;
                }
                TurnAv /= totalTurns;
                MapFlop.put(FlopKey, subVariance / totalTurns);
                FlopAv += TurnAv * TurnAv;
            }
            FlopAv /= totalFlops;
            MapPreFlop.put(PreFlopSum, FlopAv);
        }
        // The LowBall flag selects the variance subdirectory; otherwise the files go to the
        // default AppDirectory.
        AppDirectory outFile = LowBall ? new AppDirectory(TableNames.varianceDir(new char[] {})) : new AppDirectory();
        try {
            saveObjectFile(new AppDirectory(outFile, TableNames.varianceRiver(new char[] {})), MapRiver);
            saveObjectFile(new AppDirectory(outFile, TableNames.varianceTurn(new char[] {})), MapTurn);
            saveObjectFile(new AppDirectory(outFile, TableNames.varianceFlop(new char[] {})), MapFlop);
            saveObjectFile(new AppDirectory(outFile, TableNames.variancePreFlop(new char[] {})), MapPreFlop);
        } catch (Exception e) {
            // sneakyThrow lets checked write failures escape without a throws clause on this
            // method.
            throw sneakyThrow(e);
        }
	}

    /**
     * Computes exact equities by enumeration. Each river strength comes from comparing the
     * player's seven cards against every opponent two-card hand left over, and turn, flop and
     * preflop values are plain means of the level below. Results are stored per key and written to
     * the equity files.
     */
    public static void buildTablesFull(final boolean LowBall) {
        final TLongDoubleHashMap MapRiver = new TLongDoubleHashMap();
        final TLongDoubleHashMap MapTurn = new TLongDoubleHashMap();
        final TLongDoubleHashMap MapFlop = new TLongDoubleHashMap();
        final TLongDoubleHashMap MapPreFlop = new TLongDoubleHashMap();
        HandRanker.init();
        final Card[] buf = new Card[7];
        for (int i = 0; i < 7; ++i) buf[i] = new Card(0, 0);
        final int[] suitCounts = new int[4];
        // Scratch buffers are reused across all comparisons. Slots 2 to 6 of the card arrays hold
        // the board, and slots 0 and 1 are switched between opponent and player.
        final int[] scratch5 = new int[5];
        final int[] columnCards = new int[7];
        final int[] imageCards = new int[7];
        final int[] scratch7 = new int[7];
        final Card[] board = new Card[7];
        final List<Card[]> preFlops = Deck.allPairs();
        for (final Card[] preFlop : preFlops) {
            System.lineSeparator();
            final long PreFlopSum = new PokerHand(preFlop, (byte) 0).handKey();
            double FlopAv = 0.0;
            double totalFlops = 0.0;
            board[0] = preFlop[0];
            board[1] = preFlop[1];
            final List<Card[]> flops = Deck.triplesExcluding(preFlop);
            for (final Card[] flop : flops) {
                ++totalFlops;
                Arrays.fill(suitCounts, 0);
                final long FlopKey = PokerHand.canonicalKeyOfSize(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2] }, buf, suitCounts, 5);
                double TurnAv = 0.0;
                double totalTurns = 0.0;
                board[2] = flop[0];
                board[3] = flop[1];
                board[4] = flop[2];
                final List<Card> turns = Deck.cardsExcluding(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2] });
                for (final Card turn : turns) {
                    ++totalTurns;
                    Arrays.fill(suitCounts, 0);
                    final long TurnKey = PokerHand.canonicalKeyOfSize(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2], turn }, buf, suitCounts, 6);
                    double RiverAv = 0.0;
                    double totalRivers = 0.0;
                    board[5] = turn;
                    final List<Card> rivers = Deck.cardsExcluding(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2], turn });
                    for (final Card river : rivers) {
                        ++totalRivers;
                        board[6] = river;
                        final long RiverKey = PokerHand.sevenCardKey(board, suitCounts);
                        double Strength = 0.0;
                        // A river key already computed reuses its stored strength instead of
                        // enumerating every opponent again.
                        if (!MapRiver.containsKey(RiverKey)) {
                            imageCards[2] = flop[0].imageIndex();
                            imageCards[3] = flop[1].imageIndex();
                            imageCards[4] = flop[2].imageIndex();
                            imageCards[5] = turn.imageIndex();
                            imageCards[6] = river.imageIndex();
                            columnCards[2] = flop[0].columnIndex();
                            columnCards[3] = flop[1].columnIndex();
                            columnCards[4] = flop[2].columnIndex();
                            columnCards[5] = turn.columnIndex();
                            columnCards[6] = river.columnIndex();
                            final List<Card[]> opponents = Deck.pairsExcluding(new Card[] { preFlop[0], preFlop[1], flop[0], flop[1], flop[2], turn, river });
                            double wins = 0.0;
                            double losses = 0.0;
                            double draws = 0.0;
                            for (final Card[] opponent : opponents) {
                                int holdScore;
                                int opponentScore;
                                // LowBall compares column-indexed cards with HandScorerWeighted,
                                // and otherwise image-indexed cards with HandRanker. In both cases
                                // the higher score wins here.
                                if (LowBall) {
                                    columnCards[0] = opponent[0].columnIndex();
                                    columnCards[1] = opponent[1].columnIndex();
                                    opponentScore = HandScorerWeighted.score(columnCards, scratch5, scratch7);
                                    columnCards[0] = preFlop[0].columnIndex();
                                    columnCards[1] = preFlop[1].columnIndex();
                                    holdScore = HandScorerWeighted.score(columnCards, scratch5, scratch7);
                                }
                                else {
                                    imageCards[0] = opponent[0].imageIndex();
                                    imageCards[1] = opponent[1].imageIndex();
                                    opponentScore = HandRanker.rankSeven(imageCards);
                                    imageCards[0] = preFlop[0].imageIndex();
                                    imageCards[1] = preFlop[1].imageIndex();
                                    holdScore = HandRanker.rankSeven(imageCards);
                                }
                                if (holdScore > opponentScore) ++wins;
                                else if (opponentScore > holdScore) ++losses;
                                else ++draws;
                            }
                            // Draws count half. For example, 600 wins, 30 draws and 360 losses
                            // give (600 + 15) / 990, about 0.621.
                            Strength = (wins + draws / 2.0) / (wins + losses + draws);
                            MapRiver.put(RiverKey, Strength);
                        }
                        else Strength = MapRiver.get(RiverKey);
                        RiverAv += Strength;
                    }
                    RiverAv /= totalRivers;
                    // The containsKey guards keep the first value stored for a key when later
                    // hands map to the same key.
                    if (!MapTurn.containsKey(TurnKey)) MapTurn.put(TurnKey, RiverAv);
                    TurnAv += RiverAv;
                }
                TurnAv /= totalTurns;
                if (!MapFlop.containsKey(FlopKey)) MapFlop.put(FlopKey, TurnAv);
                FlopAv += TurnAv;
            }
            FlopAv /= totalFlops;
            if (!MapPreFlop.containsKey(PreFlopSum)) MapPreFlop.put(PreFlopSum, FlopAv);
        }
        for (final Card[] preFlop : (List<Card[]>) Deck.allPairs()) {
            new PokerHand(preFlop, (byte) 0);
            System.lineSeparator();
        }
        // The LowBall flag selects the equity subdirectory; otherwise the default AppDirectory is
        // used.
        AppDirectory outFile = LowBall ? new AppDirectory(TableNames.equityDir(new char[] {})) : new AppDirectory();
        try {
            saveObjectFile(new AppDirectory(outFile, TableNames.equityRiver(new char[] {})), MapRiver);
            saveObjectFile(new AppDirectory(outFile, TableNames.equityTurn(new char[] {})), MapTurn);
            saveObjectFile(new AppDirectory(outFile, TableNames.equityFlop(new char[] {})), MapFlop);
            saveObjectFile(new AppDirectory(outFile, TableNames.equityPreFlop(new char[] {})), MapPreFlop);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static final Object loadObject(final String filename) {
        // The name is resolved through AppDirectory, and like loadObjectFile this returns null if
        // neither the compressed nor the plain read succeeds.
        return loadObjectFile(new AppDirectory(filename));
    }

    /**
     * Load a serialized object from {@code filename} inside {@code dir}.
     */
    public static final Object loadObjectAt(final File dir, final String filename) {
        // This returns null on any read failure, because loadObjectFile catches every exception.
        return loadObjectFile(new File(dir, filename));
    }

    public final static Object loadObjectFromZip(final ZipFile zip, final String entryName, final String label) {
        try {
            // Any failure inside readObject comes back as null, so only exceptions thrown while
            // opening the entry are rethrown here.
            final InputStream objInput = new ProgressInputStream(zip, entryName, label);
            return HoldemEquity.readObject(objInput);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Reads a serialized object from a stream; returns null on failure
    public static final Object readObject(final InputStream objInput) {
        // The 64 KiB buffer cuts small reads. Closing the ObjectInputStream also closes objInput,
        // so callers must not reuse that stream.
        try (ObjectInputStream oInput = new ObjectInputStream(new BufferedInputStream(objInput, 65536))) {
            return oInput.readObject();
        } catch (Exception ioe) {
            return null;
        }
    }

    // Reads a serialized object through a ProgressInputStream; returns null on failure
    public final static Object readObjectProtected(final InputStream objInput, final String entryname, final long entrySize) {
        // Unlike readObject there is no extra buffer; the ProgressInputStream is the only wrapper,
        // and closing it releases objInput.
        try (ObjectInputStream oInput = new ObjectInputStream(new ProgressInputStream(objInput, entryname, entrySize))) {
            return oInput.readObject();
        } catch (Exception ioe) {
            return null;
        }
    }

    /**
     * Reads a deflate-compressed serialized object from a file.
     *
     * @param filename <code>File</code> file to read from
     */
    static final Object readCompressedFile(File filename) {
        // Any exception, including data that is not deflate-compressed, yields null, which
        // loadObjectFile uses to fall back to a plain read.
        try (InputStream fileInput = new ProgressFileInputStream(filename); ObjectInputStream oInput = new ObjectInputStream(new InflaterInputStream(fileInput))) {
            return oInput.readObject();
        } catch (Exception ioe) {
            return null;
        }
    }

    // Reads a serialized object from a file, trying the compressed form first
    public final static Object loadObjectFile(File filename) {
        final Object load;
        // If the compressed read gives null, the file is reopened and read as plain serialization.
        // A compressed file that holds a serialized null therefore also falls through, and that
        // plain read then fails and returns null.
        if ((load = readCompressedFile(filename)) != null) return (load);
        try (InputStream fileInput = new ProgressFileInputStream(filename); ObjectInputStream oInput = new ObjectInputStream(new BufferedInputStream(fileInput, 65536))) {
            final Object ret = oInput.readObject();
            System.lineSeparator();
            return ret;
        } catch (Exception ioe) {
            return null;
        }
    }

    public final static void saveObjectAt(File dir, String filename, Object obj) {
        // The file is written uncompressed, so loading it later goes through loadObjectFile's
        // fallback path.
        saveObjectFile(new File(dir, filename), obj);
    }

    public final static void writeObject(OutputStream dataOut, Object object) {
        // Closing the ObjectOutputStream flushes the buffer and also closes dataOut, so the
        // caller's stream is unusable afterwards.
        try (ObjectOutputStream oOutput = new ObjectOutputStream(new BufferedOutputStream(dataOut, 65536))) {
            oOutput.writeObject(object);
        } catch (Exception ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * The format is a 4-byte length followed by that many 8-byte doubles, in DataInputStream
     * big-endian order. A negative length marks a null row, so a row of 2 takes 20 bytes.
     */
    private final static double[] readDoubleArray(DataInputStream in) {
        try {
            final int l = in.readInt();
            if (l < 0) return null;
            final double[] ret = new double[l];
            for (int i = 0; i < l; ++i) ret[i] = in.readDouble();
            return ret;
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * A row count comes first, then each row in readDoubleArray's format, and rows may be null.
     * IOExceptions rethrown from readDoubleArray are caught here, printed, and turned into a null
     * result.
     */
    public final static double[][] readDoubleMatrix(InputStream dataIn) {
        try (DataInputStream oInput = new DataInputStream(new BufferedInputStream(dataIn, 65536))) {
            final int rows = oInput.readInt();
            final double[][] ret = new double[rows][];
            for (int i = 0; i < ret.length; ++i) {
                ret[i] = readDoubleArray(oInput);
            }
            return ret;
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the object to a file
     *
     * @param filename <code>File</code> file to save to
     * @param obj      <code>Object</code> object to save
	 */
    public final static void saveObjectFile(File filename, Object obj) {
        // Missing parent directories are created first; a bare file name has no parent, and
        // nothing is created.
        if (filename.getParentFile() != null) filename.getParentFile().mkdirs();
        // This writes plain serialization with a 64 KiB buffer, and any failure is rethrown
        // unchecked.
        try (ObjectOutputStream oOutput = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename), 65536))) {
            oOutput.writeObject(obj);
        } catch (Exception ioe) {
            throw sneakyThrow(ioe);
        }
	}

    /**
     * The flattening is row-major and takes every row's length from row 0, so a 2 by 3 matrix puts
     * element [1][2] at index 5. An empty outer array throws on matrix[0].
     */
    public static int[] flatten(final int[][] matrix) {
        final int[] flat = new int[matrix.length * matrix[0].length];
        for (int i = 0; i < matrix.length; ++i) {
            for (int k = 0; k < matrix[0].length; ++k) {
                flat[i * matrix[0].length + k] = matrix[i][k];
            }
        }
        return flat;
	}

    static final Object readCompressedObject(final InputStream objInput) {
        // This is the stream form of readCompressedFile: the input must be deflate-compressed, and
        // any failure gives null.
        try (ObjectInputStream reader = new ObjectInputStream(new InflaterInputStream(objInput))) {
            return reader.readObject();
        } catch (Exception ioe) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged. The method
        // never returns normally; its RuntimeException return type only lets callers write throw
        // sneakyThrow(e) in method bodies.
        throw (T) thrown;
    }

}
