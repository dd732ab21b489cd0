package app.ui;

/**
 * Fast, non-secure SplitMix64-style random number generator
 * with a simple interface to get a long
 *
 */
final class SplitMixRandom {

	private long state;

	public SplitMixRandom() {
		this((long) (Math.random() * Long.MAX_VALUE));
	}

	public SplitMixRandom(final long i) {
		long z = i;
		z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
		z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
		state = z ^ (z >>> 33);
	}

	public final long nextLong() {
		long z = (state += 0x9e3779b97f4a7c15L);
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}

}
