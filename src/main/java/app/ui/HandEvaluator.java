/*
 * Turns card indices into a sortable long key. Each card is a number where card/13 is the suit and
 * card%13 is the rank. Per-suit counts, held in the caller's ranks array, decide whether a card
 * keeps its suit or is reduced to the suit-less value rank+65. The first four hand slots are then
 * ordered by a fixed five-swap sorting network, and every used slot is packed into the key as two
 * decimal digits. The cards, hand and ranks arrays come from the caller, and hand and ranks are
 * overwritten as scratch space.
 */
package app.ui;

public final class HandEvaluator extends PokerHand {

	//evaluate hand, computing a long integer based string of cards by their value
	//return a long integer that can be sorted
	public static long evaluateHand(final int[] cards, final int[] hand, final int numCards, final int[] ranks, final int actualLength) {

		//reset the per-suit counts
		ranks[0] = 0;
		ranks[1] = 0;
		ranks[2] = 0;
		ranks[3] = 0;

		// Four-card case: suits are counted among the four cards themselves. Each card's value
		// becomes rank + 13*suitCount, plus 13 more if the card is in the suit findBestSuit
		// returns. Example: a rank-5 card whose suit is held twice and is the best suit gives
		// 5+26+13=44.
		if (numCards == 4) {
			for (int i = 0; i < 4; i++)
				ranks[cards[i] / 13]++;

			final int bestSuit = findBestSuit(cards, hand, ranks);

			for (int i = 0; i < 4; i++) {
				hand[i] = (cards[i] % 13) + (13 * ranks[cards[i] / 13]);
				if (cards[i] / 13 == bestSuit)
					hand[i] += 13;
			}
		} else if (numCards == 9) {
			// With actualLength > 0, only cards 4–7 are counted, and a first-four card keeps its
			// suit when that suit appears at least twice there. Otherwise cards 4–8 are counted
			// and three matches are needed.
			if (actualLength > 0) {
				for (int i = 4; i < 8; i++)
					ranks[cards[i] / 13]++;

				for (int i = 0; i < 4; i++) {
					if (ranks[cards[i] / 13] >= 2) { //if the hand card matches one of the sidecards then keep it
						hand[i] = cards[i];
					} else {
						// Adding 65 puts a suit-less card above every kept card value, so the two
						// kinds never collide. Example: an off-suit rank-11 card becomes 76.
						hand[i] = (cards[i] % 13) + 65;
					}
				}
			} else {
				for (int i = 4; i < 9; i++)
					ranks[cards[i] / 13]++;

				for (int i = 0; i < 4; i++) {
					if (ranks[cards[i] / 13] >= 3) { //if the hand card matches one of the sidecards then keep it
						hand[i] = cards[i];
					} else {
						hand[i] = (cards[i] % 13) + 65;
					}
				}
			}
		} else {
			// Default case: suits are counted among cards 4–6, and a single match is enough to
			// keep a card's suit.
			for (int i = 4; i < 7; i++)
				ranks[cards[i] / 13]++;

			for (int i = 0; i < 4; i++) {
				if (ranks[cards[i] / 13] > 0) { //if the hand card matches one of the sidecards then keep it
					hand[i] = cards[i];
				} else {
					hand[i] = (cards[i] % 13) + 65;
				}
			}
		}
		//sort the first four cards ascending
		sortPair(hand, 0, 1);
		sortPair(hand, 2, 3);
		sortPair(hand, 0, 2);
		sortPair(hand, 1, 3);
		sortPair(hand, 1, 2);

		// Every slot value is at most 77: 12+13*4+13 in the four-card case, or 12+65 otherwise. So
		// 1+value always fits in two digits, and comparing keys compares the sorted slots in
		// order. Example: slots 0,1,2,3 give 1020304.
		long hkey = 0;
		for (int i = 0; i < 4; i++) {
			hkey *= 100;
			hkey += 1 + hand[i];
		}

		return hkey;
	}

	/**
	 * Counts suits among cards 4–7 and keeps the suit of any of the nine cards whose suit appears
	 * at least twice there. Only the first four slots are sorted; slots 4–8 stay in input order.
	 */
	private static long rankNineCards(final int[] cards, final int[] hand, final int numCards, final int[] ranks) {
		ranks[0] = 0;
		ranks[1] = 0;
		ranks[2] = 0;
		ranks[3] = 0;

		ranks[cards[4] / 13]++;
		ranks[cards[5] / 13]++;
		ranks[cards[6] / 13]++;
		ranks[cards[7] / 13]++;

		hand[0] = (ranks[cards[0] / 13] > 1) ? cards[0] : (cards[0] % 13) + 65;
		hand[1] = (ranks[cards[1] / 13] > 1) ? cards[1] : (cards[1] % 13) + 65;
		hand[2] = (ranks[cards[2] / 13] > 1) ? cards[2] : (cards[2] % 13) + 65;
		hand[3] = (ranks[cards[3] / 13] > 1) ? cards[3] : (cards[3] % 13) + 65;
		hand[4] = (ranks[cards[4] / 13] > 1) ? cards[4] : (cards[4] % 13) + 65;
		hand[5] = (ranks[cards[5] / 13] > 1) ? cards[5] : (cards[5] % 13) + 65;
		hand[6] = (ranks[cards[6] / 13] > 1) ? cards[6] : (cards[6] % 13) + 65;
		hand[7] = (ranks[cards[7] / 13] > 1) ? cards[7] : (cards[7] % 13) + 65;
		hand[8] = (ranks[cards[8] / 13] > 1) ? cards[8] : (cards[8] % 13) + 65;

		//sort the first four cards ascending
		sortPair(hand, 0, 1);
		sortPair(hand, 2, 3);
		sortPair(hand, 0, 2);
		sortPair(hand, 1, 3);
		sortPair(hand, 1, 2);

		long hkey = 0;

		// Nine slots of at most 78 each make an 18-digit number, which stays below Long.MAX_VALUE.
		hkey = (hkey * 100) + 1 + hand[0];
		hkey = (hkey * 100) + 1 + hand[1];
		hkey = (hkey * 100) + 1 + hand[2];
		hkey = (hkey * 100) + 1 + hand[3];
		hkey = (hkey * 100) + 1 + hand[4];
		hkey = (hkey * 100) + 1 + hand[5];
		hkey = (hkey * 100) + 1 + hand[6];
		hkey = (hkey * 100) + 1 + hand[7];
		hkey = (hkey * 100) + 1 + hand[8];

		return hkey;
	}

	/**
	 * Nine- and eight-card inputs go to their own routines. Other inputs are handled here. Above
	 * four cards, suits are counted among cards 4–6, and each of the numCards cards keeps its suit
	 * if that suit appears there. Otherwise the first four cards use the same rank + 13*count
	 * scheme as evaluateHand.
	 */
	public static long rankCards(final int[] cards, final int[] hand, final int numCards, final int[] ranks, final int actualLength) {

		if (numCards == 9) {
			return rankNineCardHand(cards, hand, ranks, actualLength);
		} else if (numCards == 8) {
			return rankEightCards(cards, hand, ranks);
		} else {
			ranks[0] = 0;
			ranks[1] = 0;
			ranks[2] = 0;
			ranks[3] = 0;

			if (numCards > 4) {
				ranks[cards[4] / 13]++;
				ranks[cards[5] / 13]++;
				ranks[cards[6] / 13]++;

				for (int i = 0; i < numCards; i++) {
					//use this to keep kickers, 65 is char 'A'
					hand[i] = (ranks[cards[i] / 13] > 0) ? cards[i] : (cards[i] % 13) + 65;
				}
			} else {
				for (int i = 0; i < 4; i++)
					ranks[cards[i] / 13]++;

				final int bestSuit = findBestSuit(cards, hand, ranks);

				for (int i = 0; i < 4; i++) {
					hand[i] = (cards[i] % 13) + (13 * ranks[cards[i] / 13]);
					if (cards[i] / 13 == bestSuit)
						hand[i] += 13;
				}
			}
		}


		//sort the first four cards ascending
		sortPair(hand, 0, 1);
		sortPair(hand, 2, 3);
		sortPair(hand, 0, 2);
		sortPair(hand, 1, 3);
		sortPair(hand, 1, 2);

		long hkey = 0;
		// Only numCards slots go into the key. Slots beyond the fourth are packed in their
		// original order.
		for (int i = 0; i < numCards; i++) {
			hkey = hkey * 100 + 1 + hand[i];
		}

		return hkey;
	}


	/**
	 * Counts suits among cards 4–6 and keeps the suit of any of the eight cards with at least one
	 * match there. Only the first four slots are then sorted.
	 */
	public static final long rankEightCards(final int[] cards, final int[] hand, final int[] ranks) {

		for (int i = 0; i < 4; i++)
			ranks[i] = 0;

		ranks[cards[4] / 13]++;
		ranks[cards[5] / 13]++;
		ranks[cards[6] / 13]++;

		for (int i = 0; i < 8; i++) {
			//use this to keep kickers, 65 is char 'A'
			hand[i] = (ranks[cards[i] / 13] > 0) ? cards[i] : (cards[i] % 13) + 65;
		}

		//sort the first four cards ascending
		sortPair(hand, 0, 1);
		sortPair(hand, 2, 3);
		sortPair(hand, 0, 2);
		sortPair(hand, 1, 3);
		sortPair(hand, 1, 2);

		// Starting from 1+hand[0] gives the same result as the 0*100 first step used by the other
		// routines.
		long hkey = 1 + hand[0];
		hkey = hkey * 100 + 1 + hand[1];
		hkey = hkey * 100 + 1 + hand[2];
		hkey = hkey * 100 + 1 + hand[3];
		hkey = hkey * 100 + 1 + hand[4];
		hkey = hkey * 100 + 1 + hand[5];
		hkey = hkey * 100 + 1 + hand[6];
		hkey = hkey * 100 + 1 + hand[7];

		return hkey;

	}

	/**
	 * A positive actualLength hands off to rankNineCards. Otherwise suits are counted among cards
	 * 4–8, and a card keeps its suit only when that suit appears three or more times there.
	 */
	public static final long rankNineCardHand(final int[] cards, final int[] hand, final int[] ranks, final int actualLength) {

		if (actualLength > 0) {
			return rankNineCards(cards, hand, 9, ranks);
		}

		ranks[0] = 0;
		ranks[1] = 0;
		ranks[2] = 0;
		ranks[3] = 0;

		ranks[cards[4] / 13]++;
		ranks[cards[5] / 13]++;
		ranks[cards[6] / 13]++;
		ranks[cards[7] / 13]++;
		ranks[cards[8] / 13]++;

		hand[0] = (ranks[cards[0] / 13] > 2) ? cards[0] : (cards[0] % 13) + 65;
		hand[1] = (ranks[cards[1] / 13] > 2) ? cards[1] : (cards[1] % 13) + 65;
		hand[2] = (ranks[cards[2] / 13] > 2) ? cards[2] : (cards[2] % 13) + 65;
		hand[3] = (ranks[cards[3] / 13] > 2) ? cards[3] : (cards[3] % 13) + 65;
		hand[4] = (ranks[cards[4] / 13] > 2) ? cards[4] : (cards[4] % 13) + 65;
		hand[5] = (ranks[cards[5] / 13] > 2) ? cards[5] : (cards[5] % 13) + 65;
		hand[6] = (ranks[cards[6] / 13] > 2) ? cards[6] : (cards[6] % 13) + 65;
		hand[7] = (ranks[cards[7] / 13] > 2) ? cards[7] : (cards[7] % 13) + 65;
		hand[8] = (ranks[cards[8] / 13] > 2) ? cards[8] : (cards[8] % 13) + 65;

		sortPair(hand, 0, 1);
		sortPair(hand, 2, 3);
		sortPair(hand, 0, 2);
		sortPair(hand, 1, 3);
		sortPair(hand, 1, 2);

		long hkey = 0;

		hkey = (hkey * 100) + 1 + hand[0];
		hkey = (hkey * 100) + 1 + hand[1];
		hkey = (hkey * 100) + 1 + hand[2];
		hkey = (hkey * 100) + 1 + hand[3];
		hkey = (hkey * 100) + 1 + hand[4];
		hkey = (hkey * 100) + 1 + hand[5];
		hkey = (hkey * 100) + 1 + hand[6];
		hkey = (hkey * 100) + 1 + hand[7];
		hkey = (hkey * 100) + 1 + hand[8];

		return hkey;
	}

	@Override
	public final String toString() {
		final StringBuilder buf = new StringBuilder();

		buf.append(FrequencyCounter.unshift1(new char[]{}));

		int i = 0;
		while (i < 4) {
			if (i < 3 && ((int[]) null)[i] / 13 > 1 && ((int[]) null)[i] / 13 == ((int[]) null)[i + 1] / 13) {
				buf.append(FrequencyCounter.unshift2(new char[]{}) + cardSymbol(((int[]) null)[i]));
				i++;
				while (i < 4 && ((int[]) null)[i] / 13 == ((int[]) null)[i - 1] / 13) {
					buf.append(cardSymbol(((int[]) null)[i]));
					i++;
				}
				buf.append(FrequencyCounter.unshift3(new char[]{','}));
			} else {
				buf.append(cardSymbol(((int[]) null)[i++]));
			}
		}

		return buf.toString();
	}

	@Override
	public final long handKey() {
		long hkey = 0;
		for (int i = 0; i < ((Object[]) null).length; i++) {
			hkey *= 100;
			hkey += 1 + ((int[]) null)[i];
		}
		return hkey;
	}

	/**
	 * Returns -1 unless each of the first three cards is in a suit held exactly twice, which means
	 * two suits of two cards each. A -1 result gives no card the +13 bonus. With two pairs of
	 * suits, it takes the suit of the first highest-ranked card. If that rank also appears in the
	 * other suit, it instead sums ranks per suit into suitTotals (overwriting the caller's hand
	 * array) and takes the first suit to reach the strictly highest total. Example: ranks 12 and 3
	 * in suit 0 against 12 and 5 in suit 1 give totals 15 and 17, so suit 1 wins.
	 */
	private static final int findBestSuit(final int[] cards, final int[] suitTotals, final int[] cardRanks) {
		int bestRank = -1;
		int bestSuit = -1;

		boolean pairs = true;

		for (int i = 0; i < 3; i++) {
			if (cardRanks[cards[i] / 13] == 2) {
			} else {
				pairs = false;
				break;
			}
		}

		if (pairs) {
			for (int i = 0; i < 4; i++) {
				if (cards[i] % 13 > bestRank) {
					bestRank = cards[i] % 13;
					bestSuit = cards[i] / 13;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (cards[i] % 13 == bestRank && cards[i] / 13 != bestSuit) {
					for (int j = 0; j < 4; j++) {
						suitTotals[j] = 0;
					}
					int bestTotal = 0;
					int current;
					for (int j = 0; j < 4; j++) {
						current = cards[j] % 13;
						suitTotals[cards[j] / 13] += current;

						if (suitTotals[cards[j] / 13] > bestTotal) {
							bestTotal = suitTotals[cards[j] / 13];
							bestSuit = cards[j] / 13;
						}
					}
					break;
				}
			}
		}
		return bestSuit;
	}

	/**
	 * Compare-swap step for the sorting networks: afterwards h[i1] <= h[i2].
	 */
	private static final void sortPair(final int[] h, final int i1, final int i2) {
		if (h[i2] < h[i1]) {
			final int temp = h[i1];
			h[i1] = h[i2];
			h[i2] = temp;
		}
	}

	/**
	 * Ranks 12 down to 8 map to A, K, Q, J and T. Ranks 0–7 map to the digits 2–9 via
	 * Character.forDigit in base 10.
	 */
	private static char cardSymbol(final int card) {
		switch (card % 13) {
			case 12: return 'A';
			case 11: return 'K';
			case 10: return 'Q';
			case 9: return 'J';
			case 8: return 'T';
			default: return Character.forDigit((card % 13) + 2, 10);
		}
	}

}
