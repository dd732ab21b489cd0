/*
 * Builds position-independent keys for poker hands of two, five, six or seven cards, where the
 * first two cards are the hole cards and the rest are the board. The first constructor and
 * canonicalKey renumber suits by how board cards match the hole suits and each other. The byte
 * constructor, canonicalKeyOfSize and sevenCardKey replace each suit by the number of board cards
 * of that suit, or by 0 below a size-dependent threshold. Keys pack one card per base-100 digit.
 * The remaining static predicates read raw hole and board arrays to classify made hands, draws and
 * rank or suit patterns.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashSet;

/*
 * A hand of two, five, six or seven cards whose suits are renumbered so that
 * hands which differ only by a permutation of suits compare and encode alike.
 * The first two cards are the hole cards, the rest are the board.
 */
public class PokerHand {

	/**
	 * Leaves cards and description unset, so toString, handKey and equals need an instance built
	 * by one of the other constructors.
	 */
	public PokerHand() {
	}

	/**
	 * Renumbers suits by the pattern of matches with the hole cards. Both hole suits become 1 and
	 * 2, or 1 and 1 when suited. Flop suits are then chosen case by case, and the sixth and
	 * seventh cards keep a shared suit or get suit 4. The description string is set only when
	 * there are at least five cards.
	 */
	public PokerHand(Card[] cards) {
		// Copies every card, so renumbering suits never changes the caller's Card objects.
		this.cards = new Card[cards.length];
		int i = 0;
		for (Card card: cards)
			this.cards[i++] = new Card(card.rank, card.suit);

		// put the two hole cards in ascending index order
		if (this.cards[0].index() > this.cards[1].index()) {
			Card tmp = this.cards[0];
			this.cards[0] = this.cards[1];
			this.cards[1] = tmp;
		}
		// Snapshot of the original suits after the hole cards are swapped. All of the case
		// analysis below reads fixed, because this.cards is overwritten while it runs.
		Card[] fixed = new Card[this.cards.length];
		i = 0;
		for (Card card: this.cards)
			fixed[i++] = new Card(card.rank, card.suit);
		// Suited hole cards share suit 1; otherwise the first hole card takes 1 and the second
		// takes 2.
		if (fixed[0].suit == fixed[1].suit) {
			this.cards[0].suit = 1;
			this.cards[1].suit = 1;
		}
		else {
			this.cards[0].suit = 1;
			this.cards[1].suit = 2;
		}

		// Flop cases (indices 2 to 4) are split by whether the holes are suited. Within that they
		// are split by which flop cards share a suit: all three, 2 and 3, 2 and 4, 3 and 4, or
		// none. A final split asks whether that suit is the hole suit.
		if (this.cards.length >= 5) {
			if (fixed[0].suit == fixed[1].suit) {
				// Monotone flop: it takes suit 1 when it matches the hole suit and suit 2
				// otherwise.
				if (fixed[2].suit == fixed[3].suit && fixed[2].suit == fixed[4].suit) {
					if (fixed[2].suit == fixed[1].suit) {
						this.cards[2].suit = 1;
						this.cards[3].suit = 1;
						this.cards[4].suit = 1;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else {
						this.cards[2].suit = 2;
						this.cards[3].suit = 2;
						this.cards[4].suit = 2;
						// When the flop suit differs from the hole suit, the description drops the
						// real hole suits and puts Card.suitChar(-1) after each hole rank.
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
					}
				}
				else if (fixed[2].suit == fixed[3].suit) {
					if (fixed[2].suit == fixed[1].suit) {
						this.cards[2].suit = 1;
						this.cards[3].suit = 1;
						this.cards[4].suit = 2;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else {
						this.cards[2].suit = 2;
						this.cards[3].suit = 2;

						if (fixed[4].suit == fixed[1].suit) {
							this.cards[4].suit = 1;
							description = fixed[0].toString() + fixed[1].toString();
						}
						else {
							this.cards[4].suit = 3;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						}
					}
				}
				else if (fixed[2].suit == fixed[4].suit) {
					if (fixed[2].suit == fixed[1].suit) {
						this.cards[2].suit = 1;
						this.cards[4].suit = 1;
						this.cards[3].suit = 2;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else {
						this.cards[2].suit = 2;
						this.cards[4].suit = 2;

						if (fixed[3].suit == fixed[1].suit) {
							this.cards[3].suit = 1;
							description = fixed[0].toString() + fixed[1].toString();
						}
						else {
							this.cards[3].suit = 3;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						}
					}
				}
				else if (fixed[3].suit == fixed[4].suit) {
					if (fixed[3].suit == fixed[1].suit) {
						this.cards[3].suit = 1;
						this.cards[4].suit = 1;
						this.cards[2].suit = 2;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else {
						this.cards[3].suit = 2;
						this.cards[4].suit = 2;

						if (fixed[2].suit == fixed[1].suit) {
							this.cards[2].suit = 1;
							description = fixed[0].toString() + fixed[1].toString();
						}
						else {
							this.cards[2].suit = 3;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);

						}
					}
				}
				else {
					// Rainbow flop: the one card matching the hole suit, if any, takes 1 and the
					// others take 2 and 3. With no match, the three cards take 2, 3 and 0.
					if (fixed[2].suit == fixed[1].suit) {
						this.cards[2].suit = 1;
						this.cards[3].suit = 2;
						this.cards[4].suit = 3;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else if (fixed[3].suit == fixed[1].suit) {
						this.cards[2].suit = 2;
						this.cards[3].suit = 1;
						this.cards[4].suit = 3;
						description = fixed[0].toString() + fixed[1].toString();
					}

					else if (fixed[4].suit == fixed[1].suit) {
						this.cards[2].suit = 2;
						this.cards[3].suit = 3;
						this.cards[4].suit = 1;
						description = fixed[0].toString() + fixed[1].toString();
					}
					else {
						this.cards[2].suit = 2;
						this.cards[3].suit = 3;
						this.cards[4].suit = 0;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
					}
				}
			}
			else {
				// Unsuited holes. A flop suit equal to the first hole suit maps to 1 and one equal
				// to the second maps to 2. A lone unmatched flop card gets 0.
				if (fixed[2].suit == fixed[3].suit && fixed[2].suit == fixed[4].suit) {
					if (fixed[2].suit == fixed[0].suit) {
						this.cards[2].suit = 1;
						this.cards[3].suit = 1;
						this.cards[4].suit = 1;
						description = fixed[0].toString() + Card.rankChar(fixed[1].rank) + String.valueOf(Card.suitChar(-1));
					}
					else if (fixed[2].suit == fixed[1].suit) {
						this.cards[2].suit = 2;
						this.cards[3].suit = 2;
						this.cards[4].suit = 2;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + fixed[1].toString();

					}
					else {
						this.cards[2].suit = 2;
						this.cards[3].suit = 2;
						this.cards[4].suit = 2;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						// No flop card shares either hole suit, so the second hole card is given
						// the first one's suit and both read as 1.
						this.cards[1].suit = this.cards[0].suit;
					}
				}
				else if (fixed[2].suit == fixed[3].suit) {
					if (fixed[2].suit == fixed[0].suit) {
						this.cards[2].suit = 1;
						this.cards[3].suit = 1;
						this.cards[4].suit = 0;
						description = fixed[0].toString() + Card.rankChar(fixed[1].rank) + String.valueOf(Card.suitChar(-1));
					}
					else if (fixed[2].suit == fixed[1].suit) {
						// With paired hole ranks the two hole cards are interchangeable. A flop
						// pair matching the second hole's suit is therefore numbered 1, as if it
						// matched the first, so that both orders give the same result.
						if (fixed[1].rank == fixed[0].rank) {
							this.cards[2].suit = 1;
							this.cards[3].suit = 1;
							this.cards[4].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
						else {
							this.cards[2].suit = 2;
							this.cards[3].suit = 2;
							this.cards[4].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
					}
					else {
						this.cards[2].suit = 2;
						this.cards[3].suit = 2;
						this.cards[4].suit = 0;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						this.cards[1].suit = this.cards[0].suit;
					}
				}
				else if (fixed[2].suit == fixed[4].suit) {
					if (fixed[2].suit == fixed[0].suit) {
						this.cards[2].suit = 1;
						this.cards[4].suit = 1;
						this.cards[3].suit = 0;
						description = fixed[0].toString() + Card.rankChar(fixed[1].rank) + String.valueOf(Card.suitChar(-1));
					}
					else if (fixed[2].suit == fixed[1].suit) {
						if (fixed[1].rank == fixed[0].rank) {
							this.cards[2].suit = 1;
							this.cards[4].suit = 1;
							this.cards[3].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
						else {
							this.cards[2].suit = 2;
							this.cards[4].suit = 2;
							this.cards[3].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
					}
					else {
						this.cards[2].suit = 2;
						this.cards[4].suit = 2;
						this.cards[3].suit = 0;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						this.cards[1].suit = this.cards[0].suit;
					}
				}
				else if (fixed[3].suit == fixed[4].suit) {
					if (fixed[3].suit == fixed[0].suit) {
						this.cards[3].suit = 1;
						this.cards[4].suit = 1;
						this.cards[2].suit = 0;
						description = fixed[0].toString() + Card.rankChar(fixed[1].rank) + String.valueOf(Card.suitChar(-1));
					}
					else if (fixed[3].suit == fixed[1].suit) {
						if (fixed[1].rank == fixed[0].rank) {
							this.cards[3].suit = 1;
							this.cards[4].suit = 1;
							this.cards[2].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
						else {
							this.cards[3].suit = 2;
							this.cards[4].suit = 2;
							this.cards[2].suit = 0;
							description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
											 + fixed[1].toString();
						}
					}
					else {
						this.cards[3].suit = 2;
						this.cards[4].suit = 2;
						this.cards[2].suit = 0;
						description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
										 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
						this.cards[1].suit = this.cards[0].suit;
					}
				}
				else {
					// Unsuited holes against a rainbow flop with no shared suits: the flop takes
					// 2, 3 and 0, and the hole suits are merged.
					this.cards[2].suit = 2;
					this.cards[3].suit = 3;
					this.cards[4].suit = 0;
					description =    Card.rankChar(fixed[0].rank) + String.valueOf(Card.suitChar(-1))
									 + Card.rankChar(fixed[1].rank) + Card.suitChar(-1);
					this.cards[1].suit = this.cards[0].suit;
				}
			}
		}

		// The count covers indices 2 to 5, including the sixth card itself, so a count of 2 means
		// at least one earlier board card shares its suit. Example: flop suits 0, 1, 1 and a sixth
		// card of suit 1 give counts[1] = 3. The loop stops at index 3 and copies that card's new
		// suit. A sixth card of suit 2 gives counts[2] = 1 and stays at 4.
		if (this.cards.length >= 6) {
			// suit 4 unless enough earlier board cards share the suit; then take the first one's new suit
			int[] counts = new int[4];
			for (int i1 = 2; i1 < 6; ++i1)
				++counts[fixed[i1].suit];
			this.cards[5].suit = 4;
			if (counts[fixed[5].suit] >= 2)
				for (int i1 = 2; i1 < 5; ++i1)
					if (fixed[i1].suit == fixed[5].suit) {
						this.cards[5].suit = this.cards[i1].suit;
						break;
					}
		}
		// The count covers indices 2 to 6, including the seventh card, so 3 means at least two
		// earlier board cards share its suit. Otherwise the card gets 4, the same value as an
		// unmatched sixth card.
		if (this.cards.length >= 7) {
			// suit 4 unless enough earlier board cards share the suit; then take the first one's new suit
			int[] counts = new int[4];
			for (int i1 = 2; i1 < 7; ++i1)
				++counts[fixed[i1].suit];
			this.cards[6].suit = 4;
			if (counts[fixed[6].suit] >= 3)
				for (int i1 = 2; i1 < 6; ++i1)
					if (fixed[i1].suit == fixed[6].suit) {
						this.cards[6].suit = this.cards[i1].suit;
						break;
					}
		}
	}
	
	/**
	 * Computes the same suit renumbering as the first constructor, without the description, into
	 * caller-supplied buffers and returns handKey's encoding of it. hand's hole cards may be
	 * swapped in place. fixed must hold at least hand.length Card objects and counts at least four
	 * ints. Both are overwritten.
	 */
	public static final long canonicalKey(Card[] hand, Card[] fixed, int[] counts) {
		// put the two hole cards in ascending index order
		if (hand[0].index() > hand[1].index()) {
			Card tmp = hand[0];
			hand[0] = hand[1];
			hand[1] = tmp;
		}
		// Copies rank and suit into the existing objects in fixed without allocating. The branches
		// below compare suits in hand and write new suits into fixed.
		for (int i = 0; i < hand.length; ++i) {
			fixed[i].suit = hand[i].suit;
			fixed[i].rank = hand[i].rank;
		}

		if (fixed[0].suit == fixed[1].suit) {
			fixed[0].suit = 1;
			fixed[1].suit = 1;
		}
		else {
			fixed[0].suit = 1;
			fixed[1].suit = 2;
		}

		if (hand.length >= 5) {
			if (hand[0].suit == hand[1].suit) {
				if (hand[2].suit == hand[3].suit && hand[2].suit == hand[4].suit) {
					if (hand[2].suit == hand[1].suit) {
						fixed[2].suit = 1;
						fixed[3].suit = 1;
						fixed[4].suit = 1;
					}
					else {
						fixed[2].suit = 2;
						fixed[3].suit = 2;
						fixed[4].suit = 2;
					}
				}
				else if (hand[2].suit == hand[3].suit) {
					if (hand[2].suit == hand[1].suit) {
						fixed[2].suit = 1;
						fixed[3].suit = 1;
						fixed[4].suit = 2;
					}
					else {
						fixed[2].suit = 2;
						fixed[3].suit = 2;

						if (hand[4].suit == hand[1].suit) {
							fixed[4].suit = 1;
						}
						else {
							fixed[4].suit = 3;
						}
					}
				}
				else if (hand[2].suit == hand[4].suit) {
					if (hand[2].suit == hand[1].suit) {
						fixed[2].suit = 1;
						fixed[4].suit = 1;
						fixed[3].suit = 2;
					}
					else {
						fixed[2].suit = 2;
						fixed[4].suit = 2;

						if (hand[3].suit == hand[1].suit) {
							fixed[3].suit = 1;
						}
						else {
							fixed[3].suit = 3;
						}
					}
				}
				else if (hand[3].suit == hand[4].suit) {
					if (hand[3].suit == hand[1].suit) {
						fixed[3].suit = 1;
						fixed[4].suit = 1;
						fixed[2].suit = 2;
					}
					else {
						fixed[3].suit = 2;
						fixed[4].suit = 2;

						if (hand[2].suit == hand[1].suit) {
							fixed[2].suit = 1;
						}
						else {
							fixed[2].suit = 3;
						}
					}
				}
				else {
					if (hand[2].suit == hand[1].suit) {
						fixed[2].suit = 1;
						fixed[3].suit = 2;
						fixed[4].suit = 3;
					}
					else if (hand[3].suit == hand[1].suit) {
						fixed[2].suit = 2;
						fixed[3].suit = 1;
						fixed[4].suit = 3;
					}

					else if (hand[4].suit == hand[1].suit) {
						fixed[2].suit = 2;
						fixed[3].suit = 3;
						fixed[4].suit = 1;
					}
					else {
						fixed[2].suit = 2;
						fixed[3].suit = 3;
						fixed[4].suit = 0;
					}
				}
			}
			else {
				if (hand[2].suit == hand[3].suit && hand[2].suit == hand[4].suit) {
					if (hand[2].suit == hand[0].suit) {
						fixed[2].suit = 1;
						fixed[3].suit = 1;
						fixed[4].suit = 1;
					}
					else if (hand[2].suit == hand[1].suit) {
						fixed[2].suit = 2;
						fixed[3].suit = 2;
						fixed[4].suit = 2;
					}
					else {
						fixed[2].suit = 2;
						fixed[3].suit = 2;
						fixed[4].suit = 2;
						fixed[1].suit = fixed[0].suit;
					}
				}
				else if (hand[2].suit == hand[3].suit) {
					if (hand[2].suit == hand[0].suit) {
						fixed[2].suit = 1;
						fixed[3].suit = 1;
						fixed[4].suit = 0;
					}
					else if (hand[2].suit == hand[1].suit) {
						if (hand[1].rank == hand[0].rank) {
							fixed[2].suit = 1;
							fixed[3].suit = 1;
							fixed[4].suit = 0;
						}
						else {
							fixed[2].suit = 2;
							fixed[3].suit = 2;
							fixed[4].suit = 0;
						}
					}
					else {
						fixed[2].suit = 2;
						fixed[3].suit = 2;
						fixed[4].suit = 0;
						fixed[1].suit = fixed[0].suit;
					}
				}
				else if (hand[2].suit == hand[4].suit) {
					if (hand[2].suit == hand[0].suit) {
						fixed[2].suit = 1;
						fixed[4].suit = 1;
						fixed[3].suit = 0;
					}
					else if (hand[2].suit == hand[1].suit) {
						if (hand[1].rank == hand[0].rank) {
							fixed[2].suit = 1;
							fixed[4].suit = 1;
							fixed[3].suit = 0;
						}
						else {
							fixed[2].suit = 2;
							fixed[4].suit = 2;
							fixed[3].suit = 0;
						}
					}
					else {
						fixed[2].suit = 2;
						fixed[4].suit = 2;
						fixed[3].suit = 0;
						fixed[1].suit = fixed[0].suit;
					}
				}
				else if (hand[3].suit == hand[4].suit) {
					if (hand[3].suit == hand[0].suit) {
						fixed[3].suit = 1;
						fixed[4].suit = 1;
						fixed[2].suit = 0;
					}
					else if (hand[3].suit == hand[1].suit) {
						if (hand[1].rank == hand[0].rank) {
							fixed[3].suit = 1;
							fixed[4].suit = 1;
							fixed[2].suit = 0;
						}
						else {
							fixed[3].suit = 2;
							fixed[4].suit = 2;
							fixed[2].suit = 0;
						}
					}
					else {
						fixed[3].suit = 2;
						fixed[4].suit = 2;
						fixed[2].suit = 0;
						fixed[1].suit = fixed[0].suit;
					}
				}
				else {
					fixed[2].suit = 2;
					fixed[3].suit = 3;
					fixed[4].suit = 0;
					fixed[1].suit = fixed[0].suit;
				}
			}
		}

		// counts is indexed by raw suit, so every suit in hand must be in 0 to 3.
		if (hand.length >= 6) {
			// suit 4 unless enough earlier board cards share the suit; then take the first one's new suit
			counts[0] = 0;
			counts[1] = 0;
			counts[2] = 0;
			counts[3] = 0;
			for (int i = 2; i < 6; ++i)
				++counts[hand[i].suit];
			fixed[5].suit = 4;
			if (counts[hand[5].suit] >= 2)
				for (int i = 2; i < 5; ++i)
					if (hand[i].suit == hand[5].suit) {
						fixed[5].suit = fixed[i].suit;
						break;
					}
		}
		if (hand.length >= 7) {
			// suit 4 unless enough earlier board cards share the suit; then take the first one's new suit
			counts[0] = 0;
			counts[1] = 0;
			counts[2] = 0;
			counts[3] = 0;
			for (int i = 2; i < 7; ++i)
				++counts[hand[i].suit];
			fixed[6].suit = 4;
			if (counts[hand[6].suit] >= 3)
				for (int i = 2; i < 6; ++i)
					if (hand[i].suit == hand[6].suit) {
						fixed[6].suit = fixed[i].suit;
						break;
					}
		}

		// Same packing as handKey, applied to fixed: each card adds 1 + index() as a base-100
		// digit.
		long key = 0;
		for (int i = 0; i < hand.length; ++i)
			key = key*100 + 1 + fixed[i].index();
		return key;
	}
	
	/**
	 * Replaces each suit by the number of board cards of that suit. For size 7 this applies only
	 * when the count is at least 3, and for size 6 at least 2; other suits become 0. The board
	 * part is then sorted by index. The byte argument is not read and only selects this overload.
	 */
	public PokerHand(Card[] cards, byte forSeven) {
		// normalize by the value of the suits of a flush draw
		this.cards = new Card[cards.length];
		for (int i = 0; i < cards.length; ++i)
			this.cards[i] = new Card(cards[i].rank, cards[i].suit);
		int size = this.cards.length;
		int[] counts = new int[4];
		// The board counts come from the caller's cards array, whose suits are unchanged.
		// this.cards is only written.
		if (size == 7) {
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < 4; ++i)
				if (counts[i] < 3)
					counts[i] = 0;
			for (int i = 0; i < size; ++i) {
				this.cards[i].rank = cards[i].rank;
				// Example, size 7 with board suits 2, 2, 2, 0, 1: counts become [0, 0, 3, 0].
				// Every suit-2 card, including a hole card, gets suit 3, and every other card gets
				// 0.
				this.cards[i].suit = counts[cards[i].suit];
			}
			sortSeven(this.cards);
		}
		else if (size == 6) {
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < 4; ++i)
				if (counts[i] < 2)
					counts[i] = 0;
			for (int i = 0; i < size; ++i) {
				this.cards[i].rank = cards[i].rank;
				this.cards[i].suit = counts[cards[i].suit];
			}
			sortSix(this.cards);
		}
		else if (size == 5) {
			// For five cards no count is zeroed, so every suit maps to its board count. A hole
			// suit absent from the board maps to 0.
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < size; ++i) {
				this.cards[i].rank = cards[i].rank;
				this.cards[i].suit = counts[cards[i].suit];
			}
			sortFive(this.cards);
		}
		else if (size == 2) {
			// Two cards keep only suited or not: both take 1 when suited and both take 2
			// otherwise.
			this.cards[0].rank = cards[0].rank;
			this.cards[1].rank = cards[1].rank;
			if (cards[0].suit == cards[1].suit) {
				this.cards[0].suit = 1;
				this.cards[1].suit = 1;
			}
			else {
				this.cards[0].suit = 2;
				this.cards[1].suit = 2;
			}
		}
		// The hole cards are ordered after renumbering, because the new suits can change which
		// index is smaller.
		if (this.cards[0].index() > this.cards[1].index()) {
			Card tmp = this.cards[0];
			this.cards[0] = this.cards[1];
			this.cards[1] = tmp;
		}
	}

	/**
	 * Static counterpart of the byte constructor, with the same thresholds per size. It writes
	 * into copy, which must hold at least size Card objects, and returns the base-100 key of the
	 * first size cards. cards is only read. Sorting reorders the Card references inside copy, and
	 * counts is reset on each call.
	 */
	public static long canonicalKeyOfSize(Card[] cards, Card[] copy, int[] counts, int size) {
		// normalize by the value of the suits of a flush draw
		counts[0] = 0;
		counts[1] = 0;
		counts[2] = 0;
		counts[3] = 0;
		if (size == 7) {
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < 4; ++i)
				if (counts[i] < 3)
					counts[i] = 0;
			for (int i = 0; i < size; ++i) {
				copy[i].rank = cards[i].rank;
				copy[i].suit = counts[cards[i].suit];
			}
			sortSeven(copy);
		}
		else if (size == 6) {
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < 4; ++i)
				if (counts[i] < 2)
					counts[i] = 0;
			for (int i = 0; i < size; ++i) {
				copy[i].rank = cards[i].rank;
				copy[i].suit = counts[cards[i].suit];
			}
			sortSix(copy);
		}
		else if (size == 5) {
			for (int i = 2; i < size; ++i)
				++counts[cards[i].suit];
			for (int i = 0; i < size; ++i) {
				copy[i].rank = cards[i].rank;
				copy[i].suit = counts[cards[i].suit];
			}
			sortFive(copy);
		}
		else if (size == 2) {
			copy[0].rank = cards[0].rank;
			copy[1].rank = cards[1].rank;
			if (cards[0].suit == cards[1].suit) {
				copy[0].suit = 1;
				copy[1].suit = 1;
			}
			else {
				copy[0].suit = 2;
				copy[1].suit = 2;
			}
		}
		if (copy[0].index() > copy[1].index()) {
			Card tmp = copy[0];
			copy[0] = copy[1];
			copy[1] = tmp;
		}

		// Example: two cards with indices 3 and 10 give 1 + 3 = 4, then 4 * 100 + 1 + 10 = 411.
		long key = 0;
		for (int i = 0; i < size; ++i)
			key = key*100 + 1 + copy[i].index();
		return key;
	}
	
	/**
	 * Builds a seven-card key straight from ranks and suits without creating Card copies. Each
	 * card's suit is replaced by its suit's board count, or 0 below 3, and passed with the rank to
	 * Card.indexOf. The two hole values and the five board values are then sorted separately.
	 */
	public static final long sevenCardKey(Card[] cards, int[] counts) {
		// collapse ranks as per-suits, and then find the ranks
		counts[0] = 0;
		counts[1] = 0;
		counts[2] = 0;
		counts[3] = 0;
		for (int i = 2; i < 7; ++i)
			++counts[cards[i].suit];
		int rank0 = Card.indexOf(cards[0].rank, (counts[cards[0].suit] < 3 ? 0 : counts[cards[0].suit]));
		int rank1 = Card.indexOf(cards[1].rank, (counts[cards[1].suit] < 3 ? 0 : counts[cards[1].suit]));
		int rank2 = Card.indexOf(cards[2].rank, (counts[cards[2].suit] < 3 ? 0 : counts[cards[2].suit]));
		int rank3 = Card.indexOf(cards[3].rank, (counts[cards[3].suit] < 3 ? 0 : counts[cards[3].suit]));
		int rank4 = Card.indexOf(cards[4].rank, (counts[cards[4].suit] < 3 ? 0 : counts[cards[4].suit]));
		int rank5 = Card.indexOf(cards[5].rank, (counts[cards[5].suit] < 3 ? 0 : counts[cards[5].suit]));
		int rank6 = Card.indexOf(cards[6].rank, (counts[cards[6].suit] < 3 ? 0 : counts[cards[6].suit]));

		// sort the first two and the last five separately
		int tmp;
		// The same comparator order as sortPair calls in sortSeven, applied to plain ints.
		if (rank0 > rank1) {
			tmp = rank0; rank0 = rank1; rank1 = tmp;
		}

		// This nine-compare network fully sorts the five values rank2 to rank6 into ascending
		// order.
		if (rank2 > rank3) {
			tmp = rank2; rank2 = rank3; rank3 = tmp;
		}
		if (rank5 > rank6) {
			tmp = rank5; rank5 = rank6; rank6 = tmp;
		}

		if (rank4 > rank6) {
			tmp = rank4; rank4 = rank6; rank6 = tmp;
		}			
		if (rank4 > rank5) {
			tmp = rank4; rank4 = rank5; rank5 = tmp;
		}			
		if (rank2 > rank5) {
			tmp = rank2; rank2 = rank5; rank5 = tmp;
		}			
		if (rank2 > rank4) {
			tmp = rank2; rank2 = rank4; rank4 = tmp;
		}			

		if (rank3 > rank6) {
			tmp = rank3; rank3 = rank6; rank6 = tmp;
		}			
		if (rank3 > rank5) {
			tmp = rank3; rank3 = rank5; rank5 = tmp;
		}			
		if (rank3 > rank4) {
			tmp = rank3; rank3 = rank4; rank4 = tmp;
		}		

		// Each value becomes one base-100 digit, offset by one, as in handKey. Writing 1L first
		// makes the whole expression long arithmetic, so seven digits do not overflow an int.
		return ((((((rank0+1L)*100+1 + rank1)*100+1 + rank2)*100+1 + rank3)*100+1 + rank4)*100+1 + rank5)*100+1 + rank6;
	}
	
	/**
	 * Swaps the two references when the card at j has a smaller index, which leaves positions i
	 * and j in ascending index order.
	 */
	private static final void sortPair(Card[] fixed, int i, int j) {
		if (fixed[j].index() < fixed[i].index()) {
			Card tmp = fixed[i];
			fixed[i] = fixed[j];
			fixed[j] = tmp;
		}
	}

	/**
	 * A nine-compare sorting network over positions 2 to 6, the board of a seven-card hand; the
	 * hole cards are not touched.
	 */
	private static final void sortSeven(Card[] fixed) {
		sortPair(fixed, 2, 3);
		sortPair(fixed, 5, 6);
		sortPair(fixed, 4, 6);
		sortPair(fixed, 4, 5);
		sortPair(fixed, 2, 5);
		sortPair(fixed, 2, 4);
		sortPair(fixed, 3, 6);
		sortPair(fixed, 3, 5);
		sortPair(fixed, 3, 4);
	}
		
	/**
	 * A five-compare network that sorts positions 2 to 5.
	 */
	private static final void sortSix(Card[] fixed) {
		sortPair(fixed, 2, 3);
		sortPair(fixed, 4, 5);
		sortPair(fixed, 2, 4);
		sortPair(fixed, 3, 5);
		sortPair(fixed, 3, 4);
	}
		
	/**
	 * Three compares that sort positions 2 to 4.
	 */
	private static final void sortFive(Card[] fixed) {
		sortPair(fixed, 3, 4);
		sortPair(fixed, 2, 4);
		sortPair(fixed, 2, 3);
	}
		
	/**
	 * Three compares that sort positions 0 to 2.
	 */
	private static final void sortThree(Card[] fixed) {
		sortPair(fixed, 1, 2);
		sortPair(fixed, 0, 2);
		sortPair(fixed, 0, 1);
	}
		
	/**
	 * Compares rank and suit position by position over this hand's length. The argument must be a
	 * PokerHand with at least as many cards.
	 */
	@Override
	public boolean equals(Object obj) {
		PokerHand that = (PokerHand) obj;
		for (int i = 0; i < cards.length; ++i)
			if (cards[i].rank != that.cards[i].rank || cards[i].suit != that.cards[i].suit)
				return false;
		return true;
	}
	
	/**
	 * Example: indices 0, 5 give (1) * 100 + 6 = 106. The offset keeps a leading index 0 from
	 * vanishing. Digits stay separate only while every index is below 99.
	 */
	public long handKey() {
		// each card's index in base 100, offset by one
		long key = 0;
		for (int i = 0; i < cards.length; ++i)
			key = key*100 + 1 + cards[i].index();
		return key;
	}

	/**
	 * Holds the renumbered copies set by the constructors; the caller's cards are never stored
	 * here.
	 */
	private Card[]	cards;
	/**
	 * Text of the hole cards, set only by the Card[] constructor for five or more cards and left
	 * null otherwise.
	 */
	String	description;

	/**
	 * Scratch counts shared by every maxSuitCount call, so those calls must not overlap across
	 * threads.
	 */
	private static int[]	suitCounts	= new int[4];

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < cards.length; ++i)
			buf.append(cards[i].toString());
		return buf.toString();
	}

	/**
	 * Packs cards in base 52 with digit ((rank - 1) << 2) + suit, which assumes ranks 1 to 13 and
	 * suits 0 to 3. Example: rank 2 suit 1 gives 5, and a following rank 13 suit 0 gives 5 * 52 +
	 * 48 = 308.
	 */
	public static int encode(Card[] holeCards) {
		int code = 0;
		for (int i = 0; i < holeCards.length; ++i)
			code = code*52 + ((holeCards[i].rank-1) << 2) + holeCards[i].suit;
		return code;
	}
	
	/**
	 * Sorts the first three cards of the given array in place and returns a copy
	 * of it whose suits are renumbered by their pattern.
	 * 
	 * @param orig
	 *          - three to five cards
	 * @return the renumbered copy
	 */
	public static Card[] normalizeSuits(Card[] orig) {
		Card[] cards = new Card[orig.length];
		for (int i = 0; i < orig.length; ++i)
			cards[i] = new Card(orig[i].rank, orig[i].suit);
		// Sorts the caller's array in place; cards is then overwritten from the sorted orig.
		// orig[0] to orig[3] keep their original suits for the comparisons below.
		sortThree(orig);
		for (int i = 0; i < orig.length; ++i) {
			cards[i].rank = orig[i].rank;
			cards[i].suit = orig[i].suit;
		}
		// Three of a suit all become 3. A fourth or fifth card becomes 3 if it shares that suit
		// and 1 otherwise.
		if (cards[0].suit == cards[1].suit && cards[0].suit == cards[2].suit && cards[1].suit == cards[2].suit) {
			cards[0].suit = 3;
			cards[1].suit = 3;
			cards[2].suit = 3;
			if (orig.length > 3) {
				if (cards[3].suit == orig[0].suit)
					cards[3].suit = 3;
				else
					cards[3].suit = 1;
				if (orig.length > 4) {
					if (cards[4].suit == orig[0].suit)
						cards[4].suit = 3;
					else
						cards[4].suit = 1;
				}
			}
		}
		else if (cards[0].suit == cards[1].suit) {
			cards[0].suit = 1;
			cards[1].suit = 1;
			cards[2].suit = 2;
			if (orig.length > 3) {
				// cards[3] still holds its original suit here, because only positions 0 to 2 have
				// been renumbered. Matching the pair maps it to 1 and matching the single card
				// maps it to 2; any other suit gets 3.
				if (cards[3].suit == orig[0].suit)
					cards[3].suit = 1;
				else if (cards[3].suit == orig[2].suit)
					cards[3].suit = 2;
				else
					cards[3].suit = 3;

				if (orig.length > 4) {
					// A fifth card matching the fourth card's original suit copies the fourth
					// card's new suit.
					if (cards[4].suit == orig[0].suit)
						cards[4].suit = 1;
					else if (cards[4].suit == orig[3].suit)
						cards[4].suit = cards[3].suit;
					else
						cards[4].suit = 3;
				}
			}
		}
		else if (cards[0].suit == cards[2].suit) {
			cards[0].suit = 1;
			cards[2].suit = 1;
			cards[1].suit = 2;
			if (orig.length > 3) {
				if (cards[3].suit == orig[0].suit)
					cards[3].suit = 1;
				else if (cards[3].suit == orig[1].suit)
					cards[3].suit = 2;
				else
					cards[3].suit = 3;

				if (orig.length > 4) {
					if (cards[4].suit == orig[0].suit)
						cards[4].suit = 1;
					else if (cards[4].suit == orig[3].suit)
						cards[4].suit = cards[3].suit;
					else
						cards[4].suit = 3;
				}
			}
		}
		else if (cards[2].suit == cards[1].suit) {
			cards[1].suit = 1;
			cards[2].suit = 1;
			cards[0].suit = 2;
			if (orig.length > 3) {
				if (cards[3].suit == orig[1].suit)
					cards[3].suit = 1;
				else if (cards[3].suit == orig[0].suit)
					cards[3].suit = 2;
				else
					cards[3].suit = 3;

				if (orig.length > 4) {
					if (cards[4].suit == orig[1].suit)
						cards[4].suit = 1;
					else if (cards[4].suit == orig[3].suit)
						cards[4].suit = cards[3].suit;
					else
						cards[4].suit = 3;
				}
			}
		}
		else {
			// Three different suits map to 1, 3 and 0 in sorted order. A fourth card's new suit
			// follows whichever of them it matches, or 2 if none.
			cards[0].suit = 1;
			cards[1].suit = 3;
			cards[2].suit = 0;
			if (orig.length > 3) {
				if (cards[3].suit == orig[0].suit)
					cards[3].suit = 1;
				else if (cards[3].suit == orig[1].suit)
					cards[3].suit = 3;
				else if (cards[3].suit == orig[2].suit)
					cards[3].suit = 0;
				else
					cards[3].suit = 2;

				if (orig.length > 4) {
					if (cards[4].suit == orig[3].suit)
						cards[4].suit = cards[3].suit;
					else
						cards[4].suit = 2;
				}
			}
		}
		// Sorts again because renumbered suits can change the index order among the first three
		// cards.
		sortThree(cards);

		return cards;
	}

	/**
	 * True when the two hole ranks are equal; suits are ignored.
	 */
	public static boolean isPair(Card[] holes) {
		if (holes[0].rank == holes[1].rank)
				return true;
		return false;
	}
	
	private static boolean isSuited(Card[] holes) {
		if (holes[0].suit == holes[1].suit)
				return true;
		return false;
	}

	/**
	 * Requires unpaired holes and one hole rank equal to the board's top rank. Rank 1 counts as
	 * the top, as in highRank.
	 */
	public static boolean pairsWithBoardHigh(Card[] holes, Card[] board) {
		if (isPair(holes))
				return false;
		int high = PokerHand.highRank(board);
		if (holes[0].rank == high || holes[1].rank == high)
				return true;
		return false;
	}

	/**
	 * second is the highest board rank other than top, or 0 if there is none. Example board 13, 9,
	 * 4: a pair of 10s is true, and holes 9, 5 are true by matching second.
	 */
	public static boolean beatsBoardHigh(Card[] holes, Card[] board) {
		int top = PokerHand.highRank(board);
		int second = 0;
		
		for (Card card : board)
				if (card.rank != top && card.rank > second)
						second = card.rank;
		if (isPair(holes) && holes[0].rank > second)
				return true;
		if (holes[0].rank == second || holes[1].rank == second)
				return true;
		return false;
	}

	/**
	 * Compares the pair with the highest board rank that appears once. If every board rank is
	 * paired, top is 0 and any pair passes. Example board 12, 12, 7: top 7, so a pair of 9s is
	 * true.
	 */
	public static boolean isOverpair(Card[] holes, Card[] board) {
		if (isPair(holes)) {
			int top = PokerHand.highestUnpairedRank(board);
			if (top == 1)
					return false;
			if (holes[0].rank == 1 || holes[0].rank > top)
					return true;
			return false;
		}
		return false;
	}

	/**
	 * Checks both hole ranks for 1.
	 */
	public static boolean hasAce(Card[] holes) {
		if (holes[0].rank == 1 || holes[1].rank == 1)
				return true;
		return false;

	}

	/**
	 * A pocket pair counts as true without looking at the board.
	 */
	public static boolean sharesRankWithBoard(Card[] holes, Card[] board) {
		if (isPair(holes))
				return true;
		for (Card card : board) {
			if (holes[0].rank == card.rank)
					return true;
			if (holes[1].rank == card.rank)
					return true;
		}
		return false;
	}

	/**
	 * True only for a pocket pair whose rank also appears on the board.
	 */
	public static boolean isPairOnBoard(Card[] holes, Card[] board) {
		if (isPair(holes)) {
			for (Card card : board) {
				if (holes[0].rank == card.rank)
						return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * For unpaired holes, counts board cards whose rank equals either hole rank; true at exactly
	 * two. A pocket pair leaves matches at 0.
	 */
	public static boolean hasTwoPairWithBoard(Card[] holes, Card[] board) {
		int matches = 0;
		if (!isPair(holes)) {
			for (Card card : board) {
				if (holes[0].rank == card.rank)
						++matches;
				else if (holes[1].rank == card.rank)
						++matches;
			}
		}
		if (matches == 2)
				return true;
		return false;
	}

	/**
	 * Index 1 is copied to 14 so that rank 1 can end a run above 13 as well as start one. Example
	 * ranks 10, 11, 12, 13, 1 fill 10 to 14, a run of five.
	 */
	public static boolean hasStraight(Card[] holes, Card[] board) {
		boolean[] present = new boolean[15];
		for (Card card : board)
				present[card.rank] = true;
		present[holes[0].rank] = true;
		present[holes[1].rank] = true;
		if (present[1])
				present[14] = true;
		// count up the run
		int runLength = 0;
		for (int i = 1; i <= 14; ++i) {
			if (present[i]) {
				++runLength;
				if (runLength >= 5)
						break;
			}
			else
					runLength = 0;
		}
		if (runLength >= 5)
				return true;
		return false;
	}

	/**
	 * Suited holes count 2 plus board cards of that suit. Otherwise each hole starts at 1, and a
	 * board card is credited to the first hole's suit before the second's. True at five or more.
	 */
	public static boolean hasFlush(Card[] holes, Card[] board) {
		int flushed = 0;
		if (isSuited(holes)) {
			flushed = 2;
			for (Card card : board)
					if (card.suit == holes[0].suit)
							++flushed;
		}
		else {
			int one = 1;
			int two = 1;
			for (Card card : board) {
				if (card.suit == holes[0].suit)
						++one;
				else if (card.suit == holes[1].suit)
						++two;
			}
			flushed = Math.max(one, two);
		}
		if (flushed >= 5)
				return true;
		return false;
	}

	/**
	 * Same counting as hasFlush but by rank; true at exactly four. Example: holes 8, 8 with board
	 * 8, 8, 3 give 2 + 2 = 4.
	 */
	public static boolean hasFourOfAKind(Card[] holes, Card[] board) {
		int four = 0;
		if (isPair(holes)) {
			four = 2;
			for (Card card : board)
					if (card.rank == holes[0].rank)
							++four;
		}
		else {
			int one = 1;
			int two = 1;
			for (Card card : board) {
				if (card.rank == holes[0].rank)
						++one;
				else if (card.rank == holes[1].rank)
						++two;
			}
			four = Math.max(one, two);
		}
		if (four == 4)
				return true;
		return false;
	}

	/**
	 * Only unpaired holes are counted, so a pocket pair always gives false here. True when one
	 * hole rank appears on exactly two board cards.
	 */
	public static boolean hasThreeOfAKind(Card[] holes, Card[] board) {
		int trips = 0;
		if (!isPair(holes)) {
			int one = 1;
			int two = 1;
			for (Card card : board) {
				if (card.rank == holes[0].rank)
						++one;
				else if (card.rank == holes[1].rank)
						++two;
			}
			trips = Math.max(one, two);
		}
		if (trips == 3)
				return true;
		return false;
	}

	/**
	 * For unpaired holes, oneCount and twoCount are each hole rank plus its board matches. Example
	 * holes 9, 4 with board 9, 9, 4 give 3 and 2, which is true.
	 */
	public static boolean hasFullHouse(Card[] holes, Card[] board) {
		int oneCount;
		int twoCount;
		if (!isPair(holes)) {
			oneCount = 1;
			twoCount = 1;
			for (Card card : board) {
				if (card.rank == holes[0].rank)
						++oneCount;
				else if (card.rank == holes[1].rank)
						++twoCount;
			}
		}
		else {
			// the pair against the most cards of another rank on the board
			oneCount = 2;
			// twoCount becomes the largest count of any other rank on the board. Example holes 7,
			// 7 with board 9, 9, 9 give 2 and 3, which is true.
			twoCount = 0;
			for (Card card : board) {
				if (card.rank == holes[0].rank) {
						++oneCount;
						continue;
				}
				int same = 0;
				for (Card other : board)
						if (other.rank == card.rank)
								++same;
				twoCount = Math.max(twoCount, same);
			}
		}
		// Counts of exactly 2 and 3 in that order, or 3 with at least 2, make the full house.
		if (oneCount == 2 && twoCount == 3 || oneCount == 3 && twoCount >= 2)
				return true;
		return false;
	}

	// true if the board has exactly three of a suit and exactly one hole card
	// of that suit holds the highest rank of that suit missing from the board
	public static boolean hasSuitedKicker(Card[] holes, Card[] board) {
		int[] suitCounts = new int[4];
		for (Card card : board)
				++suitCounts[card.suit];
		for (int suit = 0; suit < suitCounts.length; ++suit) {
			if (suitCounts[suit] == 3) {
				boolean[] present = new boolean[14];
				for (Card card : board)
						if (card.suit == suit)
								present[card.rank] = true;
				int top;
				// With rank 1 on the board, the target is the highest rank from 13 down that is
				// missing, or -1 if all are present. Example: board ranks 1, 13, 10 of the suit
				// give 12. Without rank 1 on the board, the target is 1.
				if (present[1]) {
					top = -1;
					for (int rank = 13; rank >= 2; --rank)
							if (!present[rank]) {
								top = rank;
								break;
							}
				}
				else
						top = 1;
				if (holes[0].suit == suit && holes[0].rank == top && holes[1].suit != suit)
						return true;
				if (holes[1].suit == suit && holes[1].rank == top && holes[0].suit != suit)
						return true;
			}
		}
		return false;
	}

	/**
	 * Same counting as hasFlush, but true only at exactly four cards of one suit.
	 */
	public static boolean hasFourSuited(Card[] holes, Card[] board) {
		int suited = 0;
		if (isSuited(holes)) {
			suited = 2;
			for (Card card : board)
					if (card.suit == holes[0].suit)
							++suited;
		}
		else {
			int one = 1;
			int two = 1;
			for (Card card : board) {
				if (card.suit == holes[0].suit)
						++one;
				else if (card.suit == holes[1].suit)
						++two;
			}
			suited = Math.max(one, two);
		}
		if (suited == 4)
				return true;
		return false;
	}

	/**
	 * Counts only when the holes are suited, so this is true when exactly one board card shares
	 * the hole suit.
	 */
	public static boolean hasThreeSuited(Card[] holes, Card[] board) {
		int suited = 0;
		if (isSuited(holes)) {
			suited = 2;
			for (Card card : board)
					if (card.suit == holes[0].suit)
							++suited;
		}
		if (suited == 3)
				return true;
		return false;
	}

	public static boolean hasOverCards(Card[] holes, Card[] board) {
		// note that this does not include overpairs
		if (isPair(holes))
				return false;
		// An unpaired board rank 1 rules out overcards. If every board rank is paired, high is 0
		// and any two ranks pass.
		int high = PokerHand.highestUnpairedRank(board);
		if (high == 1)
				return false;
		if ((holes[0].rank == 1 || holes[0].rank > high)
			&& (holes[1].rank == 1 || holes[1].rank > high))
			return true;
		return false;
	}

	/**
	 * 
	 * @param holes
	 * @return true if some five-rank window bounded by two missing ranks holds
	 *         two or three of the cards
	 */
	public static boolean hasStraightDraw(Card[] holes) {
		// Reads only the cards passed in, of any count.
		boolean[] present = new boolean[15];
		for (Card card : holes)
				present[card.rank] = true;
		if (present[1]) {
			present[14] = true;
		}
		for (int i = 1; i <= 14; ++i) {
			// i + 5 <= 14 limits i to 9. Example holes 7, 8: i = 6 and 11 are both missing, and
			// ranks 7 to 10 hold two, which is true.
			if (!present[i] && i+5 <= 14 && !present[i+5]) {
				// count the ranks present between the two missing ones
				int gaps = 0;
				for (int j = i+1; j <= i+4 && j <= 14; ++j)
						if (present[j])
								++gaps;
				if (gaps == 2 || gaps == 3)
						return true;
			}
		}
		return false;
	}

	/**
	 * Four to a straight, when the cards do not already make a straight.
	 * 
	 * @param holes
	 * @param board
	 * @return true if some five-rank window holds four of the ranks
	 */
	public static boolean hasFourToStraight(Card[] holes, Card[] board) {
		// avoid the four case if have a straight
		if (hasStraight(holes, board))
				return false;
		boolean[] present = new boolean[15];
		for (Card card : board)
				present[card.rank] = true;
		present[holes[0].rank] = true;
		present[holes[1].rank] = true;
		if (present[1])
				present[14] = true;
		// Windows are i - 4 to i for i from 5 to 14, so the lowest window is 1 to 5 and the
		// highest is 10 to 14. Example ranks 5, 6, 7, 9 fill four of the window 5 to 9.
		for (int i = 5; i <= 14; ++i) {
			// count the ranks present in (i-4,i)
			int gaps = 0;
			for (int j = i-4; j <= i && j <= 14; ++j)
					if (present[j])
							++gaps;
			if (gaps == 4)
					return true;
		}
		return false;
	}

	/**
	 * Same windows as hasFourToStraight, over the given cards only, and true when a window holds
	 * two or three ranks.
	 */
	public static boolean hasInsideStraightDraw(Card[] holes) {
		boolean[] present = new boolean[15];
		for (Card card : holes)
				present[card.rank] = true;
		if (present[1])
				present[14] = true;
		for (int i = 5; i <= 14; ++i) {
			// count the ranks present in (i-4,i)
			int gaps = 0;
			for (int j = i-4; j <= i && j <= 14; ++j)
					if (present[j])
							++gaps;
			if (gaps == 2 || gaps == 3)
					return true;
		}
		return false;
	}

	/**
	 * True when any suit has three or more of the given cards.
	 */
	public static boolean hasAnySuitAtLeastThree(Card[] holes) {
		int[] suitCounts = new int[4];
		for (Card card : holes)
				++suitCounts[card.suit];
		if (suitCounts[0] < 3 && suitCounts[1] < 3
			&& suitCounts[2] < 3 && suitCounts[3] < 3)
			return false;
		return true;
	}

	/**
	 * Four ranks between two missing ones, or a split run of the form
	 * x_xxx_x.
	 * 
	 * @param holes
	 * @param board
	 * @return true if either pattern is present
	 */
	public static boolean hasStraightPossibility(Card[] holes, Card[] board) {
		boolean[] present = new boolean[15];
		for (Card card : board)
				present[card.rank] = true;
		present[holes[0].rank] = true;
		present[holes[1].rank] = true;
		if (present[1])
				present[14] = true;
		// Unlike hasStraightDraw, all four ranks between the two missing ends must be present.
		for (int i = 1; i <= 14; ++i) {
			if (!present[i] && i+5 <= 14 && !present[i+5]) {
				// count the ranks present between the two missing ones
				int gaps = 0;
				for (int j = i+1; j <= i+4 && j <= 14; ++j)
						if (present[j])
								++gaps;
				if (gaps == 4)
						return true;
			}
		}
		// split run: present, missing, three present, missing, present
		for (int i = 1; i+6 <= 14; i++) {
			if (present[i] && !present[i+1] && present[i+2] && present[i+3]
				&& present[i+4] && !present[i+5] && present[i+6])
				return true;
		}
		return false;
	}

	/**
	 * Returns 1 as soon as rank 1 is seen, so it outranks 13. An empty array gives 0.
	 */
	public static int highRank(Card[] cards) {
		int top = 0;
		for (Card card : cards) {
			if (card.rank == 1)
					return 1;
			if (card.rank > top)
					top = card.rank;
		}
		return top;
	}

	/**
	 * True when any five-rank window holds at least three distinct board ranks. Rank 1 also counts
	 * at 14.
	 */
	public static boolean hasThreeOfFiveRun(Card[] board) {
		boolean[] present = new boolean[15];
		for (Card card : board)
				present[card.rank] = true;
		if (present[1])
				present[14] = true;
		for (int i = 5; i <= 14; ++i) {
			// count the ranks present in (i-4,i)
			int runLength = 0;
			for (int j = i-4; j <= i; ++j)
					if (present[j])
							++runLength;
			if (runLength >= 3)
					return true;
		}
		return false;
	}

	public static int highestUnpairedRank(Card[] board) {
		int top = 0;
		// ranks seen more than once
		gnu.trove.set.hash.TIntHashSet repeated = new gnu.trove.set.hash.TIntHashSet();
		// The first pass records ranks seen more than once. The second pass ignores them, returns
		// 1 at once for an unrepeated rank 1, and otherwise keeps the maximum.
		gnu.trove.set.hash.TIntHashSet seen = new gnu.trove.set.hash.TIntHashSet();
		for (Card card : board) {
			if (seen.contains(card.rank))
				repeated.add(card.rank);
			seen.add(card.rank);
		}
		for (Card card : board) {
			if (card.rank == 1 && !repeated.contains(card.rank))
					return 1;
			if (card.rank > top && !repeated.contains(card.rank))
					top = card.rank;
		}
		return top;
	}

	/**
	 * Boxes each rank into a HashSet and returns the number of distinct ranks.
	 */
	public static int distinctRankCount(Card[] cards) {
		HashSet<Integer> ranks = new HashSet<Integer>();
		for (Card card : cards)
				ranks.add(card.rank);
		return ranks.size();
	}

	/**
	 * Uses a Trove primitive int set and returns the number of distinct suits.
	 */
	public static int distinctSuitCount(Card[] cards) {
		gnu.trove.set.hash.TIntHashSet suits = new gnu.trove.set.hash.TIntHashSet();
		for (Card card : cards)
				suits.add(card.suit);
		return suits.size();
	}

	/**
	 * Clears the shared array before counting; suits must be in 0 to 3.
	 */
	public static int maxSuitCount(Card[] cards) {
		Arrays.fill(suitCounts, 0);
		for (Card card : cards)
				++suitCounts[card.suit];
		return Math.max(Math.max(Math.max(suitCounts[0],
			suitCounts[1]), suitCounts[2]),
			suitCounts[3]);
	}


}
