/*
 * Starts the program once and checks the main window through the static fields of MainTabs,
 * StrategyPanel and SolverEngine. find collects components of an exact class from a container
 * tree, and waitForWindow polls for a showing window that passes a test. The tests drive buttons
 * and fields on the Swing event thread and then read the shared state they change. @AfterEach
 * unselects the board and clears the root node and action stack, since every test shares the one
 * window.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window as the program starts it. */
class MainTabsTest {

	@BeforeAll
	static void start() throws Exception {
		Launcher.main(new String[0]);
		// An empty task queued behind startup returns only once the events queued before it have
		// run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@AfterEach
	void clear() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Clicking a selected card again takes it off the board.
			for (JToggleButton card : find(MainTabs.tabs.getComponentAt(1), JToggleButton.class))
				if (card.isSelected())
					card.doClick();
		});
		SolverEngine.rootNode = null;
		MainTabs.actionStack.clear();
	}

	static <T extends Component> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// getClass() == type matches the exact class only, so looking for JButton skips
		// JToggleButton and other subclasses.
		if (root.getClass() == type)
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
				found.addAll(find(child, type));
		return found;
	}

	static Window waitForWindow(Predicate<Window> wanted) throws InterruptedException {
		// Gives a window up to 100 × 100 ms, ten seconds, to appear.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows())
				if (window.isShowing() && wanted.test(window))
					return window;
			Thread.sleep(100);
		}
		throw new AssertionError("no window opened");
	}

	@Test
	void startOpensTheWindowWithItsTabs() {
		assertTrue(StrategyPanel.frame.isShowing());
		assertSame(MainTabs.instance, StrategyPanel.frame.getContentPane());
		assertEquals(3, MainTabs.tabs.getTabCount());
		assertSame(StrategyPanel.instance, MainTabs.tabs.getComponentAt(0));
		assertSame(MainTabs.settingsPanel, MainTabs.tabs.getComponentAt(2));
		// One toggle per card of the deck.
		assertEquals(52, find(MainTabs.tabs.getComponentAt(1), JToggleButton.class).size());
		assertTrue(find(MainTabs.buttonBar, JButton.class).contains(MainTabs.solveButton));
	}

	@Test
	void boardCardsFillTheBoard() throws Exception {
		List<JToggleButton> cards = find(MainTabs.tabs.getComponentAt(1), JToggleButton.class);
		// rows are suits s, h, d, c; columns run from the ace down
		SwingUtilities.invokeAndWait(() -> {
			// Row s starts at 0 and runs A, K, Q..., so 13 + 1 is the king of hearts and 26 + 7
			// the seven of diamonds.
			cards.get(0).doClick();
			cards.get(13 + 1).doClick();
			cards.get(26 + 7).doClick();
		});
		assertEquals(List.of("As", "Kh", "7d"), MainTabs.selectedCards);
		assertEquals("AsKh7d", MainTabs.getCardString());
		assertEquals(3, MainTabs.getSelectedCards().length);
		SwingUtilities.invokeAndWait(() -> cards.get(13 + 1).doClick());
		assertEquals("As7d", MainTabs.getCardString());
		// a board holds five cards at most
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 1; i <= 4; i++)
				cards.get(39 + i).doClick();
		});
		assertEquals(5, MainTabs.selectedCards.size());
		// As and 7d plus three clubs fill the five places, so the fourth club click is refused.
		assertTrue(!cards.get(39 + 4).isSelected());
	}

	@Test
	void gameTypeBoxSetsTheGameType() {
		// A new box, not one on screen, still writes its choice to the static game type.
		JComboBox box = MainTabs.createModeBox();
		box.setSelectedIndex(2);
		assertEquals(2, StrategyPanel.gameType);
		box.setSelectedIndex(0);
		assertEquals(0, StrategyPanel.gameType);
	}

	@Test
	void settingsFieldsChangeWhatTheyName() throws Exception {
		int threads = SolverEngine.threadCount;
		SwingUtilities.invokeAndWait(() -> MainTabs.threadsField.setText("3"));
		// Typing in the field updates the thread count at once; the old value is put back next.
		assertEquals(3, SolverEngine.threadCount);
		SwingUtilities.invokeAndWait(() -> {
			MainTabs.threadsField.setText(String.valueOf(threads));
			MainTabs.tabs.setSelectedIndex(2);
			MainTabs.tabs.setSelectedIndex(0);
		});
		List<JTextField> fields = find(MainTabs.settingsPanel, JTextField.class);
		JTextField firstStack = fields.get(1);
		int stack = SizeFieldsPanel.defaults[0];
		SwingUtilities.invokeAndWait(() -> firstStack.setText("150"));
		// 150 big blinds are stored in thousandths, 150000.
		assertEquals(150000, SizeFieldsPanel.defaults[0]);
		// The shared default is restored so later tests see the stack they started with.
		SizeFieldsPanel.defaults[0] = stack;
	}

	@Test
	void navigationFollowsTheActionStack() throws Exception {
		Labels root = (Labels) StrategyPanel.instance.treeView.getModel().getRoot();
		Labels child = (Labels) root.getChildAt(0);
		SolverEngine.rootNode = root.state;
		// With an empty stack, the current state is the root itself.
		assertSame(root.state, MainTabs.currentState());
		MainTabs.actionStack.push(child.action);
		// Each pushed action moves one step down the tree from the root node.
		assertSame(child.state, MainTabs.currentState());
		assertEquals(1, MainTabs.getActionArray().length);
		MainTabs.actionStack.pop();
		assertSame(root.state, MainTabs.currentState());
	}

	@Test
	void closingAsksAndCancelKeepsTheProgramOpen() throws Exception {
		SolverEngine.nodeRegrets = new double[0][][];
		try {
			// Closing opens a modal dialog, so it is queued with invokeLater. invokeAndWait would
			// not return while the dialog blocks the event thread.
			SwingUtilities.invokeLater(() -> StrategyPanel.frame.getWindowListeners()[0]
					.windowClosing(new WindowEvent(StrategyPanel.frame, WindowEvent.WINDOW_CLOSING)));
			JDialog dialog = (JDialog) waitForWindow(window -> window instanceof JDialog
					&& !find(window, JOptionPane.class).isEmpty());
			List<JButton> options = find(dialog, JButton.class);
			assertEquals(2, options.size());
			// The second option is Cancel, which must leave the frame open.
			SwingUtilities.invokeAndWait(() -> options.get(1).doClick());
			assertTrue(!dialog.isShowing());
			assertTrue(StrategyPanel.frame.isShowing());
		} finally {
			SolverEngine.nodeRegrets = null;
		}
	}

	@Test
	void equityAndBatchButtonsOpenTheirWindows() throws Exception {
		List<JButton> buttons = find(MainTabs.buttonBar, JButton.class);
		// The equity and batch buttons are the last two in the bar.
		AbstractButton equity = buttons.get(buttons.size() - 2);
		AbstractButton batch = buttons.get(buttons.size() - 1);
		SwingUtilities.invokeAndWait(equity::doClick);
		Window equityWindow = waitForWindow(window -> !find(window, EquityPanel.class).isEmpty());
		equityWindow.dispose();
		// The batch window is a modal option pane, queued for the same reason as the closing
		// dialog.
		SwingUtilities.invokeLater(batch::doClick);
		Window batchDialog = waitForWindow(window -> !find(window, SolverConfigPanel.class).isEmpty());
		JOptionPane pane = find(batchDialog, JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.CANCEL_OPTION));
		assertNotNull(pane);
		// Cancelling the batch dialog must start no work.
		assertTrue(!Coordinator.isBusy());
	}
}
