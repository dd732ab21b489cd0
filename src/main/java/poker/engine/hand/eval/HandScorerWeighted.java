package poker.engine.hand.eval;

/**
 * Seven-card score for the 36-card deck (ranks 6..A), where a higher value is the better hand. Cards are column
 * indices (rank - 6 + 9 * suit, the ace at 8) and are ranked by the usual five-card order of RankTables.
 */
public final class HandScorerWeighted
{
    static {
        RankTables.initialize();
    }
    
    public static int score(final int[] cards7, final int[] scratch5, final int[] scratch7) {
        for (int i = 0; i < 7; ++i) {
            scratch7[i] = RankTables.cardCodes[cards7[i] % 9 + 4 + 13 * (cards7[i] / 9)];
        }
        int best = Short.MAX_VALUE;
        for (int i = 0; i < 6; ++i) {
            for (int j = i + 1; j < 7; ++j) {
                int n = 0;
                for (int k = 0; k < 7; ++k) {
                    if (k != i && k != j) {
                        scratch5[n++] = scratch7[k];
                    }
                }
                final int rank = RankTables.rankFive(scratch5[0], scratch5[1], scratch5[2], scratch5[3], scratch5[4]);
                if (rank < best) {
                    best = rank;
                }
            }
        }
        return 7463 - best;
    }
}
