package poker.hand.eval.holdem;

import poker.engine.hand.eval.RankTables;

/**
 * Hold'em hand ranks: the best five of seven cards, where a higher value is the better hand. Cards are image indices
 * (4 * rank + suit, rank 0..12 for 2..A), with the hole cards at [0..1] and the board at [2..6].
 */
public final class HandRanker
{
    private static final int[] codes = new int[52];
    // the 21 ways to leave out two of seven cards
    private static final int[][] picks = new int[21][5];
    
    static {
        int n = 0;
        for (int i = 0; i < 6; ++i) {
            for (int j = i + 1; j < 7; ++j) {
                int k = 0;
                for (int c = 0; c < 7; ++c) {
                    if (c != i && c != j) {
                        HandRanker.picks[n][k++] = c;
                    }
                }
                ++n;
            }
        }
        HandRanker.init();
    }
    
    public static void init() {
        RankTables.initialize();
        for (int i = 0; i < 52; ++i) {
            HandRanker.codes[i] = RankTables.cardCodes[(i >> 2) + 13 * (i & 3)];
        }
    }
    
    /**
     * Packs the five board cards c[2..6] into one int, 6 bits each.
     */
    public static int boardKey(final int[] c) {
        return c[2] | c[3] << 6 | c[4] << 12 | c[5] << 18 | c[6] << 24;
    }
    
    public static int rankWithBoard(final int key, final int h0, final int h1) {
        return best(new int[] {HandRanker.codes[h0], HandRanker.codes[h1], HandRanker.codes[key & 63], HandRanker.codes[key >>> 6 & 63],
                HandRanker.codes[key >>> 12 & 63], HandRanker.codes[key >>> 18 & 63], HandRanker.codes[key >>> 24 & 63]});
    }
    
    public static int rankSeven(final int[] c7) {
        return best(new int[] {HandRanker.codes[c7[0]], HandRanker.codes[c7[1]], HandRanker.codes[c7[2]], HandRanker.codes[c7[3]],
                HandRanker.codes[c7[4]], HandRanker.codes[c7[5]], HandRanker.codes[c7[6]]});
    }
    
    // 7463 minus the lowest five-card rank, so 7462 is a royal flush and 1 the worst high card
    private static int best(final int[] hand) {
        int best = Short.MAX_VALUE;
        for (final int[] p : HandRanker.picks) {
            final int rank = RankTables.rankFive(hand[p[0]], hand[p[1]], hand[p[2]], hand[p[3]], hand[p[4]]);
            if (rank < best) {
                best = rank;
            }
        }
        return 7463 - best;
    }
}
