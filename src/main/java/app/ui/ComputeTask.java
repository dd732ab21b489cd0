/*
 * Fills one seat's entries in SolverEngine's shared tables on a worker thread. It installs a new
 * hand table for the seat, passes that table with the seat's range codes and cards to
 * enumerateSequences, and copies the three returned counts into the action-count array.
 */
package app.ui;

import collections.longmap.LongToIntMap;

final class ComputeTask implements Runnable {
    private final int index;
    private final int[][] seatCards;

    ComputeTask(final int index, final int[][] seatCards) {
        this.index = index;
        this.seatCards = seatCards;
    }

    @Override
    public final void run() {
        synchronized (SolverEngine.handTables) {
            SolverEngine.handTables[this.index] = new LongToIntMap();
        }
        {
            final int[] counts = SolverEngine.enumerateSequences((SolverEngine.treeSource == null) ? null : SolverEngine.treeSource.copy(), SolverEngine.rangeCodes[this.index], this.seatCards[this.index], SolverEngine.rootNode.phase, SolverEngine.handTables[this.index], SolverEngine.boardCards, SolverEngine.solverMode);
            synchronized (SolverEngine.actionCounts) {
                // Each seat owns four slots starting at index*4, and this task writes slots 1 to 3
                // of them; seat 2, for example, writes 9, 10 and 11.
                SolverEngine.actionCounts[(this.index << 2) + 1] = counts[0];
                SolverEngine.actionCounts[(this.index << 2) + 2] = counts[1];
                SolverEngine.actionCounts[(this.index << 2) + 3] = counts[2];
            }
        }
    }
}
