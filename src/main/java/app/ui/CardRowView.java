/*
 * Swing component that paints a row of cards from left to right, 16 pixels apart, through
 * MainTabs.drawCard. Its size is fixed at construction and reported as minimum, preferred and
 * maximum, so layouts cannot stretch it.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

final class CardRowView extends JComponent
{
	public CardRowView(final Card[] cards)
	{
		// Keeps the caller's array, so replaced entries show on the next paint while the size
		// stays as computed here.
		this.cards = cards;
		this.preferredSize = new Dimension(16 * cards.length, 35);
	}
	public final Dimension getPreferredSize() { return preferredSize; }
	public final Dimension getMaximumSize() { return preferredSize; }
	public final Dimension getMinimumSize() { return preferredSize; }
	public final void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		
		if( cards.length <= 0 ) { return; }
		
		int x = 0; int y = 0;
		
		for( int i = 0; i < cards.length; i+=1 )
		{
			MainTabs.drawCard(g, x, y, cards[i], 1.0);
			x += 16;
		}
	}
	
	private Card[] cards;
	
	private Dimension preferredSize;
	
	private static final long serialVersionUID = -4396200198803157812L;
}
