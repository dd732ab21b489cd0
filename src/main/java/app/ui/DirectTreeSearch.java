/*
 * Scores leaves from NativeStore values with only the primary masks set through setPrimaryMasks.
 */
package app.ui;

import java.util.SplittableRandom;

final class DirectTreeSearch extends TreeSearch
{
	DirectTreeSearch(final SplittableRandom rng)
	{
		super(rng);
	}

	@Override
	protected final double leafValue(final int idx)
	{
		// With no maskHigh bit, first value is split over set maskLow bits: two bits give first /
		// 2 + second.
		if ((NativeStore.getCounter(idx) & maskHigh) == 0)
		{
			return NativeStore.getFirstValue(idx) / Integer.bitCount(NativeStore.getCounter(idx) & maskLow) + NativeStore.getSecondValue(idx);
		}
		return NativeStore.getSecondValue(idx);
	}
}
