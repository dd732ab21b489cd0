/*
 * Drives the tree builder tab of the shared StrategyPanel instance through its own listeners,
 * actions, key handler and dialogs, then checks the resulting Labels tree. All tests share the one
 * panel laid out in showTab, and most rebuild the tree with StrategyPanel.rebuildTree before
 * reading it back through the tree model's root. Static panel state such as rootNode, the selected
 * filters and the key bindings carries from test to test unless a test resets it. Modal dialogs
 * are answered by running the call on a worker thread through answering. Tree shape is compared
 * with assertSameTree and checked with LabelsTest.assertInStep.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import app.io.AppDirectory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the tree builder tab, driven through its own listeners. */
class StateTreeTest {

    /**
     * Lays out the singleton panel once, so treeView, chart, actionBox and the buttons exist for
     * every test.
     */
    @BeforeAll
    static void showTab() {
        StrategyPanel.instance.initLayout();
    }

    /**
     * Clears leftovers from earlier tests, so an apply only sees the filters and action-box state
     * that its own test sets.
     */
    @BeforeEach
    void untick() {
        StrategyPanel.instance.selectedFilters.clear();
        StrategyPanel.instance.actionBox.setSelected(false);
    }

    private static StateTree tree() {
        return StrategyPanel.instance.treeView;
    }

    /**
     * The model root is read again after each rebuild or setTree, because those calls install a
     * new root node.
     */
    private static Labels root() {
        return (Labels) tree().getModel().getRoot();
    }

    /**
     * Selecting through the JTree fires the tree's selection handling, which is what moves
     * StrategyPanel.rootNode and the chart model in the tests below.
     */
    private static void select(Labels node) {
        tree().setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Recursive structural equality: action, child indexes, chips, phase and turn at each node,
     * then the children pairwise in order. Limits and base chips are not compared here, so
     * savedTreeOpensTheSame checks them on the root separately.
     */
    private static void assertSameTree(Labels expected, Labels actual) {
        assertEquals(expected.action, actual.action);
        assertArrayEquals(expected.indexes, actual.indexes);
        assertArrayEquals(expected.state.chips, actual.state.chips);
        assertEquals(expected.state.phase, actual.state.phase);
        assertEquals(expected.state.turn, actual.state.turn);
        assertEquals(expected.getChildCount(), actual.getChildCount());
        for (int i = 0; i < expected.getChildCount(); i++)
            assertSameTree((Labels) expected.getChildAt(i), (Labels) actual.getChildAt(i));
    }

    @Test
    void newTreeBuildsRootWithDefaultChildren() {
        // The test expects the second argument to appear as the root's phase. The root gets two
        // children, the decided bid's value and 1, so the visible rows are the root and those two.
        StrategyPanel.rebuildTree(2, 3, null, -1);
        Labels root = root();
        assertEquals(3, root.state.phase);
        assertEquals(SizeFieldsPanel.defaults[1], root.state.limits[1]);
        assertArrayEquals(new int[] {Bid.decide(root.state).getValue(), 1}, root.indexes);
        assertEquals(3, tree().getRowCount());
        LabelsTest.assertInStep(root);
    }

    @Test
    void selectTickApplyAndRemove() {
        StrategyPanel.rebuildTree(2, 2, null, -1);
        Labels root = root();
        // Children are looked up by action value, so the child for the decided bid is found under
        // that bid's value.
        Labels bet = root.child(Bid.decide(root.state).getValue());
        select(bet);
        // Selecting a node makes it the panel's rootNode and hands its state to the chart.
        assertSame(bet, StrategyPanel.rootNode);
        assertSame(bet.state, StrategyPanel.instance.chart.getModel());

        // With Bid(0) and Bid(1) as filters and the action box ticked, apply adds the chosen
        // action. The expected list afterwards is the new bid, then 1, then 0.
        StrategyPanel.instance.selectedFilters.add(new Bid(0));
        StrategyPanel.instance.selectedFilters.add(new Bid(1));
        StrategyPanel.instance.actionBox.setSelected(true);
        StrategyPanel.instance.action = new Bid(Bid.threshold + 20);
        new ApplyListener(StrategyPanel.instance).actionPerformed(null);
        assertArrayEquals(new int[] {Bid.threshold + 20, 1, 0}, bet.indexes);

        List removed = new ArrayList();
        // Collects the nodes reported in each removal event, so the test can check that exactly
        // the removed node was announced.
        tree().getModel().addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {}
            public void treeNodesInserted(TreeModelEvent e) {}
            public void treeNodesRemoved(TreeModelEvent e) { removed.addAll(Arrays.asList(e.getChildren())); }
            public void treeStructureChanged(TreeModelEvent e) {}
        });
        Labels fold = bet.child(0);
        select(fold);
        // Removing the selected child must report only that child, leave bet's other two children,
        // and give rootNode back to the parent bet.
        new RemoveNodeAction(StrategyPanel.instance).actionPerformed(null);
        assertEquals(List.of(fold), removed);
        assertArrayEquals(new int[] {Bid.threshold + 20, 1}, bet.indexes);
        assertSame(bet, StrategyPanel.rootNode);
        LabelsTest.assertInStep(root);
    }

    @Test
    void keyShortcutsAddAndDeleteAndPopupResets() {
        StrategyPanel.rebuildTree(2, 2, null, -1);
        Labels root = root();
        Labels check = root.child(1);
        select(check);
        // Binds B to action value 2. Releasing B on the selected node adds that child and expands
        // the node.
        StrategyPanel.keyBindings.put(KeyEvent.VK_B, 2);
        KeyShortcutListener keys = new KeyShortcutListener(tree());
        keys.keyReleased(new KeyEvent(tree(), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b'));
        Labels bet = check.child(2);
        assertNotNull(bet);
        assertTrue(tree().isExpanded(new TreePath(check.getPath())));

        select(bet);
        // Delete removes the selected node and returns rootNode to its parent.
        keys.keyReleased(new KeyEvent(tree(), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        assertNull(check.child(2));
        assertSame(check, StrategyPanel.rootNode);

        // Reset drops the children added under root's child 1 and makes the root the rootNode
        // again.
        new ResetAction(tree()).actionPerformed(null);
        assertNull(root.child(1));
        assertSame(root, StrategyPanel.rootNode);
        LabelsTest.assertInStep(root);
        // Removed so the B binding does not carry into later tests.
        StrategyPanel.keyBindings.remove(KeyEvent.VK_B);
    }

    @Test
    void appendThenPresetPreviewUndoAndRedo() {
        StrategyPanel.rebuildTree(2, 3, null, -1);
        Labels root = root();
        select(root);
        // The appended bid lands under both root children; the decided-bid child is checked too,
        // since it may differ from child 1.
        root.appendEdits(List.of(new Bid(2)));
        assertArrayEquals(new int[] {2}, root.child(1).indexes);
        assertArrayEquals(new int[] {2}, root.child(Bid.decide(root.state).getValue()).indexes);
        // The indexes and the cache size are taken before the preview, to show later that
        // discarding the preview leaves both as they were.
        int[] before = root.indexes.clone();
        int nodes = Labels.nodeCache.size();

        NodeFilter filter = new NodeFilter();
        filter.settings = new HandInputPanel();
        filter.settings.input.setText("50");
        // The preview filter with text "50" is expected to add child 40050 below the root and
        // below nested nodes. Each preview node is counted in nodeCache, so the cache grows by
        // exactly previewNodes.size().
        tree().showPreview(root, filter);
        Labels half = root.child(40050);
        assertNotNull(half.child(0));
        assertNotNull(half.child(40050).child(1));
        assertNotNull(root.child(1).child(2).child(1));
        assertEquals(nodes + tree().previewNodes.size(), Labels.nodeCache.size());

        // After commitButton, the root's indexes and the cache size are back to their values from
        // before the preview. A following applyButton is expected to leave child 40050 in place.
        tree().commitButton.doClick();
        assertArrayEquals(before, root.indexes);
        assertEquals(nodes, Labels.nodeCache.size());
        tree().applyButton.doClick();
        assertNotNull(root.child(40050));
        LabelsTest.assertInStep(root);
    }

    @Test
    void savedTreeOpensTheSame(@TempDir File dir) throws Exception {
        StrategyPanel.rebuildTree(2, 2, null, -1);
        Labels root = root();
        // Builds a small tree by hand: children 1 and 3 under root child 1, child 0 under that 3,
        // and 40033 under the root.
        root.child(1).applyAction(1);
        root.child(1).applyAction(3);
        root.child(1).child(3).applyAction(0);
        root.applyAction(40033);
        File file = new File(dir, "spot.tree");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            tree().writeTo(out, false);
        }
        // the stacks dialog of a copy cancelled: the three-player tree and its ranges stay
        StrategyPanel.rebuildTree(3, 2, null, -1);
        StateTree shown = tree();
        // Loading happens on the test thread; only setTree raises a dialog, so only setTree goes
        // through answering.
        StateTree loaded = StateTree.loadTreeFile(file);
        answering(() -> {
            StrategyPanel.setTree(loaded, true);
            return null;
        }, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
        assertSame(shown, tree());
        assertEquals(3, StrategyPanel.playerCount);
        assertNotNull(StrategyPanel.getStats(2));
        // With false no dialog is answered here, and the loaded tree is installed. The old root
        // variable still holds the original tree for the comparison.
        StrategyPanel.setTree(loaded, false);
        assertSame(loaded, tree());
        assertArrayEquals(root.state.limits, root().state.limits);
        assertEquals(root.state.baseChips[0], root().state.baseChips[0]);
        assertSameTree(root, root());
        LabelsTest.assertInStep(root());
    }

    // runs the job on its own thread, which its modal dialogs block, and answers each dialog in turn
    @SafeVarargs
    private static <T> T answering(Callable<T> job, Consumer<JOptionPane>... answers) throws Exception {
        // Runs the job on a new thread, because the modal dialogs block that thread until closed.
        // Each answer waits for a window that contains a JOptionPane, takes the first pane found,
        // and applies the answer on the event thread with invokeAndWait. The answers are used in
        // the order given.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        for (Consumer<JOptionPane> answer : answers) {
            JOptionPane pane = MainTabsTest.find(MainTabsTest.waitForWindow(
                    w -> !MainTabsTest.find(w, JOptionPane.class).isEmpty()), JOptionPane.class).get(0);
            SwingUtilities.invokeAndWait(() -> answer.accept(pane));
        }
        // Waits at most ten seconds. An exception from the job comes back wrapped by
        // FutureTask.get, and a job still blocked on an unanswered dialog ends in a timeout.
        return task.get(10, TimeUnit.SECONDS);
    }

    private static Consumer<JOptionPane> input(String text) {
        return pane -> {
            // The input value is set before setValue, since setting the value closes the dialog
            // and the typed text must already be in place when it is read.
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
        };
    }

    @Test
    void bidAndKeyDialogsLeftWithoutAnAnswerGiveNothing() throws Exception {
        // Picks the first entry of the list in the action dialog, which leads to a second prompt
        // for a number.
        Consumer<JOptionPane> custom = pane -> {
            MainTabsTest.find(pane, JList.class).get(0).setSelectedIndex(0);
            pane.setValue(JOptionPane.OK_OPTION);
        };
        // "50%" gives a bid of value 40050. Cancel, empty text and text that is not a number each
        // make chooseAction return null.
        assertEquals(40050, answering(StrategyPanel::chooseAction, custom, input("50%")).getValue());
        assertNull(answering(StrategyPanel::chooseAction, custom, pane -> pane.setValue(JOptionPane.CANCEL_OPTION)));
        assertNull(answering(StrategyPanel::chooseAction, custom, input("")));
        assertNull(answering(StrategyPanel::chooseAction, custom, input("fifty")));
        // the key prompt closed with its window's close button
        assertNull(answering(StrategyPanel::promptInteger, pane -> {
            Window dialog = SwingUtilities.getWindowAncestor(pane);
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        }));
    }

    @Test
    void treeThatCannotBeWrittenGivesAMessage() throws Exception {
        StrategyPanel.rebuildTree(2, 2, null, -1);
        // a folder already stands where the tree file would go
        File clash = new AppDirectory("", "clash.tree");
        clash.mkdir();
        try {
            answering(() -> {
                new SaveTreeListener(StrategyPanel.instance).actionPerformed(null);
                return null;
            }, input("clash"), pane -> pane.setValue(JOptionPane.OK_OPTION));
        } finally {
            // The folder is removed even if the dialogs time out, so it does not affect later
            // runs.
            clash.delete();
        }
    }

    @Test
    void nodeFilterPresetIsSavedAndLoaded(@TempDir File dir) {
        NodeFilter filter = new NodeFilter();
        filter.settings = new HandInputPanel();
        filter.settings.input.setText("50");
        filter.river = true;
        filter.minStreetCount = 2;
        filter.handIndexes = new int[] {1};
        // Chains a second filter through next, to check that the chain survives the round trip
        // through properties.
        filter.append(new NodeFilter());
        filter.next.settings = new HandInputPanel();
        filter.next.settings.input.setText("100");
        HoldemEquity.saveObjectAt(dir, "preset", filter.toProperties());

        JMenu menu = new JMenu();
        tree().buildFileMenu(menu, dir);
        // The first menu item is the preset saved in dir. Clicking it loads the preset into
        // StrategyPanel.defaultSettings.
        menu.getItem(0).doClick();
        NodeFilter loaded = StrategyPanel.defaultSettings;
        assertEquals("50", loaded.settings.input.getText());
        assertTrue(loaded.river);
        assertEquals(2, loaded.minStreetCount);
        assertArrayEquals(new int[] {1}, loaded.handIndexes);
        assertEquals("100", loaded.next.settings.input.getText());
        // Disposes any dialogs still open so they do not linger into later tests.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog)
                w.dispose();
    }

    // the text field of the node filter panel whose tooltip holds the given words
    private static JTextField filterField(NodeFilter filter, String tip) {
        // Builds a fresh options panel bound to the filter on each call. String.valueOf turns a
        // missing tooltip into the text "null", so contains never sees null. If no tooltip
        // matches, the AssertionError names the words that were sought.
        for (LabeledField f : MainTabsTest.find(StrategyPanel.buildOptionsPanel(new JDialog(), new JPanel(), filter, false), LabeledField.class))
            if (String.valueOf(f.getToolTipText()).contains(tip))
                return f.textField;
        throw new AssertionError(tip);
    }

    @Test
    void nodeFilterPlayerListsTakeEveryItemAndShowThemAgain() {
        NodeFilter filter = new NodeFilter();
        // Typing into the fields writes the parsed lists straight into the filter. The third
        // lookup builds a new panel, which must show the stored list again.
        filterField(filter, "Example: 0,2").setText("0,2");
        filterField(filter, "player count").setText("3,4");
        assertArrayEquals(new int[] {0, 2}, filter.handIndexes);
        assertArrayEquals(new int[] {3, 4}, filter.comboIndexes);
        assertEquals("0,2", filterField(filter, "Example: 0,2").getText());
    }

    @Test
    void memoryFiguresFollowTheTree() {
        StrategyPanel.rebuildTree(2, 3, null, -1);
        // Adds one child under root child 1 of a two-player, phase-3 tree. The expected figures
        // below follow from that tree.
        root().child(1).applyAction(1);
        assertEquals(2, StrategyPanel.lookupNodeValue(3, 1, 0));
        assertEquals(4, StrategyPanel.lookupNodeValue(3, 1, 2));
        assertEquals(1, StrategyPanel.lookupNodeValue(3, 0, 0));
        assertEquals(3, StrategyPanel.getThirdChildValue(0));
        assertEquals(1, StrategyPanel.getTotalValue());
    }

    @Test
    void rangesWindowHasAnEditorForEachPlayer() {
        StrategyPanel.rebuildTree(3, 2, null, -1);
        // Frames that exist beforehand are skipped, so the one new frame is the ranges window. It
        // must hold three components for three players, with the third a RangeEditor.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        StrategyPanel.showStatsWindow();
        for (Frame f : Frame.getFrames())
            if (!before.contains(f)) {
                JFrame frame = (JFrame) f;
                assertEquals(3, frame.getContentPane().getComponentCount());
                assertTrue(frame.getContentPane().getComponent(2) instanceof RangeEditor);
                frame.dispose();
                return;
            }
        throw new AssertionError("no ranges window");
    }
}
