/*
 * Scores leaves through evaluate, which applies both primary and secondary masks.
 */
package app.ui;

import java.util.SplittableRandom;

final class FormulaTreeSearch extends TreeSearch
{
	FormulaTreeSearch(final SplittableRandom rng)
	{
		super(rng);
	}

	@Override
	protected final double leafValue(final int idx)
	{
		return evaluate(idx);
	}
}
