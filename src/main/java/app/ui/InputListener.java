package app.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class InputListener implements DocumentListener {

	private RangeInputPanel panel;
	private final RangeInputPanel owner;

	InputListener(RangeInputPanel panel, RangeInputPanel owner) {
		this.panel = panel;
		this.owner = owner;
	}

	/**
	 * Triggered from the text listener. Cause an immediate update as text is changing.
	 */
	@Override
	public final void changedUpdate(DocumentEvent e) {
    this.evaluateInput();
	}

	/**
   * Triggered from the text listener. Cause an immediate update as text is changing.
   */
  @Override
  public final void removeUpdate(DocumentEvent e) {
    this.evaluateInput();
  }

  /**
   * Triggered from the text listener. Cause an immediate update as text is changing.
   */
  @Override
  public final void insertUpdate(DocumentEvent e) {
    this.evaluateInput();
  }

  private void evaluateInput() {

    Thread t = new Thread(() -> {

       synchronized (this.panel.input) {

         HandRange range = PokerRangeParser.INSTANCE.parseRangeWeights(this.panel.input.getText(), null, 1);

         this.owner.model.copyFrom(range);

         this.owner.updateTotal();
      }
    });

    t.start();
  }

}
