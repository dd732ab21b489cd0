/*
 * Builds the main window's content and keeps its parts in static fields that the rest of the UI
 * reads and updates. The tree tab shows StrategyPanel.instance, so that panel has to exist before
 * showWindow runs. The static setters for status, progress, the results title and the board can be
 * called from solver or loader threads; they move the work onto the event thread with invokeLater
 * and do nothing while the target component is still null. The results tab walks the solved tree:
 * actionStack holds child actions from SolverEngine.rootNode, currentState replays them, and
 * refreshViews rebuilds the navigation buttons and starts a TableRefreshTask to refill the table.
 * Saved solves are zip files whose entry names come from StringTable.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.DefaultTableModel;

/**
 * The main window's content: the tool bar, the tabs (tree builder, results of
 * the solve, settings) and the status row.  The window itself is
 * {@link StrategyPanel#frame}.
 */
public final class MainTabs extends JPanel {
	private static final long serialVersionUID = 3056913512260531723L;

	/** Version of the save format, written into every saved solve. */
	static final long buildId = 10111L;

	/**
	 * Set by showWindow and by nothing else.
	 */
	static MainTabs instance;
	static JTabbedPane tabs;
	static JPanel settingsPanel;
	static JComponent buttonBar;
	/** Start and stop solving. */
	static JButton solveButton;
	/** Pause and resume. */
	static JButton pauseButton;
	/** Saves the solve. */
	static JButton saveButton;
	/** Opens a saved solve. */
	static JButton openButton;
	/** Number of worker threads. */
	static JTextField threadsField;
	/**
	 * Replaced each time a solve or batch run starts.
	 */
	static Coordinator solver;
	static boolean headless;
	static boolean loaded;

	static final RenderingHints textHints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	static final Color grayColor = Color.darkGray;
	static final Color greenColor = new Color(0, 140, 0);
	static Icon gifIcon = loadIcon(FrequencyCounter.unshift1(new char[]{}));

	/** The board in deal order, as two-character card codes. */
	static ArrayList selectedCards = new ArrayList();
	/** Child actions from the solved root to the node shown in the results tab. */
	static final Stack<Integer> actionStack = new Stack<>();

	/**
	 * These fields are null until the constructor and the tab builders run, which is why the
	 * invokeLater bodies below check them before use.
	 */
	private static JLabel status;
	private static JProgressBar progress;
	private static RangeTable resultsTable;
	private static TitledBorder resultsBorder;
	private static GaugePanel gauge;
	private static JPanel navigation;
	private static JPanel unitFields;
	private static JTextField boardField;
	/**
	 * Indexed rankIndex + 13 * suit, and setSelectedCards indexes it by Card.ordinal(), so the two
	 * numberings have to agree or the wrong buttons light up.
	 */
	private static final JToggleButton[] cardButtons = new JToggleButton[52];

	/**
	 * The tool bar is built first so the static buttons exist before any tab is added; status and
	 * progress are assigned last, so earlier setStatus or setProgress calls are dropped.
	 */
	private MainTabs() {
		super(new BorderLayout());
		buttonBar = buildToolBar();
		add(buttonBar, BorderLayout.NORTH);
		tabs = new JTabbedPane();
		tabs.addTab(FrequencyCounter.unshift1(new char[]{}), ImageAssets.treeIcon, StrategyPanel.instance);
		tabs.addTab(FrequencyCounter.unshift1(new char[]{}), buildResultsTab());
		tabs.addTab(FrequencyCounter.unshift1(new char[]{}), buildSettingsTab());
		tabs.addChangeListener(new TabChangeListener(this));
		add(tabs, BorderLayout.CENTER);
		JPanel statusRow = new ScalablePanel(this, new BorderLayout());
		status = new JLabel(FrequencyCounter.unshift1(new char[]{}));
		progress = new JProgressBar();
		progress.setStringPainted(true);
		statusRow.add(status, BorderLayout.CENTER);
		statusRow.add(progress, BorderLayout.EAST);
		add(statusRow, BorderLayout.SOUTH);
	}

	/**
	 * The content is built before the frame, and StrategyPanel.frame is set before the window
	 * shows, so dialogs opened from the panels have a parent.
	 */
	static void showWindow() {
		instance = new MainTabs();
		JFrame window = new JFrame(FrequencyCounter.unshift1(new char[]{}));
		window.setIconImages(ImageAssets.images);
		// Closing is left to ExitConfirmListener, which decides whether the window really closes.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new ExitConfirmListener(window.getTitle()));
		window.setContentPane(instance);
		StrategyPanel.frame = window;
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	private JToolBar buildToolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		solveButton = new JButton(FrequencyCounter.unshift1(new char[]{}));
		// While a solve runs, the button aborts it on a new thread so the event thread does not
		// block. Otherwise a solve starts only if a current node exists and enough board cards are
		// chosen: at least 4 when that node's phase is 2, and at least 5 for any other phase. With
		// three cards chosen, nothing starts.
		solveButton.addActionListener(e -> {
			if (Coordinator.isBusy())
				new Thread(Coordinator::abortTask).start();
			else if (StrategyPanel.getCurrentNode() != null
					&& selectedCards.size() >= (StrategyPanel.getCurrentNode().phase == 2 ? 4 : 5)) {
				solver = new Coordinator(SolverEngine.threadCount);
				new Thread(solver).start();
			}
		});
		pauseButton = new JButton(ImageAssets.pauseIcon);
		pauseButton.addActionListener(e -> new Thread(Coordinator::togglePause).start());
		openButton = new JButton(ImageAssets.folderIcon);
		openButton.addActionListener(new LoadActionListener(this));
		saveButton = new JButton(ImageAssets.saveIcon);
		saveButton.addActionListener(new SaveActionListener(this));
		JButton equityButton = new JButton(ImageAssets.calculatorIcon);
		equityButton.addActionListener(e -> {
			List<HandRange> ranges = new ArrayList<>();
			int[] colours = new int[StrategyPanel.playerCount];
			for (int i = 0; i < colours.length; i++) {
				ranges.add(StrategyPanel.getStats(i));
				colours[i] = i;
			}
			new EquityPanel(ranges, colours, getSelectedCards()).show();
		});
		JButton batchButton = new JButton(ImageAssets.gearsIcon);
		// Ignored while busy. On OK, currentTask is stored before the new Coordinator's thread
		// starts, so the run sees the new configuration; on cancel nothing changes.
		batchButton.addActionListener(e -> {
			if (Coordinator.isBusy())
				return;
			SolverConfigPanel panel = new SolverConfigPanel(Coordinator.currentTask);
			if (JOptionPane.showConfirmDialog(StrategyPanel.frame, panel,
					FrequencyCounter.unshift1(new char[]{}), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
				return;
			SolverConfig task = panel.createConfig();
			solver = new Coordinator(SolverEngine.threadCount);
			Coordinator.currentTask = task;
			new Thread(solver).start();
		});
		JButton moreButton = new JButton(FrequencyCounter.unshift1(new char[]{}));
		moreButton.addActionListener(e -> Coordinator.addWorker());
		JButton fewerButton = new JButton(FrequencyCounter.unshift1(new char[]{}));
		fewerButton.addActionListener(e -> Coordinator.startFinisher());
		bar.add(solveButton);
		bar.add(pauseButton);
		bar.add(openButton);
		bar.add(saveButton);
		bar.addSeparator();
		bar.add(moreButton);
		bar.add(fewerButton);
		bar.addSeparator();
		bar.add(equityButton);
		bar.add(batchButton);
		return bar;
	}

	private JPanel buildResultsTab() {
		// Each row is one suit in the order s, h, d, c, and each column runs from ace (14) down to
		// 2. The ace is drawn as rank 1, but its button index is computed from rankChar(14).
		JPanel board = new JPanel(new GridLayout(4, 13));
		boardField = new JTextField();
		boardField.setEditable(false);
		char[] suits = {'s', 'h', 'd', 'c'};
		for (int suit = 0; suit < 4; suit++)
			for (int rank = 14; rank >= 2; rank--) {
				BufferedImage face = new BufferedImage(18, 28, BufferedImage.TYPE_INT_ARGB);
				Graphics graphics = face.getGraphics();
				GaugePanel.drawCard(graphics, 1, 1, new Card(rank == 14 ? 1 : rank, suit), 16);
				graphics.dispose();
				JToggleButton button = new JToggleButton(new ImageIcon(face));
				button.addActionListener(new ToggleSelectionListener(this, button, Card.rankChar(rank), suits, suit, boardField));
				cardButtons[Card.rankIndex(Card.rankChar(rank)) + 13 * suit] = button;
				board.add(button);
			}
		JPanel top = new JPanel(new BorderLayout());
		top.add(board, BorderLayout.CENTER);
		top.add(boardField, BorderLayout.SOUTH);

		JComboBox grouping = new JComboBox();
		String defaultItem = FrequencyCounter.unshift1(new char[]{});
		grouping.addItem(defaultItem);
		grouping.addPopupMenuListener(new ComboPopupListener(this, defaultItem, grouping));
		// A FileListItem selects a HandGrouping of that file, and the default item clears the
		// grouping. The result goes to both RangeTable and Settings before the table is refilled.
		grouping.addActionListener(e -> {
			Object item = grouping.getSelectedItem();
			RangeTable.selectedRange = item instanceof FileListItem ? new HandGrouping(((FileListItem) item).file) : null;
			Settings.grouping = RangeTable.selectedRange;
			startUpdate();
		});
		JCheckBox unweighted = new JCheckBox(FrequencyCounter.unshift1(new char[]{}));
		unweighted.addChangeListener(new CheckBoxStateListener(this, unweighted));
		JButton compare = new JButton(FrequencyCounter.unshift1(new char[]{}));
		compare.addActionListener(new CheckRevisionListener(this));
		JPanel controls = new JPanel();
		controls.add(grouping);
		controls.add(unweighted);
		controls.add(compare);

		gauge = new GaugePanel();
		navigation = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel side = new JPanel();
		side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
		side.add(gauge);
		side.add(navigation);
		side.add(controls);

		// Starts empty; TableRefreshTask fills it later.
		resultsTable = new RangeTable(new Object[0][0], new Object[0]);
		JScrollPane scroller = new JScrollPane(resultsTable);
		resultsBorder = BorderFactory.createTitledBorder(FrequencyCounter.unshift1(new char[]{}));
		scroller.setBorder(resultsBorder);

		JPanel tab = new MinimumSizePanel(this, new BorderLayout());
		tab.add(top, BorderLayout.NORTH);
		tab.add(side, BorderLayout.WEST);
		tab.add(scroller, BorderLayout.CENTER);
		return tab;
	}

	private JPanel buildSettingsTab() {
		settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		JPanel threads = new JPanel(new FlowLayout(FlowLayout.LEFT));
		threads.add(new JLabel(FrequencyCounter.unshift1(new char[]{})));
		// Starts from SolverEngine.threadCount; edits go through FieldValueListener.
		threadsField = new JTextField(String.valueOf(SolverEngine.threadCount), 4);
		threadsField.getDocument().addDocumentListener(new FieldValueListener(this));
		threads.add(threadsField);
		JButton cacheDir = new JButton(ImageAssets.folderIcon);
		cacheDir.addActionListener(new OpenFileAction(this));
		threads.add(cacheDir);
		settingsPanel.add(threads);
		unitFields = new JPanel(new BorderLayout());
		settingsPanel.add(unitFields);
		rebuildUnitFields();
		settingsPanel.add(MemoryPanel.instance);
		return settingsPanel;
	}

	/** Rebuilds the stack field of each player, whose number may have changed on the tree tab. */
	static void rebuildUnitFields() {
		// The old panel is removed first so only one SizeFieldsPanel is shown; revalidate lays out
		// the new one.
		unitFields.removeAll();
		unitFields.add(new SizeFieldsPanel(true));
		unitFields.revalidate();
	}

	static void setSettingsEnabled(boolean enabled) {
		// Does nothing before buildSettingsTab has run.
		if (settingsPanel != null)
			setEnabled(settingsPanel, enabled);
	}

	/**
	 * Recurses so fields nested in SizeFieldsPanel and MemoryPanel are disabled too, not only the
	 * outer panel.
	 */
	private static void setEnabled(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				setEnabled(child, enabled);
	}

	/** Called from worker threads too; does nothing before the window exists. */
	static void setStatus(String text) {
		SwingUtilities.invokeLater(() -> {
			if (status != null)
				status.setText(text);
		});
	}

	/** Called while files load at start-up too; does nothing before the window exists. */
	static void setProgress(String label, int value, int max) {
		SwingUtilities.invokeLater(() -> {
			if (progress != null) {
				progress.setMaximum(max);
				progress.setValue(value);
				progress.setString(label);
			}
		});
	}

	/** Shows the iterations, the seconds since the start and each player's average value. */
	static void updateStatusText() {
		// Iterations are startCounter / operationCount, or 0 when there are no operations, and the
		// seconds use integer division. Each player's value is divided by its key count, rounded,
		// then divided by 1000.0: a value of 2500000 over 1000 keys gives 2500, shown as 2.5.
		// Players with a key count of 0 are skipped.
		StringBuilder text = new StringBuilder(FrequencyCounter.unshift1(new char[]{}));
		text.append(SolverEngine.operationCount == 0 ? 0 : SolverEngine.startCounter / SolverEngine.operationCount);
		text.append("   ").append((System.currentTimeMillis() - SolverEngine.startMillis) / 1000);
		double[] values = SolverEngine.playerValues;
		long[] keys = SolverEngine.playerKeys;
		if (values != null && keys != null)
			for (int i = 0; i < values.length && i < keys.length; i++)
				if (keys[i] > 0)
					text.append("   ").append(Math.round(values[i] / keys[i]) / 1000.0);
		setStatus(text.toString());
	}

	static void setStatsTitle(double fraction) {
		SwingUtilities.invokeLater(() -> {
			if (resultsBorder != null) {
				resultsBorder.setTitle(SolverEngine.formatPercent(fraction));
				// The table's parent is the viewport, and the viewport's parent is the scroll pane
				// that carries the titled border, so that is what gets repainted.
				resultsTable.getParent().getParent().repaint();
			}
		});
	}

	/** The path of the results tab; solver threads read it while the user walks the tree. */
	static int[] getActionArray() {
		// Stack is a Vector, so toArray copies it under the stack's lock; solver threads get a
		// consistent snapshot even while the navigation buttons push and pop.
		Integer[] path = actionStack.toArray(new Integer[0]);
		int[] actions = new int[path.length];
		for (int i = 0; i < actions.length; i++)
			actions[i] = path[i];
		return actions;
	}

	/** The node of the solved tree that the results tab shows, or null before a solve. */
	static GameState currentState() {
		// Replays the path from the solved root. If the root is null, or any step returns null,
		// the result is null.
		GameState state = SolverEngine.rootNode;
		for (int action : getActionArray()) {
			if (state == null)
				break;
			state = SolverEngine.getChild(state, action);
		}
		return state;
	}

	static String getCardString() {
		StringBuilder cards = new StringBuilder();
		// Joins the two-character codes with nothing between them, so three cards give a
		// six-character string. The loop runs over a copy of the list.
		for (Object card : new ArrayList(selectedCards))
			cards.append(card);
		return cards.toString();
	}

	static String joinSelectedCards() {
		return getCardString();
	}

	static Card[] getSelectedCards() {
		return Card.parseAll(getCardString());
	}

	static void parseCards(String board) {
		// Cards go through parse and toString, so the stored codes take the form Card prints.
		ArrayList cards = new ArrayList();
		for (Card card : Card.parseAll(board))
			cards.add(card.toString());
		setSelectedCards(cards);
	}

	static void setSelectedCards(ArrayList cards) {
		// The list is stored at once so other threads see the new board; the buttons and text
		// field are updated later on the event thread. All buttons are cleared first, then each
		// card's button is selected.
		selectedCards = cards;
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < cardButtons.length; i++)
				if (cardButtons[i] != null)
					cardButtons[i].setSelected(false);
			for (Card card : getSelectedCards())
				if (cardButtons[card.ordinal()] != null)
					cardButtons[card.ordinal()].setSelected(true);
			if (boardField != null)
				boardField.setText(joinSelectedCards());
		});
		refreshViews();
	}

	/** Repaints the results tab, rebuilds the buttons that walk the solved tree and refills the table. */
	static void refreshViews() {
		// Does nothing before the results tab exists. The back button pops one action, and each
		// forward button pushes its child action; each then calls refreshViews again. Terminal
		// states (phase 4 or more) get no forward buttons.
		SwingUtilities.invokeLater(() -> {
			if (navigation == null)
				return;
			navigation.removeAll();
			GameState state = currentState();
			if (!actionStack.isEmpty()) {
				JButton back = new BasicArrowButton(SwingConstants.WEST);
				back.addActionListener(e -> {
					actionStack.pop();
					refreshViews();
				});
				navigation.add(back);
			}
			if (state != null && state.phase < 4)
				for (int action : SolverEngine.getChildIndices(state)) {
					JButton next = new JButton(Bid.describe(state, action));
					next.addActionListener(e -> {
						actionStack.push(action);
						refreshViews();
					});
					navigation.add(next);
				}
			navigation.revalidate();
			navigation.repaint();
			gauge.repaint();
		});
		// Called outside invokeLater, so the table refresh can start before the buttons are
		// rebuilt.
		startUpdate();
	}

	static void startUpdate() {
		// Starts a new thread on every call; it does not check whether an earlier refresh is still
		// running.
		if (resultsTable != null)
			new Thread(new TableRefreshTask(resultsTable)).start();
	}

	static void showInFrame(String title, Component content) {
		// The content is wrapped in a scroll pane, and the window is placed relative to the main
		// frame.
		JFrame window = new JFrame(title);
		window.setIconImages(ImageAssets.images);
		window.setContentPane(new JScrollPane(content));
		window.pack();
		window.setLocationRelativeTo(StrategyPanel.frame);
		window.setVisible(true);
	}

	static JOptionPane getOptionPane(Object source) {
		// Finds the option pane that contains the event's source component, or null if there is
		// none.
		return (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, (Component) source);
	}

	static JPanel wrapInPanel(Component component) {
		JPanel panel = new JPanel();
		panel.add(component);
		return panel;
	}

	/** The game type chooser of the new-tree dialog; its items are told apart by position. */
	static JComboBox createModeBox() {
		JComboBox box = new JComboBox();
		for (int i = 0; i < 4; i++)
			box.addItem(new StringBuilder(FrequencyCounter.unshift1(new char[]{})));
		// Starts at the current StrategyPanel.gameType, and each selection writes its index
		// straight back there.
		box.setSelectedIndex(StrategyPanel.gameType);
		box.addActionListener(e -> StrategyPanel.gameType = box.getSelectedIndex());
		return box;
	}

	/** Each player's stack behind and the pot of a tree node, for the info text of the tree tab. */
	static String describeTree(GameState state) {
		StringBuilder text = new StringBuilder(FrequencyCounter.unshift1(new char[]{}));
		if (state == null)
			return text.toString();
		// Stacks and pot are shown in thousandths: a limit of 100000 with 25000 chips gives 75.0.
		for (int i = 0; i < state.playerCount; i++)
			text.append(SizeFieldsPanel.labelFor(state.playerCount, i)).append(' ')
					.append((state.limits[i] - state.chips[i]) / 1000.0).append('\n');
		return text.append(state.potSize() / 1000.0).toString();
	}

	static void drawCard(Graphics graphics, int x, int y, Card card, double scale) {
		// The scale multiplies a base size of 14 and is rounded: a scale of 1.5 draws at size 21.
		GaugePanel.drawCard(graphics, x, y, card, (int) Math.round(14 * scale));
	}

	/** Folders are entered in the open dialog; files are previewed as saved solves. */
	static boolean containsStrategyFiles(File file) {
		return file.isDirectory();
	}

	/** The board of a saved solve, or null if it has none or can't be read. */
	static Card[] loadCards(File file) {
		// Entry names are decoded as UTF-16. A missing entry makes getEntry return null and the
		// stream call fail, so any unreadable file gives null. The cards entry is a list of codes
		// that is joined and then parsed.
		try (ZipFile zip = new ZipFile(file, StandardCharsets.UTF_16)) {
			ArrayList cards = (ArrayList) HoldemEquity.readObject(
					zip.getInputStream(zip.getEntry(StringTable.cardsEntryName(new char[0]))));
			return Card.parseAll(String.join(FrequencyCounter.unshift1(new char[0]), cards));
		} catch (Exception e) {
			return null;
		}
	}

	/** Figures of a saved solve for the open dialog's preview: its iterations and game type. */
	static DefaultTableModel buildStatsTable(File file, GameState previous) {
		// Two columns: a label and a value. Iterations per operation are computed as in the status
		// text. Any failure clears the rows, so the preview is empty rather than partial.
		DefaultTableModel model = new DefaultTableModel(0, 2);
		try (ZipFile zip = new ZipFile(file, StandardCharsets.UTF_16)) {
			long iterations = (long) HoldemEquity.readObject(
					zip.getInputStream(zip.getEntry(StringTable.startCounterEntryName(new char[0]))));
			long operations = (long) HoldemEquity.readObject(
					zip.getInputStream(zip.getEntry(StringTable.operationCountEntryName(new char[0]))));
			model.addRow(new Object[]{FrequencyCounter.unshift1(new char[0]), operations == 0 ? 0 : iterations / operations});
			model.addRow(new Object[]{FrequencyCounter.unshift1(new char[0]),
					HoldemEquity.readObject(zip.getInputStream(zip.getEntry(StringTable.gameTypeEntryName(new char[0]))))});
		} catch (Exception e) {
			model.setRowCount(0);
		}
		return model;
	}

	static Icon loadIcon(String name) {
		// An empty name or a resource that cannot be found gives a null icon.
		URL url = name.isEmpty() ? null : MainTabs.class.getResource(name);
		return url == null ? null : new ImageIcon(url);
	}
}
