package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * Button showing a card code
 *
 */
public final class CardButton extends JButton {
	
	private static final Insets margin = new Insets(0, 0, 0, 0);
	private static final Color background = new Color(255, 255, 255);
	private static final String[] separators = {String.valueOf(Card.suitChar(0)), String.valueOf(Card.suitChar(1)), String.valueOf(Card.suitChar(2)), String.valueOf(Card.suitChar(3))};
	boolean enabled = false;
	private String code;
	private int mode = 0;
	private ArrayList options = new ArrayList();
	private int fontSize;
	
	private static final String textPrefix = FrequencyCounter.unshift1(new char[]{});
	private static final String valuePrefix = FrequencyCounter.unshift1(new char[]{});

	/**
	 * generates a card button instance / a Button label with the code representation. 
	 * @param code the string representation of this button
	 */
	public CardButton(String code) {
		super.setText(code);
		this.code = code;
		super.setBackground(background);
		final int length = (int)(42 * Launcher.scale);
		fontSize = (int)(1.8 * Launcher.scale);
		super.setPreferredSize(new Dimension(length,  length));
		super.setContentAreaFilled(false); 
		super.setOpaque(true);
		super.setBorderPainted(false);
		super.setMargin(margin);
	}
	
	public static String formatCard(String code) {
		if (code.length() < 4) return code;
		char c = code.charAt(1);
		StringBuffer buffer = new StringBuffer(FrequencyCounter.unshift1(new char[0]) + code.charAt(0));
		if (c == 'c') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2663' + "</FONT>" + code.charAt(2));
		else if (c == 's') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2660' + "</FONT>" + code.charAt(2));
		else if (c == 'd') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2666' + "</FONT>" + code.charAt(2));
		else buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2665' + "</FONT>" + code.charAt(2));
		if ((c = code.charAt(3)) == 'c') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2663'  + "</FONT>");
		else if (c == 's') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2660'  + "</FONT>");
		else if (c == 'd') buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2666'  + "</FONT>");
		else buffer.append(FrequencyCounter.unshift1(new char[]{}) + '\u2665'  + "</FONT>");
		return buffer.toString();
	}
	
	/**
	 * sets the expected value of decisions behind this button and the node.
	 * @param v value of decisions behind this button
	 */
	public final void showValue(double v) {
		final StringBuffer buffer = new StringBuffer(textPrefix);
		buffer.append(formatCard(code));
		if (v >= 0 && v <= 1) {
			buffer.append(valuePrefix);
			buffer.append(fontSize + FrequencyCounter.unshift1(new char[]{}) + v);
		}
		super.setText(buffer.toString());
	}
	
	/**
	 * shows the expected value and displays a respective score.
	 * @param v value of decisions behind this button
	 */
	public final void showScore(double v) {
		if (v == 0) {
			disable();
			return;
		}
		int r = (int)Math.round((1-v) * 170 + 85), g = (int)Math.round((1-v) * 84 + 171);
		enabled = true;
		
		// negative values get a separate background tint
		if (v < 0) super.setBackground(new Color(211, 211, 22));
		else super.setBackground(new Color(r, g, 255));
	}
	
	public final void disable() {
		enabled = false;
		super.setBackground(background);
	}
	
	public final void setMode(int m) {
		mode = m;
		switch (m) {
			
			// mode 0: both cards take the same separator
			case 0: 
				options.clear();
				String firstRank, secondRank; 
				firstRank = this.code.substring(0, 1);
				secondRank = this.code.substring(1, 2);
				for (int i = 0; i < 4; i++) options.add(firstRank + this.separators[i] + secondRank + this.separators[i]);
				return;
				
			// mode 1: two different separators, skipping second ones already used as first
			case 1: 
				buildExclusivePairs();			
				return;
			
			// mode 2: every combination of two different separators
			case 2: 
				buildPairs();
				return;
			
			// mode 3: the code itself is the only option
			case 3: 
				options.clear();
				options.add(this.code);
				return;				 
		}
	}
	
	// relates to mode 2
	private void buildPairs() {
		options.clear();
		String firstRank, secondRank; 
		firstRank = this.code.substring(0, 1);
		secondRank = this.code.substring(1, 2);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if (i != j) {
					options.add(firstRank + this.separators[i] + secondRank + this.separators[j]);
				}
			}				
		}
	}
	
	// relates to mode 1
	private void buildExclusivePairs() {
		String used = FrequencyCounter.unshift1(new char[0]);
		options.clear();
		String firstRank, secondRank; 
		firstRank = this.code.substring(0, 1);
		secondRank = this.code.substring(1, 2);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if (i != j) {
					if (!used.contains(this.separators[j])) 
						options.add(firstRank + this.separators[i] + secondRank + this.separators[j]);
				}
			}
			used = used + this.separators[i];
		}
	}
	
	public final ArrayList getOptions() {
		return options;
	}
	
	public final void setCode(String code) {
		super.setText(code);
		this.code = code;
	}
	
	
	
}
