package collections.longmap;

import gnu.trove.map.hash.TLongIntHashMap;

/**
 * Map from long keys to int values whose missing value is -1, so that callers
 * can test a lookup with {@code >= 0}.
 */
public class LongToIntMap extends TLongIntHashMap {
	public LongToIntMap() {
		super(10, 0.5f, 0L, -1);
	}

	public LongToIntMap(int capacity) {
		super(capacity, 0.5f, 0L, -1);
	}

	/** Shrinks the table to its contents once it is filled. */
	public void trim() {
		compact();
	}
}
