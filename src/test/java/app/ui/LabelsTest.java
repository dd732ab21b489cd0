/*
 * Checks the action tree shown in the strategy view. Each Labels node holds a GameState, adds a
 * child through applyAction only when the action is legal and new, and keeps indexes and the
 * static nodeCache in step with its children. assertInStep walks a whole subtree to check those
 * links after each change. Removing, resetting and re-applying state with smaller stacks must
 * prune both the tree and the cache.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LabelsTest {

    // a heads-up turn root: 4 big blinds in the pot, stacks in thousandths of a big blind
    static Labels turnRoot(int stack) {
        // The cache is static and outlives each test, so it is emptied before a new root is made.
        Labels.nodeCache.clear();
        GameState state = new GameState(2, 2, 4000);
        Arrays.fill(state.limits, stack);
        return new Labels(state);
    }

    // indexes name the children, newest first, and the cache finds each node from a copy of its state
    static void assertInStep(Labels node) {
        int count = node.getChildCount();
        assertEquals(count, node.indexes.length);
        // The lookup goes through a fresh copy of the state, so the cache must match states by
        // value.
        assertSame(node, Labels.nodeCache.get(new GameState(node.state)));
        for (int i = 0; i < count; i++) {
            Labels child = (Labels) node.getChildAt(i);
            // Child i is named by indexes[count - 1 - i]: the newest child is first in indexes and
            // last among the children.
            assertEquals(child.action, node.indexes[count - 1 - i]);
            assertInStep(child);
        }
    }

    @Test
    void childIsAddedOnlyWhereTheRulesAllowAndNeverTwice() {
        Labels root = turnRoot(200000);
        root.applyAction(0);       // no bet to fold to
        root.applyAction(1);
        root.applyAction(1);
        root.applyAction(2);       // pot
        root.applyAction(40100);   // 100% of the pot: the same bet
        // Only two children were added: the check once and the pot bet once.
        assertArrayEquals(new int[] {2, 1}, root.indexes);
        Labels bet = root.child(2);
        bet.applyAction(0);
        assertNotNull(bet.child(0));
        // check, check: the river; check, check again: the hand is over
        root.child(1).applyAction(1);
        Labels river = root.child(1).child(1);
        assertEquals(3, river.state.phase);
        river.applyAction(1);
        river.child(1).applyAction(1);
        Labels end = river.child(1).child(1);
        assertEquals(4, end.state.phase);
        end.applyAction(2);
        end.applyAction(1);
        // Phase 4 ends the hand, so neither action adds a child there.
        assertEquals(0, end.getChildCount());
        assertInStep(root);
    }

    @Test
    void raiseOpeningTheRoundBetsTheMinimum() {
        GameState root = turnRoot(200000).state;
        for (int raise : new int[] {5, 10})
            assertEquals(root.maxChips() + root.minimumBet(), new GameState(root, raise).chips[root.turn]);
    }

    @Test
    void indexesAndCacheFollowAddAndRemove() {
        Labels root = turnRoot(200000);
        root.applyAction(1);
        root.applyAction(2);
        root.applyAction(3);
        Labels bet = root.child(2);
        bet.applyAction(0);
        bet.applyAction(1);
        bet.applyAction(3);
        Labels call = bet.child(1);
        call.applyAction(1);
        assertInStep(root);

        StateTree.removeNode(call);
        // Removing the call leaves the bet's fold and action 3, newest first.
        assertArrayEquals(new int[] {3, 0}, bet.indexes);
        assertNull(Labels.nodeCache.get(new GameState(call.state)));
        assertNull(Labels.nodeCache.get(new GameState(((Labels) call.getChildAt(0)).state)));
        // reset on a non-root node takes it out of its parent and the cache.
        bet.reset();
        assertArrayEquals(new int[] {3, 1}, root.indexes);
        assertNull(Labels.nodeCache.get(new GameState(bet.state)));
        // Left: the root and its children for actions 3 and 1.
        assertEquals(3, Labels.nodeCache.size());
        root.reset();              // the root stays
        assertInStep(root);
        root.applyAction(2);       // and can take the bet again
        // The bet is added anew in front, and the children 3 and 1 are still present.
        assertArrayEquals(new int[] {2, 3, 1}, root.indexes);
        assertInStep(root);
    }

    @Test
    void applyStateAfterStackChangeDropsWhatIsNoLongerLegal() {
        Labels root = turnRoot(200000);
        root.applyAction(1);
        root.applyAction(2);       // a 4bb bet
        root.applyAction(3);
        root.child(3).applyAction(1);
        root.child(2).applyAction(1);
        Labels dropped = root.child(2);
        // Stacks of 3 big blinds are below the 4bb bet, so that bet is no longer legal.
        Arrays.fill(root.state.limits, 3000);
        root.applyState();
        assertArrayEquals(new int[] {3, 1}, root.indexes);
        assertNull(Labels.nodeCache.get(new GameState(dropped.state)));
        Labels allIn = root.child(3);
        assertEquals(3000, allIn.state.chips[root.state.turn]);
        // Calling the whole stack leaves no betting, so the call ends the hand.
        assertEquals(4, allIn.child(1).state.phase);
        assertInStep(root);
        // The dropped bet is also detached from the tree, not just from indexes and the cache.
        assertFalse(root.isNodeDescendant(dropped));
    }
}
