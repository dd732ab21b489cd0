package app.ui;

import java.awt.event.KeyListener;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Tree UI without the default key listener.
 */
class PokerTree$6 extends BasicTreeUI {

	/** Scope for inner classes. */
	private StateTree owner;

	PokerTree$6(final StateTree owner) {
		this.owner = owner;
	}

	@Override
	protected KeyListener createKeyListener() {
		return null;
	}

}
