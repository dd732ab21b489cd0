/*
 * Wraps a card array, and compareTo returns the Card.distance at the first differing position, or
 * 0 when the shorter hand is a prefix of the longer.
 */
package app.ui;

class Hand implements Comparable
{
	Card cards[];
	public Hand(Card[] cards) { this.cards=cards; }
	public String toString()
	{
		return Card.formatCards(this.cards);
	}
	public int compareTo(Object obj)
	{
		Hand other=(Hand)obj;
		int distance=0;
		for(int i=0; i<cards.length && i<other.cards.length; i++) {
			distance=cards[i].distance(other.cards[i]);
			if (distance!=0) { return distance; }
		}
		return distance;
	}
}
