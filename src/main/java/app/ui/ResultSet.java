/*
 * Collects Result entries and recycles the Result objects from a static pool shared by all sets.
 * add reuses the pool slot at used and creates a new Result only when the pool is too short. After
 * resetIndex, the next adds overwrite pooled objects that earlier sets still hold; clearPool drops
 * them all.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

final class ResultSet implements Iterable {
    private static ArrayList pool;
    ArrayList results;
    ArrayList certain;
    private static int used;

    static {
        ResultSet.pool = new ArrayList();
        ResultSet.used = 0;
    }

    public ResultSet() {
        this.results = new ArrayList();
        this.certain = new ArrayList();
    }

    public final void add(final double weight, final Card[] cards, final int percent, final int order, final double equity) {
        if (ResultSet.pool.size() <= ResultSet.used) {
            ResultSet.pool.add(new Result(weight, cards, percent, order));
        }
        final Result result = (Result) ResultSet.pool.get(ResultSet.used);
        result.equity = equity;
        result.weight = weight;
        for (int i = 0; i < result.cards.length; ++i) {
            result.cards[i].rank = cards[i].rank;
            result.cards[i].suit = cards[i].suit;
        }
        result.percent = percent;
        result.order = order;
        // Only under percent sorting are entries at 9995 or above set apart; iteration returns
        // them before results, and sortResults never reorders them.
        if (Result.sortMode == 1 && result.percent >= 9995) {
            this.certain.add(result);
        }
        else {
            this.results.add(result);
        }
        ++ResultSet.used;
    }

    public final int size() {
        return this.certain.size() + this.results.size();
    }

    public final void sortResults() {
        Collections.sort(this.results, Result.comparator());
    }

    public static void clearPool() {
        ResultSet.pool.clear();
        ResultSet.used = 0;
    }

    public static void resetIndex() {
        ResultSet.used = 0;
    }

    @Override
    public final Iterator iterator() {
        if (this.certain.isEmpty()) {
            return this.results.iterator();
        }
        return new ResultIterator(this);
    }
}
