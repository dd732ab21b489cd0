package app.ui;

import java.awt.event.KeyListener;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Tree UI without the default key listener.
 */
class StateTreeUI extends BasicTreeUI {

	/** Scope for inner classes. */
	private StateTree owner;

	StateTreeUI(final StateTree owner) {
		this.owner = owner;
	}

	@Override
	protected KeyListener createKeyListener() {
		return null;
	}

}
