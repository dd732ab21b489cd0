package app.ui;

import java.util.Comparator;

/**
 * Orders cards by rank, highest first, with aces counted above all other
 * ranks.  Cards of equal rank are ordered by suit, highest first.
 */
final class RankComparator implements Comparator<Card>
{
	/**
	 * Shared instance.
	 */
	static final RankComparator INSTANCE = new RankComparator();

	@Override
	public final int compare(Card o1, Card o2)
	{
		if (o1.rank == o2.rank)
			return Integer.compare(o2.suit, o1.suit);
		int arank1 = o1.rank == 1 ? 14 : o1.rank;
		int arank2 = o2.rank == 1 ? 14 : o2.rank;
		return Integer.compare(arank2, arank1);
	}
}
