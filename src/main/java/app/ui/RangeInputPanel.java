/*
 * Swing panel that edits one OmahaRange model through a text field and a dashed file-drop area,
 * with a label showing the total weight. The text listener and the drop handler both write into
 * model and then call updateTotal to refresh the label. The constructor calls updateTotal once, so
 * the label reflects the initial weights.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class RangeInputPanel extends JPanel {

  private static final ArrayList list = new ArrayList();
  private static final HashMap map = new HashMap();
	private static final Dimension ITEM_DIM = new Dimension(57, 20);

	private ArrayList items = new ArrayList();
	private boolean dirty = false;
	JTextField input = new JTextField(FrequencyCounter.unshift1(new char[0]));
	private JLabel sumLabel = new JLabel(FrequencyCounter.unshift1(new char[0]));
	OmahaRange model;
	private JPanel dropArea = new JPanel(new GridBagLayout());

	public RangeInputPanel(OmahaRange model) {

		this.model = model;
		this.dropArea.setBorder(BorderFactory.createDashedBorder(Color.black, 5, 5));

		this.setPreferredSize(new Dimension(340, 340));
		this.input.setPreferredSize(new Dimension(250, 30));

		// The listener gets this panel both as the source of the text and as the owner whose model
		// it fills.
		this.input.getDocument().addDocumentListener(new InputListener(this, this));
		this.dropArea.setTransferHandler(new FileDropHandler(this));

		this.updateTotal();

		this.add(this.sumLabel);
		this.add(this.input);
		this.dropArea.setPreferredSize(new Dimension(170, 170));
		this.dropArea.add(new JLabel(FrequencyCounter.unshift1(new char[]{})));
		this.add(this.dropArea);
	}

	/**
	 * Sums the first 270725 weights and rounds the sum to two decimals; the percentage is
	 * sum/270725 rounded to one decimal, so a sum of 27072.5 shows 10.0%.
	 */
	public final void updateTotal() {

		double sum = 0;
		for (int i = 0;i < 270725;i ++)
			sum += this.model.weights[i];
		sum = Math.round(sum * 100) / 100d;

		String sumValue = Double.toString(sum);

		double percent = sum / 270725.0;
		percent = Math.round(percent * 1000) / 10d;
		String percentage = Double.toString(percent);

		String label = FrequencyCounter.unshift1(new char[]{}) + sumValue + " (" + percentage + "%)";
		this.sumLabel.setText(label);
		this.sumLabel.invalidate();

	}
}
