/*
 * Paints its cards in one row, left to right, starting two pixels in and stepping 16 pixels times
 * the scale.
 */
package app.ui;

import java.awt.Component;
import java.awt.Graphics;

final class ColorBarPanel extends Component {
	private static final long serialVersionUID = 2290707880453194944L;
	private Card[] cards;

	public ColorBarPanel() {
	}

	public ColorBarPanel(Card[] cards) {
		this.cards = cards;
	}

	@Override
	public final void paint(Graphics g) {
		int x = 2;

		for (var card : cards) {
			MainTabs.drawCard(g, x, 0, card, Launcher.scale);
			x += 16.0f * Launcher.scale;
		}
	}
}
