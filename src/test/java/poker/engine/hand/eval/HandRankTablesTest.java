/*
 * Checks the nine-card Omaha evaluator against brute force, where the first four cards are the
 * hole cards and the other five are the board. best tries every five-card subset and keeps the
 * lowest rankFive value, so a lower rank means a better hand. With twoAndThree set it only counts
 * subsets with exactly two hole cards, which leaves three from the board. Two fixed hands show the
 * two-card rule cutting off a stronger hand, and 20000 random deals must match brute force
 * exactly.
 */
package poker.engine.hand.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class HandRankTablesTest {

    // ordinal = rank + 13 * suit, rank 0..12 for 2..A, suits s h d c
    private static int card(String s) {
        return "23456789TJQKA".indexOf(s.charAt(0)) + 13 * "shdc".indexOf(s.charAt(1));
    }

    private static int[] cards(String... s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++)
            out[i] = card(s[i]);
        return out;
    }

    private static int best(int[] nine, boolean twoAndThree) {
        int[] c = RankTables.cardCodes;
        int best = Integer.MAX_VALUE;
        for (int a = 0; a < 9; a++)
            for (int b = a + 1; b < 9; b++)
                for (int d = b + 1; d < 9; d++)
                    for (int e = d + 1; e < 9; e++)
                        for (int f = e + 1; f < 9; f++) {
                            // Counts how many of the five positions fall among the first four, the
                            // hole cards. Exactly two means three come from the board.
                            int hole = (a < 4 ? 1 : 0) + (b < 4 ? 1 : 0) + (d < 4 ? 1 : 0) + (e < 4 ? 1 : 0) + (f < 4 ? 1 : 0);
                            if (!twoAndThree || hole == 2)
                                best = Math.min(best, RankTables.rankFive(c[nine[a]], c[nine[b]], c[nine[d]], c[nine[e]], c[nine[f]]));
                        }
        return best;
    }

    @Test
    void omahaUsesExactlyTwoHoleCards() {
        // Fills the tables before any evaluation, including the cardCodes that best reads.
        HandRankTables.initTables();
        // four spades in the hand and two on the board make no flush; one heart to four on the board neither
        int[] spades = cards("As", "Ks", "Qs", "Js", "2s", "3s", "4h", "8d", "9c");
        int[] hearts = cards("Ah", "Kd", "7c", "7d", "2h", "5h", "9h", "Jh", "3c");
        for (int[] nine : new int[][] {spades, hearts}) {
            // Free choice must beat the two-and-three rule here, proving that these cases test the
            // restriction.
            assertTrue(best(nine, false) < best(nine, true));
            assertEquals(best(nine, true), HandRankTables.evaluateNineCards(nine.clone()));
            assertEquals(best(nine, true), HandRankTables.evaluateWithSuit(nine.clone(), HandRankTables.flushSuit(nine.clone())));
        }
        // A fixed seed makes the same deals on every run.
        Random random = new Random(7);
        for (int deal = 0; deal < 20000; deal++) {
            int[] deck = new int[52];
            for (int i = 0; i < 52; i++)
                deck[i] = i;
            int[] nine = new int[9];
            // A partial Fisher–Yates shuffle: each step swaps a random card from the unused tail
            // into place, giving nine distinct cards. For example, at i = 0, j falls in 0..51.
            for (int i = 0; i < 9; i++) {
                int j = i + random.nextInt(52 - i);
                nine[i] = deck[j];
                deck[j] = deck[i];
            }
            assertEquals(best(nine, true), HandRankTables.evaluateNineCards(nine.clone()));
        }
    }
}
