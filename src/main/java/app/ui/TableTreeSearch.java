/*
 * Scores leaves by reading the setWeights array at the leaf's store index.
 */
package app.ui;

import java.util.SplittableRandom;

final class TableTreeSearch extends TreeSearch
{
	TableTreeSearch(final SplittableRandom rng)
	{
		super(rng);
	}

	@Override
	protected final double leafValue(final int idx)
	{
		return weights[idx];
	}
}
