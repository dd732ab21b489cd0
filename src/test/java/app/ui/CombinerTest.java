package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Leaf payoffs of the solves that are not in exact mode. */
class CombinerTest {

    @AfterEach
    void noRake() {
        Settings.rakeRate = 0.0;
        Settings.rakeCap = 1000;
    }

    private static GameState river(int pot, int... stacks) {
        GameState root = new GameState(stacks.length, 3, pot);
        System.arraycopy(stacks, 0, root.limits, 0, stacks.length);
        return root;
    }

    private static GameState play(GameState state, int... actions) {
        for (int action : actions)
            state = new GameState(state, action);
        return state;
    }

    private static double payoff(Combiner combiner, int leaf, int player, int... strength) {
        int pattern = combiner.pickBest(strength, new int[strength.length]);
        return combiner.pickAt(pattern, strength, player)[leaf];
    }

    @Test
    void potSidePotAndRakeAreSplitAmongTheWinners() {
        // heads-up, 4 in the pot: player 1 bets the pot and is called, or player 0 folds
        GameState root = river(4000, 200000, 200000);
        GameState[] leaves = {play(root, 2, 1), play(root, 2, 0)};
        assertEquals(4, leaves[0].phase);
        assertEquals(4, leaves[1].phase);
        Combiner combiner = new Combiner(root, null, 2);
        combiner.init(leaves);
        assertEquals(8000, payoff(combiner, 0, 0, 9, 3), 1e-9);
        assertEquals(-4000, payoff(combiner, 0, 1, 9, 3), 1e-9);
        assertEquals(2000, payoff(combiner, 0, 0, 5, 5), 1e-9);
        assertEquals(2000, payoff(combiner, 0, 1, 5, 5), 1e-9);
        for (int[] strength : new int[][] {{9, 3}, {3, 9}, {5, 5}}) {
            assertEquals(0, payoff(combiner, 1, 0, strength), 1e-9);
            assertEquals(4000, payoff(combiner, 1, 1, strength), 1e-9);
        }

        // 5% rake, at most 0.5: the called pot of 12 pays 0.5, the 4 won by a fold pays 0.2
        Settings.rakeRate = 0.05;
        Settings.rakeCap = 500;
        combiner = new Combiner(root, null, 2);
        combiner.init(leaves);
        assertEquals(7500, payoff(combiner, 0, 1, 3, 9), 1e-9);
        assertEquals(-4000, payoff(combiner, 0, 0, 3, 9), 1e-9);
        assertEquals(1750, payoff(combiner, 0, 0, 5, 5), 1e-9);
        assertEquals(3800, payoff(combiner, 1, 1, 5, 5), 1e-9);
        noRake();

        // three-way: player 1 is all-in for 5, players 2 and 0 put in 20 each
        root = river(3000, 20000, 5000, 20000);
        GameState allIn = play(root, 3, 3, 1);
        assertEquals(4, allIn.phase);
        combiner = new Combiner(root, null, 3);
        combiner.init(new GameState[] {allIn});
        // the short stack wins the main pot of 18, player 0 the side pot of 30
        assertEquals(10000, payoff(combiner, 0, 0, 5, 9, 1), 1e-9);
        assertEquals(13000, payoff(combiner, 0, 1, 5, 9, 1), 1e-9);
        assertEquals(-20000, payoff(combiner, 0, 2, 5, 9, 1), 1e-9);
        // players 1 and 2 tie: they split the main pot and player 2 takes the side pot
        assertEquals(-20000, payoff(combiner, 0, 0, 1, 9, 9), 1e-9);
        assertEquals(4000, payoff(combiner, 0, 1, 1, 9, 9), 1e-9);
        assertEquals(19000, payoff(combiner, 0, 2, 1, 9, 9), 1e-9);
        // only the order counts, not the strengths themselves
        assertEquals(combiner.pickBest(new int[] {5, 9, 1}, new int[3]), combiner.pickBest(new int[] {2, 7, 0}, new int[3]));
        assertNotEquals(combiner.pickBest(new int[] {1, 9, 9}, new int[3]), combiner.pickBest(new int[] {1, 9, 8}, new int[3]));
    }

    @Test
    void icmSharesSumToThePrizePool() {
        double[] payouts = {50, 30, 20};
        GameState root = river(3000, 30000, 5000, 20000);
        GameState[] leaves = {play(root, 3, 3, 1), play(root, 3, 3, 0), play(root, 1, 2, 0, 0)};
        assertEquals(4, leaves[0].phase);
        double[] baseline = Combiner.combine(root, payouts);
        assertEquals(100, baseline[0] + baseline[1] + baseline[2], 1e-9);
        Combiner combiner = new Combiner(root, payouts, 3);
        combiner.init(leaves);
        int[][] orders = {{5, 9, 1}, {1, 9, 9}, {3, 3, 3}, {9, 1, 5}, {2, 2, 7}};
        for (int[] strength : orders)
            for (int leaf = 0; leaf < leaves.length; leaf++) {
                double sum = 0;
                for (int p = 0; p < 3; p++)
                    sum += payoff(combiner, leaf, p, strength) / 1000 + baseline[p];
                assertEquals(100, sum, 1e-9);
            }
        // the short stack loses the all-in and player 0 keeps 10 behind: the short stack takes the last prize
        assertEquals(20, payoff(combiner, 0, 1, 5, 1, 9) / 1000 + baseline[1], 1e-9);
    }
}
