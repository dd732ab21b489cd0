package poker.engine.hand.eval;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class RankTablesTest {

    // last rank of each category, best first: straight flush, quads, full house, flush, straight, trips, two pair,
    // pair, high card
    private static final int[] LAST_OF_CATEGORY = {10, 166, 322, 1599, 1609, 2467, 3325, 6185, 7462};

    @Test
    void everyFiveCardHandFallsInItsCategoryInOrder() {
        RankTables.initialize();
        int[] c = RankTables.cardCodes;
        long[] counts = new long[9];
        BitSet ranks = new BitSet();
        for (int a = 0; a < 52; a++)
            for (int b = a + 1; b < 52; b++)
                for (int d = b + 1; d < 52; d++)
                    for (int e = d + 1; e < 52; e++)
                        for (int f = e + 1; f < 52; f++) {
                            int rank = RankTables.rankFive(c[a], c[b], c[d], c[e], c[f]);
                            int category = 0;
                            while (rank > LAST_OF_CATEGORY[category])
                                category++;
                            counts[category]++;
                            ranks.set(rank);
                        }
        assertArrayEquals(new long[] {40, 624, 3744, 5108, 10200, 54912, 123552, 1098240, 1302540}, counts);
        assertEquals(7462, ranks.cardinality());
        assertEquals(1, ranks.nextSetBit(0));
        // five cards of one rank (as the Omaha tables feed in) are no hand
        assertTrue(RankTables.rankFive(c[0], c[13], c[26], c[39], c[0]) <= 0);
    }
}
