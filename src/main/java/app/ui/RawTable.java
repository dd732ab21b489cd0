/*
 * Answers value queries for solver nodes from two sources. getValue and getRow turn the live
 * regrets in SolverEngine.nodeRegrets into shares of one. tryGetRow and getValueOrMissing average
 * the accumulated totals in rows, optionally as scaled differences from a per-slot baseline.
 * NativeStore maps a node to the slots that locate its regrets and to the fixed values used for
 * entries marked negative infinity.
 */
package app.ui;

/**
 * Stores rows and baseline values in arrays of doubles
 */
public final class RawTable extends ValueTable {

    /**
     * Per node, one block per card index: a count followed by one total per successor.
     */
    private double[][] rows;
    private double[] baselines;

    public RawTable(double[][] rows) {
        this.rows = rows;
    }

    public RawTable(double[][] rows, double[] baselines) {
        this.rows = rows;
        this.baselines = baselines;
    }

    /**
     * Return value adjusted when regrets are negative
     */
    @Override
    public final double getValue(int node, int cards, int num_succ, int succ) {
        double sum = 0.0;
        double playerSum = 1.0;
        int num_positive = num_succ;
        // Regrets are found by the node's first slot and the card index, and the node's entries
        // start at its second slot.
        double[] regrets = SolverEngine.nodeRegrets[NativeStore.getFirstSlot(node)][cards];
        int offset = NativeStore.getSecondSlot(node);
        // Reading under the array's monitor excludes any other code that locks the same array.
        synchronized (regrets) {
            for (int i = 0; i < num_succ; ++i) {
                if (regrets[offset + i] > 0) {
                    sum += regrets[offset + i];
                } else if (regrets[offset + i] == Double.NEGATIVE_INFINITY) {
                    // An entry of negative infinity takes its fixed value from NativeStore, and
                    // that value is removed from the total of one shared by the rest.
                    if (succ == i) {
                        return NativeStore.getFirstValues(node)[cards * num_succ + i];
                    }
                    System.lineSeparator();
                    playerSum -= NativeStore.getFirstValues(node)[cards * num_succ + i];
                    --num_positive;
                }
            }
            // Example: regrets 3, 1 and negative infinity with fixed value 0.2 leave 0.8.
            // Successor 0 then gets 3 × 0.8 / 4 = 0.6 and successor 1 gets 0.2. With no positive
            // regret, the remainder is split evenly over the entries that are not fixed.
            if (sum > 0) {
                if (regrets[offset + succ] > 0) {
                    return regrets[offset + succ] * playerSum / sum;
                } else {
                    return 0.0;
                }
            } else {
                return playerSum / num_positive;
            }
        }
    }

    @Override
    public final double[] getRow(int node, int cards, double[] map) {
        double sum = 0.0;
        double playersum = 1.0;
        int cols = map.length;
        int offset = NativeStore.getSecondSlot(node);
        System.lineSeparator();
        double[] regrets = SolverEngine.nodeRegrets[NativeStore.getFirstSlot(node)][cards];
        int num_positive = cols;
        synchronized (regrets) {
            for (int i = 0; i < cols; ++i) {
                map[i] = regrets[offset + i];
                if (map[i] > 0) {
                    sum += map[i];
                } else if (map[i] == Double.NEGATIVE_INFINITY) {
                    playersum -= NativeStore.getFirstValues(node)[cards * cols + i];
                    --num_positive;
                }
            }
        }
        if (sum > 0) {
            double ratio = playersum / sum;
            for (int i = 0; i < cols; ++i) {
                if (map[i] > 0) {
                    map[i] *= ratio;
                } else if (map[i] == Double.NEGATIVE_INFINITY) {
                    map[i] = NativeStore.getFirstValues(node)[cards * cols + i];
                } else {
                    map[i] = 0;
                }
            }
            return map;
        }
        else {
            // Example: regrets -1, 0 and a fixed 0.4 leave 0.6 over two entries, 0.3 each. If
            // every entry is fixed, this ratio is never used.
            double ratio = playersum / num_positive;
            for (int i = 0; i < cols; ++i) {
                if (map[i] != Double.NEGATIVE_INFINITY) {
                    map[i] = ratio;
                } else {
                    map[i] = NativeStore.getFirstValues(node)[cards * cols + i];
                }
            }
            return map;
        }
    }

    @Override
    public final boolean tryGetRow(int node, int cards, double[] map) {
        double[] tmpDoubles = rows[node];
        int numSucc = map.length;
        if (tmpDoubles != null) {
            double baseline = baselines == null ? 0 : baselines[NativeStore.getFirstSlot(node)/4];
            // The stride is 1 plus the successor count, so cards 2 with three successors puts the
            // count at index 8 and the totals at 9 to 11.
            int offset = cards * (1 + numSucc) + 1;
            double hands = tmpDoubles[offset - 1];
            // A count that is not positive gives false and leaves map unchanged.
            if (hands > 0) {
                for (int i = 0; i < map.length; ++i) {
                    map[i] = tmpDoubles[offset + i] / hands - baseline;
                    if (baselines != null) {
                        // differences from the baseline are scaled by 1000
                        map[i] *= 1000;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final double getValueOrMissing(int node, int cards, int num_succ, int succ) {
        double[] tmpDoubles = rows[node];
        if (tmpDoubles != null) {
            double baseline = baselines == null ? 0 : baselines[NativeStore.getFirstSlot(node)/4];
            int offset = cards * (1 + num_succ) + 1;
            double hands = tmpDoubles[offset - 1];
            if (hands == 0) {
                return Double.NEGATIVE_INFINITY;
            }
            else {
                if (baselines != null) {
                    return 1000 * (tmpDoubles[offset + succ] / hands - baselines[NativeStore.getFirstSlot(node)/4]);
                } else {
                    return tmpDoubles[offset + succ] / hands - baseline;
                }
            }
        }
        return Double.NEGATIVE_INFINITY;
    }
}
