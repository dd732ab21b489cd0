/*
 * Checks the equity window's sampled shares against known or exactly computed values. equities
 * sets the static game type, opens an EquityPanel and polls its weights until a first positive
 * share appears and the two shares sum to 1. The Omaha test recomputes the answer by walking every
 * turn and river with RankTables. The last test inspects which candidate hands the sampler gave a
 * cost.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import poker.engine.hand.eval.RankTables;

class EquityTest {

    private EquityPanel panel;

    @AfterEach
    void stop() {
        // Stops the last panel's sampling and restores the game type, both of which are shared
        // static or long-running state.
        if (panel != null)
            panel.closed = true;
        StrategyPanel.gameType = 0;
    }

    // runs the equity window's sampling until its first figures are out
    private double[] equities(int gameType, List<HandRange> ranges, Card[] board) throws Exception {
        StrategyPanel.gameType = gameType;
        panel = new EquityPanel(ranges, new int[] {0, 1}, board);
        panel.setSize(600, 400);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            double[] w = panel.weights.clone();
            // A share above 0 whose pair sums to 1 marks the first finished figures. The array is
            // cloned so the check reads one consistent copy while sampling goes on.
            if (w[0] > 0 && Math.abs(w[0] + w[1] - 1) < 1e-9)
                return w;
            Thread.sleep(50);
        }
        throw new AssertionError("no equities");
    }

    private static OmahaRange omaha(String hand) {
        OmahaRange range = new OmahaRange();
        // A range holding exactly one four-card hand at weight 1.
        range.weights[OmahaRange.lookupHandString(hand, new int[4])] = 1;
        return range;
    }

    private static int high(int[] hole, int[] board) {
        int[] c = RankTables.cardCodes;
        // Omaha rules: exactly two hole cards and three board cards, 6 × 10 = 60 picks. The lowest
        // rankFive value wins.
        int best = Integer.MAX_VALUE;
        for (int a = 0; a < 4; a++)
            for (int b = a + 1; b < 4; b++)
                for (int x = 0; x < 5; x++)
                    for (int y = x + 1; y < 5; y++)
                        for (int z = y + 1; z < 5; z++)
                            best = Math.min(best, RankTables.rankFive(c[hole[a]], c[hole[b]], c[board[x]], c[board[y]], c[board[z]]));
        return best;
    }

    // first player's exact share over every turn and river; with lowFor, that player alone can make a low (A2 in
    // hand) and does when the board holds three more distinct ranks from 3 to 8
    private static double exact(String first, String second, String flop, boolean lowFor) {
        RankTables.initialize();
        int[] h1 = Card.ordinals(Card.parseAll(first));
        int[] h2 = Card.ordinals(Card.parseAll(second));
        int[] board = new int[5];
        System.arraycopy(Card.ordinals(Card.parseAll(flop)), 0, board, 0, 3);
        long dead = 0;
        for (int card : h1) dead |= 1L << card;
        for (int card : h2) dead |= 1L << card;
        for (int i = 0; i < 3; i++) dead |= 1L << board[i];
        double total = 0;
        int runouts = 0;
        for (int t = 0; t < 52; t++)
            for (int r = t + 1; r < 52; r++) {
                // Skips turn and river cards already held or on the flop. For the test's hands and
                // flop, 41 cards are left, giving 820 runouts.
                if ((dead >> t & 1) != 0 || (dead >> r & 1) != 0)
                    continue;
                board[3] = t;
                board[4] = r;
                int a = high(h1, board), b = high(h2, board);
                // Rank values are lower for better hands, so a < b means the first player wins the
                // high half.
                double hi = a < b ? 1 : a == b ? 0.5 : 0;
                int lows = 0;
                for (int card : board)
                    if (card % 13 >= 1 && card % 13 <= 6)
                        lows |= 1 << card % 13;
                boolean low = lowFor && Integer.bitCount(lows) >= 3;
                // A made low gives the first player the whole low half plus its high result,
                // halved. Example: losing high still earns 0.5.
                total += low ? (hi + 1) / 2 : hi;
                runouts++;
            }
        return total / runouts;
    }

    private static HandRange twoCard(String hands) {
        HandRange range = new HandRange();
        range.addCode(hands, 1);
        return range;
    }

    @Test
    void acesAgainstKingsPreflop() throws Exception {
        HandRange aces = twoCard("AA");
        HandRange kings = twoCard("KK");
        double[] equity = equities(0, List.of(aces, kings), new Card[0]);
        // AA against KK before the flop is about 82% for the aces, within 0.01 of sampling noise.
        assertEquals(0.82, equity[0], 0.01);
        assertEquals(1, equity[0] + equity[1], 1e-9);
    }

    @Test
    void omahaHighAndHiLoMatchEveryRunout() throws Exception {
        String first = "Ac2dKhQs", second = "KdKsQcJh", flop = "3c7d9h";
        Card[] board = Card.parseAll(flop);
        double[] high = equities(1, List.of(omaha(first), omaha(second)), board);
        assertEquals(exact(first, second, flop, false), high[0], 0.01);
        // Stops the high-only panel before the hi-lo one starts, since the field then points at
        // the new panel and @AfterEach closes only that one.
        panel.closed = true;
        double[] hiLo = equities(2, List.of(omaha(first), omaha(second)), board);
        assertEquals(exact(first, second, flop, true), hiLo[0], 0.01);
        assertEquals(1, hiLo[0] + hiLo[1], 1e-9);
    }

    @Test
    void handHoldingABoardCardIsNeverSampled() throws Exception {
        HandRange aces = twoCard("AA");
        HandRange kings = twoCard("KK");
        Card[] board = Card.parseAll("As7d2c");
        equities(0, List.of(aces, kings), board);
        int aceOfSpades = board[0].imageIndex();
        // Sampling may still run, so the list is read under its own lock.
        synchronized (aces.candidates) {
            assertEquals(6, aces.candidates.size());
            for (Candidate c : (List<Candidate>) aces.candidates) {
                boolean blocked = c.indices[0] == aceOfSpades || c.indices[1] == aceOfSpades;
                // Of the six AA combos, the three holding the ace of spades must have cost 0 and
                // the other three a positive cost.
                assertTrue(blocked ? c.cost == 0 : c.cost > 0);
            }
        }
    }
}
