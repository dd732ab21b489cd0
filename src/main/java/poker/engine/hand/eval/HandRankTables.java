/*
 * Builds precomputed rank tables and uses them to score hands made of exactly two hole cards and
 * three board cards, keeping the smaller table value whenever two candidates are compared.
 * initTables fills two tables from RankTables.rankFive, and fills a third, packed table of five
 * distinct small ranks when game type 2 is selected. fiveRankTable is keyed by a hole pair and a
 * board triple over values 0..25, where 13..25 mark one chosen suit so flushes can be scored.
 * sevenRankTable is keyed by four hole ranks and three board ranks with suits ignored. The
 * evaluate methods sort values with fixed compare-swap sequences, turn them into multiset indices,
 * and take the minimum over every hole pair and board triple. initTables has to run before any
 * evaluate method, because until then the tables are zero-filled.
 */
package poker.engine.hand.eval;

import app.ui.StrategyPanel;

import java.util.Arrays;

public final class HandRankTables
{
    /**
     * Indexed by pairIndexWide(hole pair) * 3276 + tripleIndex(board triple), both over values
     * 0..25, where 13..25 stand for cards of the suit being tested for a flush; entries initTables
     * does not write stay 0.
     */
    private static short[] fiveRankTable;
    /**
     * Indexed by quadIndex(four sorted hole ranks) * 455 + tripleIndexSmall(three sorted board
     * ranks); each entry already holds the best of the six hole pairs for that board triple, so
     * readers only need the minimum over board triples.
     */
    private static short[] sevenRankTable;
    /**
     * Raised at the start of the build; because initTables holds the class lock for the whole
     * build, a second caller waits and then returns at the guard.
     */
    private static boolean initialized;
    /**
     * Built lazily by initRank5Table and null until then; one entry for each combination of five
     * 3-bit rank fields.
     */
    private static short[] rank5Table;
    /**
     * pairOffsets[pairIndex(a, b)] is where the block of four-rank groups starting with a, b
     * begins in quadIndex's numbering; all zero until initTables fills it.
     */
    private static final int[] pairOffsets;
    
    static {
        // 1149876 = 351 sorted pairs over 26 values times 3276 sorted triples over 26 values.
        HandRankTables.fiveRankTable = new short[1149876];
        // 828100 = 1820 sorted four-rank groups over 13 ranks times 455 sorted triples over 13
        // ranks.
        HandRankTables.sevenRankTable = new short[828100];
        HandRankTables.initialized = false;
        // 91 is the number of pairs a <= b over 13 ranks, which is the range of pairIndex.
        pairOffsets = new int[91];
    }
    
    /**
     * Cards are numbered rank + 13 * suit, with rank 0..12 and suit 0..3. The modulo lets a full
     * card number or a value 13..25 be passed in and still yield its rank, so makeCard(card, 1)
     * maps any card to rank + 13. Example: card 30 (suit 2, rank 4) becomes 17.
     */
    private static final int makeCard(final int rank, final int suit) {
        return rank % 13 + suit * 13;
    }
    
    /**
     * Fills pairOffsets, fiveRankTable and sevenRankTable once per process, and fills rank5Table
     * when gameType is 2. The evaluate methods read these arrays without checking the flag, so
     * this call must come first; before it, every lookup returns 0 from the zero-filled arrays.
     */
    public static synchronized void initTables() {
        // game type 2 also needs the low-rank table
        if (StrategyPanel.gameType == 2) {
            // This call sits ahead of the initialized guard, so the small-rank table is still
            // built on a later call even if the main tables already exist; initRank5Table has its
            // own guard against rebuilding.
            initRank5Table();
        }
        if (HandRankTables.initialized) {
            return;
        }
        HandRankTables.initialized = true;
        // offset counts the (third, fourth) pairs of every earlier (first, second) pair, so each
        // stored value is the start of that pair's block. Example: (0,0) gets 0, and since second
        // = 0 allows 91 pairs third <= fourth, (0,1) gets 91.
        int offset = 0;
        for (int first = 0; first < 13; ++first) {
            for (int second = first; second < 13; ++second) {
                HandRankTables.pairOffsets[pairIndex(first, second)] = offset;
                for (int third = second; third < 13; ++third) {
                    for (int fourth = third; fourth < 13; ++fourth) {
                        // The inner loops only count; after all 91 pairs, offset reaches 1820, the
                        // number of sorted four-rank groups.
                        ++offset;
                    }
                }
            }
        }
        // The loops below call rankFive with cardCodes, so RankTables has to be initialized first.
        RankTables.initialize();
        final int[] codes = RankTables.cardCodes;
        // ranks and hand are scratch arrays shared by both build loops; every slot a loop uses is
        // rewritten before it is read.
        final int[] ranks = new int[7];
        final int[] hand = new int[7];
        // two hole ranks and three board ranks; values 13..25 mark cards of the flush suit
        for (ranks[0] = 0; ranks[0] < 26; ++ranks[0]) {
            // ranks[0..1] run over sorted pairs and ranks[2..4] over sorted triples, the same
            // order the lookup methods produce by sorting before they index.
            for (ranks[1] = ranks[0]; ranks[1] < 26; ++ranks[1]) {
                for (ranks[2] = 0; ranks[2] < 26; ++ranks[2]) {
                    for (ranks[3] = ranks[2]; ranks[3] < 26; ++ranks[3]) {
                        for (ranks[4] = ranks[3]; ranks[4] < 26; ++ranks[4]) {
                            // A flush-suit value becomes a card of suit 0, and every other rank
                            // goes to suit 1, 2, 3, 1, 2 by position. At most two plain cards
                            // share a suit, so only a hand whose five values are all 13..25 is
                            // scored as a flush. Example: ranks[k] = 17 gives card 4, while
                            // ranks[2] = 4 gives 4 + 3 * 13 = 43.
                            for (int k = 0; k < 5; ++k) {
                                if (ranks[k] / 13 == 1) {
                                    hand[k] = ranks[k] % 13;
                                }
                                else {
                                    hand[k] = makeCard(ranks[k], 1 + k % 3);
                                }
                            }
                            final short rank;
                            // Only results above zero are stored; every other entry keeps its
                            // default 0.
                            if ((rank = RankTables.rankFive(codes[hand[0]], codes[hand[1]], codes[hand[2]], codes[hand[3]], codes[hand[4]])) > 0) {
                                // Example: pair (2, 17) with triple (0, 1, 1) gives pairIndexWide
                                // 66 and tripleIndex 26, so the entry is 66 * 3276 + 26 = 216242.
                                HandRankTables.fiveRankTable[pairIndexWide(ranks[0], ranks[1]) * 3276 + tripleIndex(ranks[2], ranks[3], ranks[4])] = rank;
                            }
                        }
                    }
                }
            }
        }
        // four hole ranks and three board ranks, no flush possible
        for (ranks[0] = 0; ranks[0] < 13; ++ranks[0]) {
            for (ranks[1] = ranks[0]; ranks[1] < 13; ++ranks[1]) {
                for (ranks[2] = ranks[1]; ranks[2] < 13; ++ranks[2]) {
                    for (ranks[3] = ranks[2]; ranks[3] < 13; ++ranks[3]) {
                        for (ranks[4] = 0; ranks[4] < 13; ++ranks[4]) {
                            for (ranks[5] = ranks[4]; ranks[5] < 13; ++ranks[5]) {
                                for (ranks[6] = ranks[5]; ranks[6] < 13; ++ranks[6]) {
                                    for (int k = 0; k < 7; ++k) {
                                        // Suits cycle 1, 2, 3 by position, so the three board
                                        // cards always have three different suits and no
                                        // two-plus-three choice can be a flush.
                                        hand[k] = makeCard(ranks[k], 1 + k % 3);
                                    }
                                    // The six rankFive calls cover the six ways to take two of the
                                    // four hole cards, each with all three board cards, and the
                                    // smallest result is kept.
                                    short best = RankTables.rankFive(codes[hand[0]], codes[hand[1]], codes[hand[4]], codes[hand[5]], codes[hand[6]]);
                                    final short alt1;
                                    if ((alt1 = RankTables.rankFive(codes[hand[0]], codes[hand[2]], codes[hand[4]], codes[hand[5]], codes[hand[6]])) < best) {
                                        best = alt1;
                                    }
                                    final short alt2;
                                    if ((alt2 = RankTables.rankFive(codes[hand[0]], codes[hand[3]], codes[hand[4]], codes[hand[5]], codes[hand[6]])) < best) {
                                        best = alt2;
                                    }
                                    final short alt3;
                                    if ((alt3 = RankTables.rankFive(codes[hand[1]], codes[hand[2]], codes[hand[4]], codes[hand[5]], codes[hand[6]])) < best) {
                                        best = alt3;
                                    }
                                    final short alt4;
                                    if ((alt4 = RankTables.rankFive(codes[hand[1]], codes[hand[3]], codes[hand[4]], codes[hand[5]], codes[hand[6]])) < best) {
                                        best = alt4;
                                    }
                                    final short alt5;
                                    if ((alt5 = RankTables.rankFive(codes[hand[2]], codes[hand[3]], codes[hand[4]], codes[hand[5]], codes[hand[6]])) < best) {
                                        best = alt5;
                                    }
                                    // The store depends only on the last of the six results, alt5
                                    // (hole cards 2 and 3 with the board), being above zero.
                                    if (alt5 > 0) {
                                        // Example: hole ranks (0,0,1,1) give quadIndex 0 + 12 + 1
                                        // = 13 and board (0,0,1) gives tripleIndexSmall 1, so the
                                        // entry is 13 * 455 + 1 = 5916.
                                        HandRankTables.sevenRankTable[quadIndex(ranks[0], ranks[1], ranks[2], ranks[3]) * 455 + tripleIndexSmall(ranks[4], ranks[5], ranks[6])] = best;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each index holds five 3-bit ranks 0..7, with ranks[0] in the lowest bits, and each value is
     * packSortedRanks of those five ranks; after the first build, later calls return at the null
     * check.
     */
    private static void initRank5Table() {
        if (rank5Table != null) {
            return;
        }
        rank5Table = new short[32768];
        final int[] ranks = new int[5];
        // seen and sorted are scratch arrays reused by every packSortedRanks call rather than
        // allocated for each of the 32768 entries.
        final boolean[] seen = new boolean[8];
        final int[] sorted = new int[8];
        for (ranks[0] = 0; ranks[0] < 8; ++ranks[0]) {
            for (ranks[1] = 0; ranks[1] < 8; ++ranks[1]) {
                for (ranks[2] = 0; ranks[2] < 8; ++ranks[2]) {
                    for (ranks[3] = 0; ranks[3] < 8; ++ranks[3]) {
                        for (ranks[4] = 0; ranks[4] < 8; ++ranks[4]) {
                            System.arraycopy(ranks, 0, sorted, 0, 5);
                            // Example: ranks 3, 4, 0, 1, 2 give index 3 + 32 + 0 + 512 + 8192 =
                            // 8739, which stores the packed value of {0,1,2,3,4}, 18058.
                            rank5Table[ranks[0] + (ranks[1] << 3) + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[4] << 12)] = packSortedRanks(ranks, seen, sorted);
                        }
                    }
                }
            }
        }
    }

    // packs five distinct ranks, highest first; duplicates give the worst value
    private static short packSortedRanks(final int[] ranks, final boolean[] seen, final int[] sorted) {
        // seen has to be cleared on each call because the same array is shared across calls.
        Arrays.fill(seen, false);
        for (int i = 0; i < 5; ++i) {
            // Ranks must be below 8 to index seen. A repeat returns 32767, which is above every
            // packed value; the largest packed value is 32099, for {3,4,5,6,7}.
            if (seen[ranks[i]]) {
                return Short.MAX_VALUE;
            }
            seen[ranks[i]] = true;
            sorted[i] = ranks[i];
        }
        Arrays.sort(sorted, 0, 5);
        // The highest rank goes into the top bits, so comparing packed values compares the highest
        // ranks first, then the next highest, and so on; a smaller value means a lower set.
        // Example: {0,1,2,3,4} packs to 16384 + 1536 + 128 + 8 + 0 = 18058.
        return (short)((sorted[4] << 12) + (sorted[3] << 9) + (sorted[2] << 6) + (sorted[1] << 3) + sorted[0]);
    }

    /**
     * Scans cards from start and returns the suit of the first card that would be the third of its
     * suit, or -1 if no suit reaches three. Example: suits 0, 1, 0, 0 return 0 at the fourth card.
     * suitCounts needs at least four slots and keeps the counts up to where the scan stopped.
     */
    public static final int firstRepeatedSuit(final int[] cards, final int start, final int[] suitCounts) {
        // The counters are reset here, so the caller can reuse one suitCounts array across calls.
        suitCounts[3] = (suitCounts[2] = (suitCounts[1] = (suitCounts[0] = 0)));
        for (int i = start; i < cards.length; ++i) {
            if (suitCounts[cards[i] / 13] >= 2) {
                return cards[i] / 13;
            }
            ++suitCounts[cards[i] / 13];
        }
        return -1;
    }
    
    // suit with at least three board cards, or -1
    public static final int flushSuit(final int[] cards) {
        // Only cards[4..8] go into the mask, one bit per card number 0..51; a repeated card sets
        // its bit only once.
        final long mask = 1L << cards[4] | 1L << cards[5] | 1L << cards[6] | 1L << cards[7] | 1L << cards[8];
        // Each constant covers the 13 bits of one suit: bits 39..51, 26..38, 13..25 and 0..12.
        // With five cards at most one suit can reach three, so the order of the checks does not
        // change the result.
        if (Long.bitCount(mask & 0xfff8000000000L) >= 3) {
            return 3;
        }
        if (Long.bitCount(mask & 0x7ffc000000L) >= 3) {
            return 2;
        }
        if (Long.bitCount(mask & 0x3ffe000L) >= 3) {
            return 1;
        }
        if (Long.bitCount(mask & 0x1fffL) >= 3) {
            return 0;
        }
        return -1;
    }
    
    /**
     * Expects four hole cards in cards[0..3] and five board cards in cards[4..8]. The flush suit
     * comes from the board alone, and evaluateSuitedCards then checks whether the hole cards can
     * join it.
     */
    public static int evaluateNineCards(final int[] cards) {
        return evaluateSuitedCards(cards[0], 
        		cards[1], 
        		cards[2], 
        		cards[3], 
        		cards[4], 
        		cards[5], 
        		cards[6], 
        		cards[7], 
        		cards[8], 
        		flushSuit(cards));
    }

    /**
     * ranks[0..1] hold the two hole ranks and ranks[2..count-1] hold the board ranks. Count 5
     * gives one lookup, count 6 gives the four ways to pick three of four board ranks, and any
     * other count is treated as 7, with the ten ways to pick three of five. The hole ranks always
     * sit in the lowest fields, matching initRank5Table's index layout.
     */
    private static final int lookupRankSubsets(final int[] ranks, final int count) {
        final short[] table = HandRankTables.rank5Table;
        // The hole part of the index is the same for every board triple, so it is computed once.
        final int holePart = ranks[0] + (ranks[1] << 3);
        if (count == 5) {
            return table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[4] << 12)];
        }
        if (count == 6) {
            short best = table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[4] << 12)];
            short alt;
            if ((alt = table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[5] << 12)]) < best) {
                best = alt;
            }
            if ((alt = table[holePart + (ranks[2] << 6) + (ranks[4] << 9) + (ranks[5] << 12)]) < best) {
                best = alt;
            }
            if ((alt = table[holePart + (ranks[3] << 6) + (ranks[4] << 9) + (ranks[5] << 12)]) < best) {
                best = alt;
            }
            return best;
        }

        // The ten board triples come from slots 2..6 in lexicographic order. Any choice that
        // repeats a rank among its five values reads 32767, so it never beats a choice of five
        // distinct ranks.
        short best = table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[4] << 12)];
        short alt;
        if ((alt = table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[5] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[2] << 6) + (ranks[3] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[2] << 6) + (ranks[4] << 9) + (ranks[5] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[2] << 6) + (ranks[4] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[2] << 6) + (ranks[5] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[3] << 6) + (ranks[4] << 9) + (ranks[5] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[3] << 6) + (ranks[4] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[3] << 6) + (ranks[5] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        if ((alt = table[holePart + (ranks[4] << 6) + (ranks[5] << 9) + (ranks[6] << 12)]) < best)
            best = alt;
        return best;
    }

    // ace counts as 0, two to eight as 1..7, anything higher as 8
    private static final int rankStep(final int card) {
        final int rank;
        // Example: card 25 has rank 12 and gives 0, card 18 has rank 5 and gives 6, and card 20
        // has rank 7 and gives 8, which callers skip.
        if ((rank = card % 13) == 12) {
            return 0;
        }
        if (rank < 7) {
            return rank + 1;
        }
        return 8;
    }
    
    /**
     * Scores the lowest set of five distinct small ranks made of exactly two hole cards and three
     * board cards, where rankStep maps each card and cards whose step is 8 are ignored. ranks is
     * scratch space: slots 0..1 take the hole pair being tried, board steps start at slot 2, and
     * qualifying hole steps are stored after the board, so it needs room for 2 + board count + 4.
     */
    public static final int bestSubsetRank(final int[] cards, final int[] ranks) {
        // Called here as well, so this method works even when initTables did not build the
        // small-rank table.
        initRank5Table();
        // count starts at 2 because slots 0 and 1 are reserved for the hole pair.
        int count = 2;
        // Cards from index 4 onward are the board, and their qualifying steps fill ranks[2..].
        for (int i = 4; i < cards.length; ++i) {
            final int step;
            if ((step = rankStep(cards[i])) < 8) {
                ranks[count++] = step;
            }
        }
        // Fewer than three qualifying board cards cannot supply the three board ranks, so the
        // worst value 32767 is returned.
        if (count < 5) {
            return Short.MAX_VALUE;
        }
        // boardEnd is both the first free slot for hole steps and the count passed to
        // lookupRankSubsets: 5, 6 or 7 when there are at most five board cards.
        final int boardEnd = count;
        int holeCount = 0;
        for (int j = 0; j < 4; ++j) {
            final int step;
            if ((step = rankStep(cards[j])) < 8) {
                ranks[boardEnd + holeCount++] = step;
            }
        }
        // Fewer than two qualifying hole cards cannot supply the required pair, so the worst value
        // is returned.
        if (holeCount < 2) {
            return Short.MAX_VALUE;
        }
        // Each branch copies one hole pair into slots 0 and 1 and keeps the smallest lookup: one
        // pair when two hole cards qualify, three when three qualify, six when four qualify.
        if (holeCount == 2) {
            // Example: a board of A, 2, 3, K, 9 gives steps 0, 1, 2, with K and 9 skipped, so
            // boardEnd = 5. Hole cards 4, 5, K, Q give steps 3 and 4 and holeCount = 2, and the
            // single lookup returns the packed value of {0,1,2,3,4}, 18058.
            ranks[0] = ranks[boardEnd];
            ranks[1] = ranks[boardEnd + 1];
            return lookupRankSubsets(ranks, boardEnd);
        }
        if (holeCount == 3) {
            ranks[0] = ranks[boardEnd];
            ranks[1] = ranks[boardEnd + 1];
            int best = lookupRankSubsets(ranks, boardEnd);
            ranks[0] = ranks[boardEnd];
            ranks[1] = ranks[boardEnd + 2];
            int alt;
            if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
                best = alt;
            }
            ranks[0] = ranks[boardEnd + 1];
            ranks[1] = ranks[boardEnd + 2];
            if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
                best = alt;
            }
            return best;
        }
        // With four qualifying hole cards, all six pairs are tried in the order (0,1), (0,2),
        // (0,3), (1,2), (1,3), (2,3).
        ranks[0] = ranks[boardEnd];
        ranks[1] = ranks[boardEnd + 1];
        int best = lookupRankSubsets(ranks, boardEnd);
        ranks[0] = ranks[boardEnd];
        ranks[1] = ranks[boardEnd + 2];
        int alt;
        if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
            best = alt;
        }
        ranks[0] = ranks[boardEnd];
        ranks[1] = ranks[boardEnd + 3];
        if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
            best = alt;
        }
        ranks[0] = ranks[boardEnd + 1];
        ranks[1] = ranks[boardEnd + 2];
        if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
            best = alt;
        }
        ranks[0] = ranks[boardEnd + 1];
        ranks[1] = ranks[boardEnd + 3];
        if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
            best = alt;
        }
        ranks[0] = ranks[boardEnd + 2];
        ranks[1] = ranks[boardEnd + 3];
        if ((alt = lookupRankSubsets(ranks, boardEnd)) < best) {
            best = alt;
        }
        return best;
    }

    /**
     * Numbers pairs low <= high over ranks 0..12 row by row: (0,0) = 0, (0,12) = 12, (1,1) = 13,
     * (12,12) = 90. Unsorted arguments would land on another pair's index.
     */
    private static final int pairIndex(final int low, final int high) {
        return (25 - low) * low / 2 + high;
    }
    
    /**
     * Uses the same row-by-row numbering over values 0..25, for 351 pairs: (0,0) = 0, (1,1) = 26,
     * (2,2) = 51, (25,25) = 350. low must not exceed high.
     */
    private static final int pairIndexWide(final int low, final int high) {
        return (51 - low) * low / 2 + high;
    }
    
    /**
     * Numbers triples first <= second <= third over values 0..25 in lexicographic order, from
     * (0,0,0) = 0 through (0,0,25) = 25 and (0,1,1) = 26 up to (25,25,25) = 3275, which gives the
     * 3276 used as the row stride.
     */
    private static final int tripleIndex(final int first, final int second, final int third) {
        return first * (first * (first - 81) + 2180) / 6 + (51 - first - second) * (second - first) / 2 + third;
    }
    
    /**
     * Numbers sorted four-rank groups over 0..12: pairOffsets gives the block for (first, second),
     * and the rest numbers (third, fourth) within that block, with second <= third <= fourth.
     * Example: (0,0,1,1) = 0 + 12 + 1 = 13, and (0,1,1,1) = 91 + 0 + 0 = 91. Returns wrong indices
     * until initTables has filled pairOffsets.
     */
    private static final int quadIndex(final int first, final int second, final int third, final int fourth) {
        return HandRankTables.pairOffsets[pairIndex(first, second)] + (25 - second - third) * (third - second) / 2 + fourth - second;
    }
    
    /**
     * Numbers sorted triples over ranks 0..12 in lexicographic order: (0,0,0) = 0, (0,1,1) = 13,
     * (1,1,1) = 91, (12,12,12) = 454.
     */
    private static final int tripleIndexSmall(final int first, final int second, final int third) {
        return first * (first * (first - 39) + 506) / 6 + second * (25 - second) / 2 + third;
    }
    
    /**
     * Gives the non-flush score for four hole cards and five board cards. Suits are dropped, the
     * hole ranks and board ranks are sorted, and the result is the minimum of sevenRankTable over
     * the ten board triples; each entry already covers all six hole pairs.
     */
    private static final int evaluateNineRanks(final int card0, final int card1, final int card2, final int card3, final int card4, final int card5, final int card6, final int card7, final int card8) {
        int hole0 = card0 % 13;
        int hole1 = card1 % 13;
        int hole2 = card2 % 13;
        int hole3 = card3 % 13;
        int board0 = card4 % 13;
        int board1 = card5 % 13;
        int board2 = card6 % 13;
        int board3 = card7 % 13;
        int board4 = card8 % 13;
        // Five compare-swaps sort the four hole ranks into ascending order, as quadIndex requires.
        if (hole0 > hole1) {
            final int tmp = hole0;
            hole0 = hole1;
            hole1 = tmp;
        }
        if (hole2 > hole3) {
            final int tmp = hole2;
            hole2 = hole3;
            hole3 = tmp;
        }
        if (hole0 > hole2) {
            final int tmp = hole0;
            hole0 = hole2;
            hole2 = tmp;
        }
        if (hole1 > hole3) {
            final int tmp = hole1;
            hole1 = hole3;
            hole3 = tmp;
        }
        if (hole1 > hole2) {
            final int tmp = hole1;
            hole1 = hole2;
            hole2 = tmp;
        }
        // The hole group fixes one row of 455 entries, and only the board triple varies from here
        // on.
        final int base = quadIndex(hole0, hole1, hole2, hole3) * 455;
        // Nine compare-swaps sort the five board ranks, so every triple built below is already in
        // the order tripleIndexSmall expects.
        if (board0 > board1) {
            final int tmp = board0;
            board0 = board1;
            board1 = tmp;
        }
        if (board3 > board4) {
            final int tmp = board3;
            board3 = board4;
            board4 = tmp;
        }
        if (board2 > board4) {
            final int tmp = board2;
            board2 = board4;
            board4 = tmp;
        }
        if (board2 > board3) {
            final int tmp = board2;
            board2 = board3;
            board3 = tmp;
        }
        if (board0 > board3) {
            final int tmp = board0;
            board0 = board3;
            board3 = tmp;
        }
        if (board0 > board2) {
            final int tmp = board0;
            board0 = board2;
            board2 = tmp;
        }
        if (board1 > board4) {
            final int tmp = board1;
            board1 = board4;
            board4 = tmp;
        }
        if (board1 > board3) {
            final int tmp = board1;
            board1 = board3;
            board3 = tmp;
        }
        if (board1 > board2) {
            final int tmp = board1;
            board1 = board2;
            board2 = tmp;
        }
        // These are all ten ways to take three of the five board ranks.
        final int index012 = base + tripleIndexSmall(board0, board1, board2);
        final int index013 = base + tripleIndexSmall(board0, board1, board3);
        final int index014 = base + tripleIndexSmall(board0, board1, board4);
        final int index023 = base + tripleIndexSmall(board0, board2, board3);
        final int index024 = base + tripleIndexSmall(board0, board2, board4);
        final int index034 = base + tripleIndexSmall(board0, board3, board4);
        final int index123 = base + tripleIndexSmall(board1, board2, board3);
        final int index124 = base + tripleIndexSmall(board1, board2, board4);
        final int index134 = base + tripleIndexSmall(board1, board3, board4);
        final int index234 = base + tripleIndexSmall(board2, board3, board4);
        // The minimum is built in two chains, one over triples 234, 134, 124, 123 and 034 and one
        // over 024, 023, 014 and 013, then joined with 012; all ten entries take part.
        final short last = HandRankTables.sevenRankTable[index234];
        final int min1 = Math.min(HandRankTables.sevenRankTable[index134], last);
        final int min2 = Math.min(HandRankTables.sevenRankTable[index124], min1);
        final int min3 = Math.min(HandRankTables.sevenRankTable[index123], min2);
        final int min4 = Math.min(HandRankTables.sevenRankTable[index034], min3);
        final short middle = HandRankTables.sevenRankTable[index024];
        final int min5 = Math.min(HandRankTables.sevenRankTable[index023], middle);
        final int min6 = Math.min(HandRankTables.sevenRankTable[index014], min5);
        final int min7 = Math.min(HandRankTables.sevenRankTable[index013], min6);
        return Math.min(min4, Math.min(HandRankTables.sevenRankTable[index012], min7));
    }
    
    /**
     * Returns true when at least two of the four hole cards are in suit; each branch starts at the
     * first matching card and looks for another one after it.
     */
    private static final boolean hasTwoOfSuit(final int card0, final int card1, final int card2, final int card3, final int suit) {
        if (card0 / 13 == suit) {
            if (card1 / 13 == suit || card2 / 13 == suit || card3 / 13 == suit) {
                return true;
            }
        }
        else if (card1 / 13 == suit) {
            if (card2 / 13 == suit) {
                return true;
            }
            if (card3 / 13 == suit) {
                return true;
            }
        }
        else if (card2 / 13 == suit && card3 / 13 == suit) {
            return true;
        }
        return false;
    }
    
    /**
     * Works like evaluateNineCards but takes the flush suit from the caller; a negative suit sends
     * the hand to the ranks-only path.
     */
    public static final int evaluateWithSuit(final int[] cards, final int suit) {
        return evaluateSuitedCards(cards[0], 
        		cards[1], 
        		cards[2], 
        		cards[3], 
        		cards[4], 
        		cards[5], 
        		cards[6], 
        		cards[7], 
        		cards[8], 
        		suit);
    }
    
    /**
     * Flush-aware score for four hole cards and five board cards. Without a suit, or with fewer
     * than two hole cards in it, no two-plus-three choice can be a flush, so the sevenRankTable
     * path is used. Otherwise cards of the suit map to rank + 13 and all other cards to their
     * plain rank, and the minimum of fiveRankTable is taken over six hole pairs times ten board
     * triples, 60 lookups.
     */
    private static int evaluateSuitedCards(final int card0, final int card1, final int card2, final int card3, final int card4, final int card5, final int card6, final int card7, final int card8, final int suit) {
        if (suit < 0 || !hasTwoOfSuit(card0, card1, card2, card3, suit)) {
            return evaluateNineRanks(card0, card1, card2, card3, card4, card5, card6, card7, card8);
        }
        // Example: with suit 2, card 30 (rank 4) becomes 17 and card 4 stays 4, so after sorting
        // every plain rank comes before every suited value.
        int hole0 = (card0 / 13 == suit) ? makeCard(card0, 1) : (card0 % 13);
        int hole1 = (card1 / 13 == suit) ? makeCard(card1, 1) : (card1 % 13);
        int hole2 = (card2 / 13 == suit) ? makeCard(card2, 1) : (card2 % 13);
        int hole3 = (card3 / 13 == suit) ? makeCard(card3, 1) : (card3 % 13);
        int board0 = (card4 / 13 == suit) ? makeCard(card4, 1) : (card4 % 13);
        int board1 = (card5 / 13 == suit) ? makeCard(card5, 1) : (card5 % 13);
        int board2 = (card6 / 13 == suit) ? makeCard(card6, 1) : (card6 % 13);
        int board3 = (card7 / 13 == suit) ? makeCard(card7, 1) : (card7 % 13);
        int board4 = (card8 / 13 == suit) ? makeCard(card8, 1) : (card8 % 13);
        // After sorting, each hole pair read below as (smaller, larger) is already in the order
        // pairIndexWide needs.
        if (hole0 > hole1) {
            final int tmp = hole0;
            hole0 = hole1;
            hole1 = tmp;
        }
        if (hole2 > hole3) {
            final int tmp = hole2;
            hole2 = hole3;
            hole3 = tmp;
        }
        if (hole0 > hole2) {
            final int tmp = hole0;
            hole0 = hole2;
            hole2 = tmp;
        }
        if (hole1 > hole3) {
            final int tmp = hole1;
            hole1 = hole3;
            hole3 = tmp;
        }
        if (hole1 > hole2) {
            final int tmp = hole1;
            hole1 = hole2;
            hole2 = tmp;
        }
        if (board0 > board1) {
            final int tmp = board0;
            board0 = board1;
            board1 = tmp;
        }
        if (board3 > board4) {
            final int tmp = board3;
            board3 = board4;
            board4 = tmp;
        }
        if (board2 > board4) {
            final int tmp = board2;
            board2 = board4;
            board4 = tmp;
        }
        if (board2 > board3) {
            final int tmp = board2;
            board2 = board3;
            board3 = tmp;
        }
        if (board0 > board3) {
            final int tmp = board0;
            board0 = board3;
            board3 = tmp;
        }
        if (board0 > board2) {
            final int tmp = board0;
            board0 = board2;
            board2 = tmp;
        }
        if (board1 > board4) {
            final int tmp = board1;
            board1 = board4;
            board4 = tmp;
        }
        if (board1 > board3) {
            final int tmp = board1;
            board1 = board3;
            board3 = tmp;
        }
        if (board1 > board2) {
            final int tmp = board1;
            board1 = board2;
            board2 = tmp;
        }
        // The ten board triples are indexed once and reused for each of the six hole pairs.
        final int triple012 = tripleIndex(board0, board1, board2);
        final int triple013 = tripleIndex(board0, board1, board3);
        final int triple014 = tripleIndex(board0, board1, board4);
        final int triple023 = tripleIndex(board0, board2, board3);
        final int triple024 = tripleIndex(board0, board2, board4);
        final int triple034 = tripleIndex(board0, board3, board4);
        final int triple123 = tripleIndex(board1, board2, board3);
        final int triple124 = tripleIndex(board1, board2, board4);
        final int triple134 = tripleIndex(board1, board3, board4);
        final int triple234 = tripleIndex(board2, board3, board4);
        // Hole pairs are tried as (2,3), (1,3), (0,3), (1,2), (0,2) and (0,1); this order does not
        // change the minimum.
        final int base23 = pairIndexWide(hole2, hole3) * 3276;
        short best = fiveRankTable[base23 + triple234];
        short alt;
        if ((alt = fiveRankTable[base23 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base23 + triple012]) < best) {
            best = alt;
        }
        final int base13 = pairIndexWide(hole1, hole3) * 3276;
        if ((alt = fiveRankTable[base13 + triple234]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base13 + triple012]) < best) {
            best = alt;
        }
        final int base03 = pairIndexWide(hole0, hole3) * 3276;
        if ((alt = fiveRankTable[base03 + triple234]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base03 + triple012]) < best) {
            best = alt;
        }
        final int base12 = pairIndexWide(hole1, hole2) * 3276;
        if ((alt = fiveRankTable[base12 + triple234]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base12 + triple012]) < best) {
            best = alt;
        }
        final int base02 = pairIndexWide(hole0, hole2) * 3276;
        if ((alt = fiveRankTable[base02 + triple234]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base02 + triple012]) < best) {
            best = alt;
        }
        // This is the last hole pair; once its ten lookups are done, best is the minimum over all
        // 60 combinations.
        final int base01 = pairIndexWide(hole0, hole1) * 3276;
        if ((alt = fiveRankTable[base01 + triple234]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base01 + triple012]) < best) {
            best = alt;
        }
        return best;
    }
    
    /**
     * Scores exactly two hole cards against a three-, four- or five-card board through
     * fiveRankTable. Any board length other than 3 or 4 takes the five-card path, which reads
     * board[0..4]. A flush is scored only when all five looked-up values are 13..25, so a suit
     * that matches too few cards, or none (such as -1), yields the plain score.
     */
    public static int evaluateHand(final int[] hole, final int[] board, final int suit) {
        if (board.length == 3) {
            int hole0 = (hole[0] / 13 == suit) ? makeCard(hole[0], 1) : (hole[0] % 13);
            int hole1 = (hole[1] / 13 == suit) ? makeCard(hole[1], 1) : (hole[1] % 13);
            int board0 = (board[0] / 13 == suit) ? makeCard(board[0], 1) : (board[0] % 13);
            int board1 = (board[1] / 13 == suit) ? makeCard(board[1], 1) : (board[1] % 13);
            int board2 = (board[2] / 13 == suit) ? makeCard(board[2], 1) : (board[2] % 13);
            if (hole0 > hole1) {
                final int tmp = hole0;
                hole0 = hole1;
                hole1 = tmp;
            }
            if (board0 > board1) {
                final int tmp = board0;
                board0 = board1;
                board1 = tmp;
            }
            if (board0 > board2) {
                final int tmp = board0;
                board0 = board2;
                board2 = tmp;
            }
            if (board1 > board2) {
                final int tmp = board1;
                board1 = board2;
                board2 = tmp;
            }
            // A three-card board gives one triple and the hand has one pair, so a single lookup is
            // the result. Example: hole values 2 and 17 with board 0, 1, 1 read entry 216242.
            final int triple = tripleIndex(board0, board1, board2);
            final int base = pairIndexWide(hole0, hole1) * 3276;
            return fiveRankTable[base + triple];
        }
        if (board.length == 4) {
            int hole0 = (hole[0] / 13 == suit) ? makeCard(hole[0], 1) : (hole[0] % 13);
            int hole1 = (hole[1] / 13 == suit) ? makeCard(hole[1], 1) : (hole[1] % 13);
            int board0 = (board[0] / 13 == suit) ? makeCard(board[0], 1) : (board[0] % 13);
            int board1 = (board[1] / 13 == suit) ? makeCard(board[1], 1) : (board[1] % 13);
            int board2 = (board[2] / 13 == suit) ? makeCard(board[2], 1) : (board[2] % 13);
            int board3 = (board[3] / 13 == suit) ? makeCard(board[3], 1) : (board[3] % 13);
            if (hole0 > hole1) {
                final int tmp = hole0;
                hole0 = hole1;
                hole1 = tmp;
            }
            if (board0 > board1) {
                final int tmp = board0;
                board0 = board1;
                board1 = tmp;
            }
            if (board2 > board3) {
                final int tmp = board2;
                board2 = board3;
                board3 = tmp;
            }
            if (board0 > board3) {
                final int tmp = board0;
                board0 = board3;
                board3 = tmp;
            }
            if (board0 > board2) {
                final int tmp = board0;
                board0 = board2;
                board2 = tmp;
            }
            if (board1 > board3) {
                final int tmp = board1;
                board1 = board3;
                board3 = tmp;
            }
            if (board1 > board2) {
                final int tmp = board1;
                board1 = board2;
                board2 = tmp;
            }
            // A four-card board gives four triples, each scored with the single hole pair.
            final int triple012 = tripleIndex(board0, board1, board2);
            final int triple013 = tripleIndex(board0, board1, board3);
            final int triple023 = tripleIndex(board0, board2, board3);
            final int triple123 = tripleIndex(board1, board2, board3);
            final int base = pairIndexWide(hole0, hole1) * 3276;
            short best = fiveRankTable[base + triple123];
            short alt;
            if ((alt = fiveRankTable[base + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base + triple012]) < best) {
                best = alt;
            }
            return best;
        }
        // Any other board length is handled as five cards: ten triples scored against the single
        // hole pair.
        int hole0 = (hole[0] / 13 == suit) ? makeCard(hole[0], 1) : (hole[0] % 13);
        int hole1 = (hole[1] / 13 == suit) ? makeCard(hole[1], 1) : (hole[1] % 13);
        int board0 = (board[0] / 13 == suit) ? makeCard(board[0], 1) : (board[0] % 13);
        int board1 = (board[1] / 13 == suit) ? makeCard(board[1], 1) : (board[1] % 13);
        int board2 = (board[2] / 13 == suit) ? makeCard(board[2], 1) : (board[2] % 13);
        int board3 = (board[3] / 13 == suit) ? makeCard(board[3], 1) : (board[3] % 13);
        int board4 = (board[4] / 13 == suit) ? makeCard(board[4], 1) : (board[4] % 13);
        if (hole0 > hole1) {
            final int tmp = hole0;
            hole0 = hole1;
            hole1 = tmp;
        }
        // This is the same nine compare-swap sort used for the other five-card boards.
        if (board0 > board1) {
            final int tmp = board0;
            board0 = board1;
            board1 = tmp;
        }
        if (board3 > board4) {
            final int tmp = board3;
            board3 = board4;
            board4 = tmp;
        }
        if (board2 > board4) {
            final int tmp = board2;
            board2 = board4;
            board4 = tmp;
        }
        if (board2 > board3) {
            final int tmp = board2;
            board2 = board3;
            board3 = tmp;
        }
        if (board0 > board3) {
            final int tmp = board0;
            board0 = board3;
            board3 = tmp;
        }
        if (board0 > board2) {
            final int tmp = board0;
            board0 = board2;
            board2 = tmp;
        }
        if (board1 > board4) {
            final int tmp = board1;
            board1 = board4;
            board4 = tmp;
        }
        if (board1 > board3) {
            final int tmp = board1;
            board1 = board3;
            board3 = tmp;
        }
        if (board1 > board2) {
            final int tmp = board1;
            board1 = board2;
            board2 = tmp;
        }
        final int triple012 = tripleIndex(board0, board1, board2);
        final int triple013 = tripleIndex(board0, board1, board3);
        final int triple014 = tripleIndex(board0, board1, board4);
        final int triple023 = tripleIndex(board0, board2, board3);
        final int triple024 = tripleIndex(board0, board2, board4);
        final int triple034 = tripleIndex(board0, board3, board4);
        final int triple123 = tripleIndex(board1, board2, board3);
        final int triple124 = tripleIndex(board1, board2, board4);
        final int triple134 = tripleIndex(board1, board3, board4);
        final int triple234 = tripleIndex(board2, board3, board4);
        final int base = pairIndexWide(hole0, hole1) * 3276;
        short best = fiveRankTable[base + triple234];
        short alt;
        if ((alt = fiveRankTable[base + triple134]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple124]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple123]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple034]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple024]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple023]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple014]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple013]) < best) {
            best = alt;
        }
        if ((alt = fiveRankTable[base + triple012]) < best) {
            best = alt;
        }
        return best;
    }
    
    /**
     * Flush-aware score for four hole cards in cards[0..3] and a board starting at cards[4]. count
     * 8 means a four-card board, count 7 a three-card board, and any other count goes to
     * evaluateSuitedCards with nine cards. The 7 and 8 paths skip the hasTwoOfSuit check and
     * always use fiveRankTable, which scores non-flush hands as well.
     */
    public static int evaluateSuited(final int[] cards, final int suit, final int count) {
        if (count == 8) {
            int hole0 = (cards[0] / 13 == suit) ? makeCard(cards[0], 1) : (cards[0] % 13);
            int hole1 = (cards[1] / 13 == suit) ? makeCard(cards[1], 1) : (cards[1] % 13);
            int hole2 = (cards[2] / 13 == suit) ? makeCard(cards[2], 1) : (cards[2] % 13);
            int hole3 = (cards[3] / 13 == suit) ? makeCard(cards[3], 1) : (cards[3] % 13);
            int board0 = (cards[4] / 13 == suit) ? makeCard(cards[4], 1) : (cards[4] % 13);
            int board1 = (cards[5] / 13 == suit) ? makeCard(cards[5], 1) : (cards[5] % 13);
            int board2 = (cards[6] / 13 == suit) ? makeCard(cards[6], 1) : (cards[6] % 13);
            int board3 = (cards[7] / 13 == suit) ? makeCard(cards[7], 1) : (cards[7] % 13);
            if (hole0 > hole1) {
                final int tmp = hole0;
                hole0 = hole1;
                hole1 = tmp;
            }
            if (hole2 > hole3) {
                final int tmp = hole2;
                hole2 = hole3;
                hole3 = tmp;
            }
            if (hole0 > hole2) {
                final int tmp = hole0;
                hole0 = hole2;
                hole2 = tmp;
            }
            if (hole1 > hole3) {
                final int tmp = hole1;
                hole1 = hole3;
                hole3 = tmp;
            }
            if (hole1 > hole2) {
                final int tmp = hole1;
                hole1 = hole2;
                hole2 = tmp;
            }
            // Five compare-swaps sort the four board values.
            if (board0 > board1) {
                final int tmp = board0;
                board0 = board1;
                board1 = tmp;
            }
            if (board2 > board3) {
                final int tmp = board2;
                board2 = board3;
                board3 = tmp;
            }
            if (board0 > board3) {
                final int tmp = board0;
                board0 = board3;
                board3 = tmp;
            }
            if (board0 > board2) {
                final int tmp = board0;
                board0 = board2;
                board2 = tmp;
            }
            if (board1 > board3) {
                final int tmp = board1;
                board1 = board3;
                board3 = tmp;
            }
            if (board1 > board2) {
                final int tmp = board1;
                board1 = board2;
                board2 = tmp;
            }
            // Four board triples times six hole pairs gives 24 lookups, and the smallest is kept.
            final int triple012 = tripleIndex(board0, board1, board2);
            final int triple013 = tripleIndex(board0, board1, board3);
            final int triple023 = tripleIndex(board0, board2, board3);
            final int triple123 = tripleIndex(board1, board2, board3);
            final int base23 = pairIndexWide(hole2, hole3) * 3276;
            short best = fiveRankTable[base23 + triple123];
            short alt;
            if ((alt = fiveRankTable[base23 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base23 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base23 + triple012]) < best) {
                best = alt;
            }
            final int base13 = pairIndexWide(hole1, hole3) * 3276;
            if ((alt = fiveRankTable[base13 + triple123]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base13 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base13 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base13 + triple012]) < best) {
                best = alt;
            }
            final int base03 = pairIndexWide(hole0, hole3) * 3276;
            if ((alt = fiveRankTable[base03 + triple123]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base03 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base03 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base03 + triple012]) < best) {
                best = alt;
            }
            final int base12 = pairIndexWide(hole1, hole2) * 3276;
            if ((alt = fiveRankTable[base12 + triple123]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base12 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base12 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base12 + triple012]) < best) {
                best = alt;
            }
            final int base02 = pairIndexWide(hole0, hole2) * 3276;
            if ((alt = fiveRankTable[base02 + triple123]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base02 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base02 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base02 + triple012]) < best) {
                best = alt;
            }
            final int base01 = pairIndexWide(hole0, hole1) * 3276;
            if ((alt = fiveRankTable[base01 + triple123]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base01 + triple023]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base01 + triple013]) < best) {
                best = alt;
            }
            if ((alt = fiveRankTable[base01 + triple012]) < best) {
                best = alt;
            }
            return best;
        }
        if (count == 7) {
            int hole0 = (cards[0] / 13 == suit) ? makeCard(cards[0], 1) : (cards[0] % 13);
            int hole1 = (cards[1] / 13 == suit) ? makeCard(cards[1], 1) : (cards[1] % 13);
            int hole2 = (cards[2] / 13 == suit) ? makeCard(cards[2], 1) : (cards[2] % 13);
            int hole3 = (cards[3] / 13 == suit) ? makeCard(cards[3], 1) : (cards[3] % 13);
            int board0 = (cards[4] / 13 == suit) ? makeCard(cards[4], 1) : (cards[4] % 13);
            int board1 = (cards[5] / 13 == suit) ? makeCard(cards[5], 1) : (cards[5] % 13);
            int board2 = (cards[6] / 13 == suit) ? makeCard(cards[6], 1) : (cards[6] % 13);
            if (hole0 > hole1) {
                final int tmp = hole0;
                hole0 = hole1;
                hole1 = tmp;
            }
            if (hole2 > hole3) {
                final int tmp = hole2;
                hole2 = hole3;
                hole3 = tmp;
            }
            if (hole0 > hole2) {
                final int tmp = hole0;
                hole0 = hole2;
                hole2 = tmp;
            }
            if (hole1 > hole3) {
                final int tmp = hole1;
                hole1 = hole3;
                hole3 = tmp;
            }
            if (hole1 > hole2) {
                final int tmp = hole1;
                hole1 = hole2;
                hole2 = tmp;
            }
            if (board0 > board1) {
                final int tmp = board0;
                board0 = board1;
                board1 = tmp;
            }
            if (board0 > board2) {
                final int tmp = board0;
                board0 = board2;
                board2 = tmp;
            }
            if (board1 > board2) {
                final int tmp = board1;
                board1 = board2;
                board2 = tmp;
            }
            // A three-card board has one triple, so only the hole pair changes across the six
            // lookups.
            final int triple = tripleIndex(board0, board1, board2);
            final int base23 = pairIndexWide(hole2, hole3) * 3276;
            short best = fiveRankTable[base23 + triple];
            final int base13 = pairIndexWide(hole1, hole3) * 3276;
            short alt;
            if ((alt = fiveRankTable[base13 + triple]) < best) {
                best = alt;
            }
            final int base03 = pairIndexWide(hole0, hole3) * 3276;
            if ((alt = fiveRankTable[base03 + triple]) < best) {
                best = alt;
            }
            final int base12 = pairIndexWide(hole1, hole2) * 3276;
            if ((alt = fiveRankTable[base12 + triple]) < best) {
                best = alt;
            }
            final int base02 = pairIndexWide(hole0, hole2) * 3276;
            if ((alt = fiveRankTable[base02 + triple]) < best) {
                best = alt;
            }
            final int base01 = pairIndexWide(hole0, hole1) * 3276;
            if ((alt = fiveRankTable[base01 + triple]) < best) {
                best = alt;
            }
            return best;
        }
        // In the nine-card case cards[8] is read, so cards must hold at least nine entries.
        return evaluateSuitedCards(cards[0], cards[1], cards[2], cards[3], cards[4], cards[5], cards[6], cards[7], cards[8], suit);
    }
}
