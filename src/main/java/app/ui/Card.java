/*
 * Represents a playing card as an integer rank (ace stored as 1, king as 13) and a suit index (0
 * to 3 for s, h, d, c, and -1 for 'x'). It converts cards to and from two-character text such as
 * "Th". Static helpers parse hand strings into card arrays and format arrays back into text. Each
 * card also maps to several integer indexes that order or position it.
 */
package app.ui;

import java.io.Serializable;

/**
 * Playing card with a rank and a suit index.  Cards are ordered by rank,
 * then by suit.
 */
public final class Card implements Serializable, Comparable
{
	public Card(final int rank, final int suit) { this.rank = rank; this.suit = suit; }
	public Card(final Card card) { rank = card.rank; suit = card.suit; }
	/**
	 * True only when both rank and suit match; whether the two are the same object does not
	 * matter.
	 */
	public final boolean sameAs(final Card other) { if( rank == other.rank && suit == other.suit ) { return true; } return false; }
	/**
	 * Hashes the two-character text, so cards with equal rank and suit hash alike.
	 */
	public final int hashCode() { return toString().hashCode(); }
	
	public static final int indexOf(final int rank, final int suit)
	{
		// For example, rank 13 and suit 3 give 81.
		return rank * 6 + suit;
	}
	public final int distance(final Card other)
	{
		// The added 1s cancel, leaving 13 times the rank difference plus the suit difference: Ks
		// against Ah gives 170 - 15 = 155, so ace (rank 1) counts as lowest.
		return this.rank * 13 + (1 + this.suit) - (other.rank * 13 + (1 + other.suit));
	}
	public final int index() { return rank * 6 + suit; }
	
	public static int[] ordinals(final Card[] cards)
	{
		final int[] result = new int[cards.length];
		for( int i = 0; i < cards.length; i += 1 )
			result[i] = cards[i].ordinal();
		return result;
	}
	
	public final int ordinal()
	{
		// Ace maps to 12 and ranks 2..13 map to 0..11, and each suit adds a block of 13: Ah gives
		// 12 + 13 = 25 and 2s gives 0, so suits 0..3 span 0..51.
		return (rank == 1 ? 12 : rank-2) + 13 * suit;
	}
	
	public static Card parse(final String value)
	{ 
		// Fills a fresh card; null comes back when the text is not a valid card.
		return parseInto(value, new Card(1, 1));
	}
	public static Card parseInto(final String value, final Card card)
	{
		// Needs at least two characters, or charAt throws. An unknown rank or suit character
		// returns null before the passed card is changed, and suit letters are accepted only in
		// lowercase.
		final char rank = value.charAt(0);
		final char suit = value.charAt(1);
		int rankValue;
		switch( rank )
		{
		case '2': rankValue = 2; break;
		case '3': rankValue = 3; break;
		case '4': rankValue = 4; break;
		case '5': rankValue = 5; break;
		case '6': rankValue = 6; break;
		case '7': rankValue = 7; break;
		case '8': rankValue = 8; break;
		case '9': rankValue = 9; break;
		case 'T': case 't': rankValue = 10; break;
		case 'J': case 'j': rankValue = 11; break;
		case 'Q': case 'q': rankValue = 12; break;
		case 'K': case 'k': rankValue = 13; break;
		case 'A': case 'a': rankValue = 1; break;
		default:
			return null;
		}
		int suitValue;
		switch( suit )
		{
		case 'c': suitValue = 3; break;
		case 'd': suitValue = 2; break;
		case 'h': suitValue = 1; break;
		case 's': suitValue = 0; break;
		// The 'x' suit stores -1, which suitChar turns back into 'x'.
		case 'x': suitValue = -1; break;
		default:
			return null;
		}
		card.rank = rankValue;
		card.suit = suitValue;
		return card;
	}
	public static Card[] parseAll(final String hand)
	{
		// An odd trailing character is ignored, and invalid pairs leave null entries: "AhZz" gives
		// Ah and then null.
		final int count = hand.length()/2;
		final Card[] cards = new Card[count];
		for( int i = 0; i < count; i += 1 )
			cards[i] = parse(hand.substring(i*2, i*2 + 2));
		return cards;
	}
	public static String joinCards(final Card[] cards)
	{
		String result = FrequencyCounter.unshift1(new char[0]);
		for( Card card : cards )
			result += card.toString();
		return result;
	}
	public static int suitIndex(final char c)
	{
		switch( c )
		{
		case 's': return 0;
		case 'h': return 1;
		case 'd': return 2;
		case 'c': return 3;
		default: return -1;
		}
	}
	public static int rankIndex(final char c)
	{
		switch( c )
		{
		case '2': return 0;
		case '3': return 1;
		case '4': return 2;
		case '5': return 3;
		case '6': return 4;
		case '7': return 5;
		case '8': return 6;
		case '9': return 7;
		case 'T': case 't': return 8;
		case 'J': case 'j': return 9;
		case 'Q': case 'q': return 10;
		case 'K': case 'k': return 11;
		// Zero-based with ace highest at 12, which matches the rank part of ordinal.
		case 'A': case 'a': return 12;
		default: return -1;
		}
	}
	public static char rankChar(final int rank)
	{
		switch(rank)
		{
		case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
			return Character.forDigit(rank, 10);
		case 10: return 'T';
		case 11: return 'J';
		case 12: return 'Q';
		case 13: return 'K';
		// Both 1 and 14 print as 'A'; any other value outside 1..14 gives '?'.
		case 1: case 14: return 'A';
		}
		return '?';
	}
	public final String toString()
	{
		return new String(new char[]{rankChar(rank), suitChar(suit)});
	}
	public static char suitChar(final int suit)
	{
		// Any value other than 0..3 prints as 'x'.
		return (suit == 0) ? 's' : (suit == 1) ? 'h' : (suit == 2) ? 'd' : (suit == 3) ? 'c' : 'x';
	}
	public static final Card[] blankCards(final int count)
	{
		final Card[] cards = new Card[count];
    	for( int i = 0; i < count; i += 1 )
    		cards[i] = new Card(1, 1);
    	return cards;
	}
	public static String formatCards(final Card[] cards)
	{
		// Reads cards[0] first, so an empty array throws.
		final StringBuffer buffer = new StringBuffer(cards[0].toString());
		for( int i = 1; i < cards.length; i += 1 )
			buffer.append(cards[i].toString());
		return buffer.toString();
	}
	
	/**
	 * Ace goes to 8 within its suit's block of 9, and other ranks go to rank - 6: 6s gives 0, Kh
	 * gives 13 - 6 + 9 = 16, and Ah gives 17.
	 */
	public final int columnIndex() { return ((rank == 1) ? (8 + suit * 9) : (rank - 6 + suit * 9)); }
	/**
	 * Non-aces fill 0..47, four suits per rank, and aces take 48..51: 2s gives 0, Kc gives 44 + 3
	 * = 47, and Ac gives 51.
	 */
	public final int imageIndex() { return ((rank == 1) ? (48 + suit) : ((((rank-2) << 2) + suit))); }
	
	@Override public final int compareTo(final Object other)
	{
		// Follows the sign of distance: positive when this card has the higher rank, or the same
		// rank and a higher suit index.
		return distance( (Card)other );
	}
	
	/**
	 * Package-visible and mutable, because parseInto overwrites both fields.
	 */
	int rank;
	int suit;
	
	// Serialization key.
	private static final long serialVersionUID = 1822019541398674960L;	
	
    static char[] emptyChars = new char[]{};
}
