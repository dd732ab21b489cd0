/*
 * Builds one labelled text field per player for stack sizes. Each edit is written at once into a
 * shared static defaults array, in units 1000 times the typed number. Text that is not an integer
 * is ignored, so the last valid value stays in place. Position labels come from labelFor, which
 * picks one of a fixed set of strings by seat number.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel that allows selection of stack sizes for the game layout
 */
final class SizeFieldsPanel extends JPanel {
	private static final long serialVersionUID = 8088912523930286947L;
	private boolean linkSliders = false;

	/**
	 * Holds 20 entries indexed by player; each one starts at 200000, which the field shows as 200.
	 */
	static int[] defaults = new int[20];

	static {
		Arrays.fill(defaults, 200 * 1000);
	}

	public SizeFieldsPanel(final boolean configurable) {

		linkSliders = false;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		for (int i = 0; i < StrategyPanel.playerCount; i++) {
			final int index = i;
			if (linkSliders && i > 0) break;
			JPanel panel;
			(panel = new JPanel(new BorderLayout())).add(linkSliders ? new JLabel(FrequencyCounter.unshift12(new char[]{})) :
					new JLabel(labelFor(StrategyPanel.playerCount, i) + FrequencyCounter.unshift11(new char[]{'+', '+'})), BorderLayout.WEST);
			JTextField field;
			(field = new JTextField(FrequencyCounter.unshift13(new char[]{}) + defaults[i] / 1000)).setColumns(4);
			final JTextField moneyField = field;

			DocumentHandler lis = e -> {
				if (!FrequencyCounter.isInteger(moneyField.getText())) return;
				// Multiplying by 2000 and then dividing by 2 scales the typed number by 1000, e.g.
				// 150 becomes 150000.
				final int desired = Integer.parseInt(moneyField.getText()) * 2000 / 2;
				if (linkSliders) Arrays.fill(defaults, desired);
				else defaults[index] = desired;
			};
			field.getDocument().addDocumentListener(lis);

			panel.add(field, BorderLayout.EAST);
			add(panel);
		}
		setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift3(new char[]{})));
	}

	/**
	 * Get a position label for a player in a hand
	 *
	 * @param numPlayers the number of players
	 * @param playerNum  the selected position
	 * @return the associated label for the position
	 */
	public static String labelFor(int numPlayers, int playerNum) {
		// The last-seat test comes before the seat-3 test, so with four players seat 3 gets the
		// last-seat label. Seats past 3 that are not last get a prefix plus (seat - 3), e.g. seat
		// 4 of 6 gives the prefix and 1.
		return playerNum == 0 ? FrequencyCounter.unshift4(new char[]{}) : (playerNum == 1 ? (numPlayers > 2 ? FrequencyCounter.unshift5(new char[]{}) : FrequencyCounter.unshift6(new char[]{'H', 'H'})) :
				(playerNum == 2 ? FrequencyCounter.unshift7(new char[]{'I', 'I'}) : (playerNum == numPlayers - 1 ? FrequencyCounter.unshift8(new char[]{}) : (playerNum == 3 ? FrequencyCounter.unshift9(new char[]{}) :
						FrequencyCounter.unshift10(new char[]{}) + (playerNum - 3)))));
	}
}
