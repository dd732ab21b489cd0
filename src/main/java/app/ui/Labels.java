package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A node of the game tree: the state reached by an action, and the actions
 * of its children.
 */
public final class Labels extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 4023318813567061215L;

	/** The nodes of the tree, by state (equal states have the same history). */
	static HashMap nodeCache = new HashMap();

	/** Bet-size presets, indexed ((2 * row + mode) << 2) + street. */
	static int[] firstSizes = new int[16];
	static int[] secondSizes = new int[16];
	static int[] thirdSizes = new int[16];
	static int[] fourthSizes = new int[16];
	static String selectedPreset;

	GameState state;
	int action;
	/** The actions of the children, in the reverse of the child order. */
	int[] indexes;

	public Labels(GameState root) {
		state = root;
		action = -1;
		indexes = new int[0];
		nodeCache.put(state, this);
	}

	/**
	 * A node for an action of the parent.  Attached, it joins the parent, its
	 * indexes and the tree model; otherwise the caller adds it.
	 */
	public Labels(Labels parent, int action, boolean attach) {
		state = new GameState(parent.state, action);
		this.action = action;
		indexes = new int[0];
		nodeCache.put(state, this);
		if (attach) {
			parent.indexes = prepend(action, parent.indexes);
			DefaultTreeModel model = parent.model();
			if (model != null)
				model.insertNodeInto(this, parent, parent.getChildCount());
			else
				parent.add(this);
		}
	}

	@Override
	public String toString() {
		return Bid.describe(state.parent, action);
	}

	final Labels child(int action) {
		for (Enumeration e = children(); e.hasMoreElements();) {
			Labels node = (Labels) e.nextElement();
			if (node.action == action)
				return node;
		}
		return null;
	}

	final void applyAction(int action) {
		applyAction(action, false);
	}

	/** Adds a child for the action where the rules allow it; shown at once on request. */
	final void applyAction(int action, boolean show) {
		Labels node = add(action);
		StateTree tree;
		if (node != null && show && (tree = tree()) != null)
			tree.scrollPathToVisible(new TreePath(node.getPath()));
	}

	private Labels add(int action) {
		if (!state.shouldTake(action))
			return null;
		for (int i : indexes)
			if (state.sameState(i, action))
				return null;
		return new Labels(this, action, true);
	}

	/** Removes this node and its subtree; the parent is selected in its place. */
	final void reset() {
		Labels parent = (Labels) getParent();
		if (parent == null)
			return;
		StateTree tree = tree();
		uncache();
		parent.indexes = without(action, parent.indexes);
		if (tree != null)
			((DefaultTreeModel) tree.getModel()).removeNodeFromParent(this);
		else
			removeFromParent();
		if (StrategyPanel.rootNode != null && isNodeDescendant(StrategyPanel.rootNode)) {
			if (tree != null)
				tree.setSelectionPath(new TreePath(parent.getPath()));
			else
				StrategyPanel.rootNode = parent;
		}
	}

	/**
	 * Adds, at each decision node of the subtree, fold, call and the filter's
	 * bets that it does not exclude.  The filter chain is followed one step
	 * for each bet made on the street, the last one serving the rest.  The new
	 * nodes go to {@code out}.
	 */
	final void collectMatches(NodeFilter filter, List out) {
		if (state.phase < 4) {
			NodeFilter rules = filter;
			for (int i = 0; i < state.actionCount && rules.next != null; i++)
				rules = rules.next;
			List bids = rules.exclusions;
			if (bids == null)
				bids = rules.settings == null ? new ArrayList() : HandInputPanel.parseCodes(rules.settings.input.getText());
			int[] actions = new int[bids.size() + 2];
			actions[0] = 0;
			actions[1] = 1;
			for (int i = 0; i < bids.size(); i++) {
				int value = ((Bid) bids.get(i)).getValue();
				actions[i + 2] = value == -1 ? Bid.decide(state).getValue() : value;
			}
			for (int a : actions)
				if (!rules.matches(state, a)) {
					Labels node = add(a);
					if (node != null)
						out.add(node);
				}
		}
		for (Enumeration e = children(); e.hasMoreElements();)
			((Labels) e.nextElement()).collectMatches(filter, out);
	}

	/** Applies the bets to every decision node of the subtree that has no children. */
	final void appendEdits(List bids) {
		if (getChildCount() == 0) {
			for (Bid bid : (List<Bid>) bids)
				applyAction(bid.getValue() == -1 ? Bid.decide(state).getValue() : bid.getValue());
			return;
		}
		for (Enumeration e = children(); e.hasMoreElements();)
			((Labels) e.nextElement()).appendEdits(bids);
	}

	/** Gives a new root its default children: check or call, the default bet and the ticked bets. */
	final void rebuild() {
		clearValues();
		applyAction(1);
		applyAction(Bid.decide(state).getValue());
		StateTree.applyEdits(this, StrategyPanel.instance.selectedFilters);
	}

	/** Recomputes the states below after the root's stacks changed, and drops what is no longer legal. */
	final void applyState() {
		nodeCache.put(state, this);
		DefaultTreeModel model = model();
		Labels[] nodes = new Labels[getChildCount()];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = (Labels) getChildAt(i);
		int[] kept = new int[0];
		for (Labels node : nodes) {
			boolean legal = state.shouldTake(node.action);
			for (int i = 0; legal && i < kept.length; i++)
				legal = !state.sameState(kept[i], node.action);
			if (legal) {
				kept = prepend(node.action, kept);
				if (nodeCache.get(node.state) == node)
					nodeCache.remove(node.state);
				node.state = new GameState(state, node.action);
				node.applyState();
			} else {
				node.uncache();
				if (model != null)
					model.removeNodeFromParent(node);
				else
					remove(node);
			}
		}
		indexes = kept;
	}

	final void refreshState() {
		nodeCache.put(state, this);
	}

	final void clearChildren() {
		removeAllChildren();
		indexes = new int[0];
	}

	/** Removes everything below this node. */
	final void clearValues() {
		for (Enumeration e = children(); e.hasMoreElements();)
			((Labels) e.nextElement()).uncache();
		if (StrategyPanel.rootNode != null && StrategyPanel.rootNode != this && isNodeDescendant(StrategyPanel.rootNode))
			StrategyPanel.rootNode = this;
		clearChildren();
		nodeCache.put(state, this);
	}

	/** Over the subtree: children plus {@code extra} of every decision node of the player on the street. */
	final long lookupValue(int street, int player, int extra) {
		long out = 0;
		for (Enumeration e = depthFirstEnumeration(); e.hasMoreElements();) {
			Labels node = (Labels) e.nextElement();
			if (node.state.phase < 4 && node.state.phase == street && node.state.turn == player)
				out += node.getChildCount() + extra;
		}
		return out;
	}

	/** The number of terminal nodes of the subtree. */
	final long totalValue() {
		long out = 0;
		for (Enumeration e = depthFirstEnumeration(); e.hasMoreElements();)
			if (((Labels) e.nextElement()).state.phase >= 4)
				out++;
		return out;
	}

	/** {@link #lookupValue} for all players on the flop. */
	final long firstValue(int extra) {
		return streetValue(1, extra);
	}

	/** {@link #lookupValue} for all players on the turn. */
	final long secondValue(int extra) {
		return streetValue(2, extra);
	}

	/** {@link #lookupValue} for all players on the river. */
	final long thirdValue(int extra) {
		return streetValue(3, extra);
	}

	private long streetValue(int street, int extra) {
		long out = 0;
		for (int p = 0; p < state.playerCount; p++)
			out += lookupValue(street, p, extra);
		return out;
	}

	static void loadPreset(String key, ArrayList sizes) {
		int[][] target = { firstSizes, secondSizes, thirdSizes, fourthSizes };
		for (int i = 0; i < target.length; i++) {
			int[] source = i < sizes.size() ? (int[]) sizes.get(i) : new int[0];
			Arrays.fill(target[i], 0);
			System.arraycopy(source, 0, target[i], 0, Math.min(source.length, target[i].length));
		}
		selectedPreset = key;
	}

	static ArrayList currentPreset() {
		ArrayList out = new ArrayList();
		out.add(firstSizes.clone());
		out.add(secondSizes.clone());
		out.add(thirdSizes.clone());
		out.add(fourthSizes.clone());
		return out;
	}

	/** The tree on show, when this node belongs to it. */
	private StateTree tree() {
		StateTree tree = StrategyPanel.instance == null ? null : StrategyPanel.instance.treeView;
		if (tree != null && tree.getModel().getRoot() == getRoot())
			return tree;
		return null;
	}

	private DefaultTreeModel model() {
		StateTree tree = tree();
		return tree == null ? null : (DefaultTreeModel) tree.getModel();
	}

	/** Takes this node and its subtree out of the node cache. */
	private void uncache() {
		for (Enumeration e = depthFirstEnumeration(); e.hasMoreElements();) {
			Labels node = (Labels) e.nextElement();
			if (nodeCache.get(node.state) == node)
				nodeCache.remove(node.state);
		}
	}

	private static int[] prepend(int value, int[] array) {
		int[] out = new int[array.length + 1];
		out[0] = value;
		System.arraycopy(array, 0, out, 1, array.length);
		return out;
	}

	private static int[] without(int value, int[] array) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value) {
				int[] out = new int[array.length - 1];
				System.arraycopy(array, 0, out, 0, i);
				System.arraycopy(array, i + 1, out, i, out.length - i);
				return out;
			}
		return array;
	}
}
