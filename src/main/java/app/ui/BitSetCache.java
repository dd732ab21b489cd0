/*
 * Keeps bit sets in two hash maps keyed by string, with 2000 as the boundary between them. store
 * picks the map from the set's own BitSet.size(), while lookup and contains pick it from a count
 * the caller passes in.
 */
package app.ui;

import java.util.BitSet;
import java.util.HashMap;

/*
 * Caches bit sets by key, keeping those larger than 2000 bits apart from the smaller ones.
 */
final class BitSetCache {
    private HashMap largeSets;
    private HashMap smallSets;

    public BitSetCache() {
        this.largeSets = new HashMap();
        this.smallSets = new HashMap();
    }

    public final void store(String key, BitSet values) {
        if (values.size() > 2000)
            largeSets.put(key, values);
        else
            smallSets.put(key, values);
    }

    /**
     * The map is chosen from comboCount, not from the stored set: 2000 reads the small map and
     * 2001 the large one. A key stored in the other map gives null here.
     */
    public final BitSet lookup(String key, int comboCount) {
        if (comboCount <= 2000)
            return (BitSet) smallSets.get(key);
        return (BitSet) largeSets.get(key);
    }

    public final boolean contains(String key, int comboCount) {
        if (comboCount <= 2000)
            return smallSets.containsKey(key);
        return largeSets.containsKey(key);
    }
}
