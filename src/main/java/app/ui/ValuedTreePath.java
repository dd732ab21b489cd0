/*
 * Exposes TreePath's protected (parent, last component) constructor publicly and adds nothing
 * else.
 */
package app.ui;

import javax.swing.tree.TreePath;

final class ValuedTreePath extends TreePath {
	private static final long serialVersionUID = 0L;

	public ValuedTreePath(TreePath parent, Object lastComponent) {
		super(parent, lastComponent);
	}
}
