/*
 * Runs whole solves through the main window's static state and checks what the user would see. The
 * spot helper sets the game type, street, tree, both ranges and the board. The start helper clicks
 * the solve button and waits until workers exist and SolverEngine.startCounter reaches a count.
 * Results are then read through solveNode, the RangeTable, dialogs, saved files and reports. All
 * of this state is static and shared between tests, so the window is shown once before all tests,
 * and stop() ends any running solve and puts the changed settings back after each test.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Solves driven the way the main window drives them: start button, Coordinator, workers, results views. */
class SolveTest {
    /**
     * A fresh temporary folder for each test's saves, trees and reports.
     */
    @TempDir
    File folder;

    @BeforeAll
    static void window() throws Exception {
        StrategyPanel.instance.initLayout();
        // showWindow runs on the event thread, and invokeAndWait ensures the window exists before
        // any test begins.
        EventQueue.invokeAndWait(MainTabs::showWindow);
    }

    @AfterEach
    void stop() throws Exception {
        // The solve button toggles, so it is clicked only while busy; a click on an idle solver
        // would start a solve.
        if (Coordinator.isBusy())
            EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.isBusy());
        // The action stack, game type and cache flag are changed by spot and by the tests, so they
        // are reset before the next test. Every window except the main frame is closed.
        MainTabs.actionStack.clear();
        StrategyPanel.gameType = 0;
        Settings.useCache = true;
        for (Window w : Window.getWindows())
            if (w != StrategyPanel.frame)
                w.dispose();
    }

    /**
     * Polls every 20 ms and fails the test after 30 seconds instead of hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() - start < 30000, "timed out");
            Thread.sleep(20);
        }
    }

    // every node gets fold, check or call, a pot bet and all-in where the rules allow them
    private static void grow(Labels node) {
        // Recursion ends at nodes with phase 4 or more; every other node gets actions 0 to 3 and
        // then each of its children is grown the same way.
        if (node.state.phase >= 4)
            return;
        for (int action : new int[] {0, 1, 2, 3})
            node.applyAction(action);
        for (int i = 0; i < node.getChildCount(); i++)
            grow((Labels) node.getChildAt(i));
    }

    private static void spot(int gameType, int street, String board, String first, String second) throws Exception {
        // Caching stays off for the spot; stop() turns it back on.
        Settings.useCache = false;
        StrategyPanel.gameType = gameType;
        // The tree is rebuilt for the street on the event thread. Its root's children are then
        // cleared and regrown by grow, so every test solves the same full tree.
        EventQueue.invokeAndWait(() -> StrategyPanel.rebuildTree(2, street, null, 0));
        Labels root = (Labels) StrategyPanel.instance.treeView.getModel().getRoot();
        root.clearChildren();
        grow(root);
        String[] codes = {first, second};
        // If the first range is null, both players' ranges are left as they were, as in the Omaha
        // test.
        for (int p = 0; p < 2 && first != null; p++) {
            HandRange range = StrategyPanel.getStats(p);
            // Each comma-separated code, such as "AA,72o,K9s", is added at weight 1 to a cleared
            // range.
            range.clear();
            for (String code : codes[p].split(","))
                range.addCode(code, 1);
        }
        MainTabs.parseCards(board);
    }

    private static void start(long iterations) throws Exception {
        // Waits first for at least one worker and then for the iteration count. The solve keeps
        // running afterwards until a test or stop() ends it.
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.workers.isEmpty());
        waitFor(() -> SolverEngine.startCounter >= iterations);
    }

    // the results tab's table, once a refresh has filled the root's three actions
    private static RangeTable filledResults() throws Exception {
        // The first RangeTable in the main window. startUpdate asks for a refresh, and the wait
        // ends once the table has the root's three action columns and at least one row.
        RangeTable results = find(MainTabs.instance, RangeTable.class);
        EventQueue.invokeAndWait(MainTabs::startUpdate);
        waitFor(() -> results.getColumnCount() == 3 && results.getRowCount() > 0);
        return results;
    }

    /**
     * Depth-first in component order; returns the first match, or null if there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static <T> T findInWindows(Class<T> type) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w != StrategyPanel.frame) {
                T found = find(w, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    // clicks the item and answers the dialog it opens
    private static void answer(Consumer<JOptionPane> answer, JMenuItem item) throws Exception {
        // invokeLater is used so the test thread is not held while the item's dialog is open. The
        // test then finds the pane, answers it on the event thread and waits for it to close.
        EventQueue.invokeLater(item::doClick);
        waitFor(() -> findInWindows(JOptionPane.class) != null);
        JOptionPane pane = findInWindows(JOptionPane.class);
        EventQueue.invokeAndWait(() -> answer.accept(pane));
        waitFor(() -> findInWindows(JOptionPane.class) == null);
    }

    /**
     * Gathers every match, including nested ones, in depth-first order; callers pick buttons and
     * fields by their index in this order.
     */
    private static <T> void collect(Container container, Class<T> type, List<T> out) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                out.add(type.cast(c));
            if (c instanceof Container)
                collect((Container) c, type, out);
        }
    }

    private static double percent(Object text) {
        // Turns a cell or header such as "42.5%" into 42.5.
        return Double.parseDouble(text.toString().replace("%", ""));
    }

    // the action frequencies of the node, and of each hand over the action columns (spot turns the table's filter of rare actions off)
    private static void assertFrequenciesSumTo100(KeyValueTable table) {
        // The column headers hold the node's action frequencies, which must total 100 to within
        // 0.3 to allow for rounding.
        double header = 0;
        for (Object key : table.keys)
            header += percent(key);
        assertEquals(100, header, 0.3);
        // a hand class's results share its bucket, the order
        HashMap<Integer, Integer> perHand = new HashMap<>();
        for (Object[] column : table.contents)
            for (Object cell : column)
                perHand.merge(((Result) cell).order, ((Result) cell).percent, Integer::sum);
        assertFalse(perHand.isEmpty());
        for (int sum : perHand.values())
            assertEquals(10000, sum, table.keys.length);
    }

    @Test
    void riverSolveFromTheStartButtonFillsTheResultsAndStops() throws Exception {
        // Street 3 with a five-card board is a river spot.
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        start(500_000);
        RangeTable results = filledResults();
        assertTrue(results.getValueAt(0, 0) instanceof Result);

        // A second click stops the solve. After that the counter stays the same for 300 ms and no
        // workers remain.
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.isBusy());
        long iterations = SolverEngine.startCounter;
        Thread.sleep(300);
        assertEquals(iterations, SolverEngine.startCounter);
        assertTrue(Coordinator.workers.isEmpty());
    }

    @Test
    void frequenciesOfEveryHandSumTo100AndTheBeatenHandFoldsToABet() throws Exception {
        // player 1, first to act, always holds the best hand
        spot(0, 3, "Ks9d5c3h2s", "QQ,JJ,TT", "KK");
        // The solve is run without a Coordinator: startSolve, then 10 simulations on one worker
        // seeded with 1, so every run is the same.
        SolverEngine.startSolve(MainTabs.buildId);
        TreeSearch worker = TreeSearch.create(new SplittableRandom(1));
        for (int i = 0; i < 10; i++)
            SolverEngine.runSimulation(worker);
        try {
            KeyValueTable root = SolverEngine.solveNode(null, SolverEngine.rootNode, MainTabs.selectedCards);
            assertFrequenciesSumTo100(root);
            // Actions 2 and 3 are bets, and each child is the node of the player facing them. That
            // player holds only beaten hands, so the fold column, found by positionOf with action
            // 0, must be above 95%.
            for (int bet : new int[] {2, 3}) {
                GameState facing = SolverEngine.getChild(SolverEngine.rootNode, bet);
                KeyValueTable answers = SolverEngine.solveNode(null, facing, MainTabs.selectedCards);
                assertFrequenciesSumTo100(answers);
                int fold = RangeTable.positionOf(facing, 0);
                assertTrue(percent(answers.keys[fold]) > 95, Arrays.toString(answers.keys));
            }
        } finally {
            // startSolve marked the solver busy; a Coordinator would have cleared it
            Coordinator.idle = true;
        }
    }

    @Test
    void turnSolveDealsRiversAndComparesEveryRiverCard() throws Exception {
        // Street 2 with a four-card board is a turn spot, so river cards are dealt during the
        // solve.
        spot(0, 2, "Ks9d5c3h", "AA,72o,K9s", "KK,QQ,T8o");
        start(500_000);
        assertFrequenciesSumTo100(SolverEngine.solveNode(null, SolverEngine.rootNode, MainTabs.selectedCards));
        // river cards were dealt: player 1's river regrets moved
        assertTrue(Arrays.stream(SolverEngine.nodeRegrets[(1 << 2) + 3]).flatMapToDouble(Arrays::stream).anyMatch(v -> v != 0));

        // check, check: a river node; compare it over every river card
        MainTabs.actionStack.push(1);
        MainTabs.actionStack.push(1);
        assertEquals(3, MainTabs.currentState().phase);
        ArrayList cards = new ArrayList(MainTabs.selectedCards);
        cards.add("7c");
        MainTabs.selectedCards = cards;
        new CheckRevisionListener(MainTabs.instance).actionPerformed(new ActionEvent(this, 0, null));
        waitFor(() -> findInWindows(JTable.class) != null);
        JTable perCard = findInWindows(JTable.class);
        // The comparison table needs one row for each distinct river card from this board; the
        // columns of row 0 after the first are action frequencies that total 100.
        int rivers = Deck.distinctNextCards(Card.parseAll("Ks9d5c3h")).size();
        waitFor(() -> perCard.getRowCount() == rivers);
        assertTrue(perCard.getValueAt(0, 1) instanceof TextCell);
        double total = 0;
        for (int column = 1; column < perCard.getColumnCount(); column++)
            total += percent(perCard.getValueAt(0, column));
        assertEquals(100, total, 0.3);
    }

    @Test
    void omahaRiverSolve() throws Exception {
        // Omaha keeps the ranges it already has; after 300000 iterations the result must come from
        // resultSolver, not exact mode.
        spot(1, 3, "Ks9d5c3h2s", null, null);
        start(300_000);
        assertTrue(SolverEngine.resultSolver != null && !SolverEngine.exactMode);
        KeyValueTable table = SolverEngine.solveNode(null, SolverEngine.rootNode, MainTabs.selectedCards);
        double header = 0;
        for (Object key : table.keys)
            header += percent(key);
        assertEquals(100, header, 0.3);
        assertTrue(table.contents[0].length > 0);
    }

    @Test
    void pauseResumeAndWorkers() throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        start(100_000);
        // While paused the counter must not move for 300 ms; after resuming it must grow again.
        int workers = Coordinator.workers.size();
        Coordinator.togglePause();
        assertTrue(Coordinator.paused);
        long iterations = SolverEngine.startCounter;
        Thread.sleep(300);
        assertEquals(iterations, SolverEngine.startCounter);
        Coordinator.togglePause();
        waitFor(() -> SolverEngine.startCounter > iterations);

        // One worker is added and startFinisher takes one away, back to the starting count. The
        // counter still grows with the workers that remain.
        Coordinator.addWorker();
        assertEquals(workers + 1, Coordinator.workers.size());
        Coordinator.startFinisher();
        waitFor(() -> Coordinator.workers.size() == workers);
        long more = SolverEngine.startCounter;
        waitFor(() -> SolverEngine.startCounter > more);

        // a worker taken away while paused stops at once
        Coordinator.togglePause();
        Coordinator.startFinisher();
        waitFor(() -> Coordinator.workers.size() == workers - 1);
        // Resuming leaves the solve running for stop() to end.
        Coordinator.togglePause();
    }

    @Test
    void columnHeaderShowsTheRangeAndTuningAndLocksWork() throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        start(300_000);
        RangeTable results = filledResults();
        GameState root = SolverEngine.rootNode;
        EventQueue.invokeAndWait(() -> MainTabs.tabs.setSelectedIndex(1));

        // a click on the header of a column: the range that takes that action
        Point header = results.getTableHeader().getHeaderRect(0).getLocation();
        MouseEvent click = new MouseEvent(results.getTableHeader(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, header.x + 2, header.y + 2, 1, false, MouseEvent.BUTTON1);
        EventQueue.invokeAndWait(() -> results.getTableHeader().dispatchEvent(click));
        waitFor(() -> findInWindows(RangeEditor.class) != null);
        HandRange shown = findInWindows(RangeEditor.class).grid.getRange();
        double weight = 0;
        for (double w : shown.weights)
            weight += Math.max(0, w);
        assertTrue(weight > 0);

        // a right click on a cell: the popup's chart item opens the tuning panel for the column
        Rectangle cell = results.getCellRect(0, 0, true);
        // A right-button press flagged as a popup trigger on the first cell shows the context
        // menu. Its first three items are the column submenu, the chart item and the force item.
        MouseEvent press = new MouseEvent(results, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3);
        EventQueue.invokeAndWait(() -> results.dispatchEvent(press));
        assertTrue(RangeTable.contextMenu.isVisible());
        JMenu column = (JMenu) RangeTable.contextMenu.getComponent(0);
        JMenuItem chart = (JMenuItem) RangeTable.contextMenu.getComponent(1);
        JMenuItem force = (JMenuItem) RangeTable.contextMenu.getComponent(2);
        EventQueue.invokeAndWait(chart::doClick);
        waitFor(() -> TuningPanel.frame != null && TuningPanel.frame.isShowing());

        // force the hand into the column's action; OK with no action chosen forces nothing
        int action = RangeTable.positionOf(root, RangeTable.handAt(root, 0));
        int node = SolverEngine.getNodeId(root);
        Result hand = RangeTable.selectedHand;
        // OK with no radio button chosen must leave the node with no first values.
        answer(pane -> pane.setValue(pane.getOptions()[0]), force);
        assertNull(NativeStore.getFirstValues(node));
        answer(pane -> {
            ArrayList<JRadioButton> buttons = new ArrayList<>();
            collect(pane, JRadioButton.class, buttons);
            // The radio buttons are offset by one from the action columns, so the column's action
            // is button action + 1.
            buttons.get(action + 1).setSelected(true);
            pane.setValue(pane.getOptions()[0]);
        }, force);
        // Waits until the hand's strategy row, filled into a 3-slot array, puts more than 0.99 on
        // the forced action.
        waitFor(() -> SolverEngine.fillStrategyRow(node, hand.order, new double[3])[action] > 0.99);

        // set the column's frequency: the tuner moves the action's value; reset takes it back
        answer(pane -> {
            pane.setInputValue("30");
            pane.setValue(JOptionPane.OK_OPTION);
        }, column.getItem(0));
        waitFor(() -> NativeStore.getSecondValues(node) != null && NativeStore.getSecondValues(node)[action] != 0);
        EventQueue.invokeAndWait(column.getItem(1)::doClick);
        assertEquals(0, NativeStore.getSecondValues(node)[action]);
        long iterations = SolverEngine.startCounter;
        waitFor(() -> SolverEngine.startCounter > iterations);
    }

    @Test
    void memoryEstimateGivesFiguresForTheTree() throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        TitledBorder border = (TitledBorder) MemoryPanel.instance.getBorder();
        // The title is cleared first, so a number with three decimals can only come from this
        // refresh.
        EventQueue.invokeAndWait(() -> border.setTitle(""));
        EventQueue.invokeAndWait(MemoryPanel.instance::refresh);
        waitFor(() -> border.getTitle().matches(".*\\d\\.\\d{3}.*"));
    }

    @Test
    void tooFewBoardCardsLeaveTheSolverIdle() throws Exception {
        // A river spot given only four board cards: the click must not start a solve and must
        // leave the first tab enabled.
        spot(0, 3, "Ks9d5c3h", "AA,72o,K9s", "KK,QQ,T8o");
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        Thread.sleep(300);
        assertFalse(Coordinator.isBusy());
        assertTrue(MainTabs.tabs.isEnabledAt(0));
    }

    private static Object[] frequencies() {
        return SolverEngine.solveNode(null, SolverEngine.rootNode, MainTabs.selectedCards).keys;
    }

    private static void open(File file) throws Exception {
        // Runs startExportThread with 4 on the file and waits for that thread to end.
        SolverEngine.startExportThread(file, 4).join();
    }

    @Test
    void aSavedSolveOpensWithItsStrategyAndGoesOn() throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        start(200_000);
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.isBusy());
        long iterations = SolverEngine.startCounter;
        // Regrets, root frequencies, the player 2 range and the iteration count are kept so they
        // can be compared after the open.
        double[][][] regrets = SolverEngine.nodeRegrets;
        Object[] shown = frequencies();
        double[] ranges = StrategyPanel.getStats(1).weights.clone();
        File file = new File(folder, "spot");
        SolverEngine.startLoadThread(file, -1).join();
        // startLoadThread with -1 writes the save, and the file must exist once its thread ends.
        assertTrue(file.isFile());

        // a solve without rake or payouts: opening it puts back the defaults
        Settings.rakeRate = 0.05;
        SolverEngine.opponentFrequencies = new double[] {1, 0};
        MainTabs.parseCards("2c3c4c5c6c");
        StrategyPanel.getStats(1).fillAll();
        int threads = SolverEngine.threadCount;
        // With threadCount at 0, no iterations run after the open, so the counter can be compared
        // with the saved count; threadCount is restored in finally even if the open fails.
        SolverEngine.threadCount = 0;
        try {
            open(file);
        } finally {
            SolverEngine.threadCount = threads;
        }
        waitFor(Coordinator::isBusy);
        assertEquals(0.0, Settings.rakeRate);
        assertNull(SolverEngine.opponentFrequencies);
        assertEquals(List.of("Ks", "9d", "5c", "3h", "2s"), MainTabs.selectedCards);
        assertArrayEquals(ranges, StrategyPanel.getStats(1).weights);
        assertEquals(iterations, SolverEngine.startCounter);
        for (int i = 0; i < regrets.length; i++)
            if (regrets[i] != null)
                for (int j = 0; j < regrets[i].length; j++)
                    assertArrayEquals(regrets[i][j], SolverEngine.nodeRegrets[i][j]);
        assertArrayEquals(shown, frequencies());

        // solving goes on from the opened strategy
        Coordinator.addWorker();
        waitFor(() -> SolverEngine.startCounter > iterations);
    }

    @Test
    void aCompactSaveShowsTheSameFrequenciesAndAFolderGivesTheReport() throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        start(200_000);
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.isBusy());
        Object[] shown = frequencies();
        File full = new File(folder, "full");
        SolverEngine.startLoadThread(full, -1).join();
        File compact = new File(folder, "compact");
        // startLoadThread with 2 writes the compact save; once opened, its frequencies must match
        // the full solve's to within one percentage point.
        SolverEngine.startLoadThread(compact, 2).join();
        open(compact);
        waitFor(Coordinator::isBusy);
        assertTrue(SolverEngine.externalSolver instanceof CompressedTable);
        Object[] opened = frequencies();
        for (int i = 0; i < shown.length; i++)
            assertEquals(percent(shown[i]), percent(opened[i]), 1.0);

        // the report's first rows are the root's actions, each with its own frequency
        List<Window> before = Arrays.asList(Window.getWindows());
        EventQueue.invokeLater(() -> FrequencyCounter.showFrequencies(folder));
        JTable[] report = new JTable[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (!before.contains(w) && w.isShowing() && find(w, JTable.class) != null)
                    report[0] = find(w, JTable.class);
            return report[0] != null && report[0].getRowCount() > 0;
        });
        for (int i = 0; i < shown.length; i++)
            assertEquals(percent(shown[i]), percent(report[0].getValueAt(i, 1)), 1.0);
        // a folder with no save gives no report
        File empty = new File(folder, "empty");
        empty.mkdir();
        // Called on the test thread; it must return without throwing.
        FrequencyCounter.showFrequencies(empty);

        // a compact table that cannot be written fails the save
        OutputStream noSpace = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        // The stream fails on every byte, and the IOException must reach the caller.
        assertThrows(IOException.class, () -> CompressedTable.write(noSpace, 3));
        // the action counts that an opened save flattens, rows of any length
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, HoldemEquity.flatten(new int[][] {{1, 2}, {3, 4}, {5, 6}}));
    }

    @Test
    void averageOfAnActionIsItsShareOverAllHands() {
        double[][] values = SolverEngine.nodeValues;
        int[] counts = SolverEngine.childCounts;
        try {
            // two hands, two actions each
            SolverEngine.nodeValues = new double[][] {{1, 3, 2, 2}};
            SolverEngine.childCounts = new int[] {2};
            assertEquals(5.0 / 8, SolverEngine.averageStrategyProb(0, 1));
        } finally {
            SolverEngine.nodeValues = values;
            SolverEngine.childCounts = counts;
        }
    }

    @Test
    void aFileThatIsNoSaveGivesAMessage() throws Exception {
        File text = new File(folder, "notes");
        // Opening a plain text file must leave the solver idle. The main window's status label,
        // the first child of its third component, must name the ZipException, and it is read on
        // the event thread.
        Files.writeString(text.toPath(), "not a solve");
        open(text);
        waitFor(() -> !Coordinator.isBusy());
        assertFalse(Coordinator.isBusy());
        List<String> status = new ArrayList<>();
        EventQueue.invokeAndWait(() -> status.add(((JLabel) ((Container) MainTabs.instance
                .getComponent(2)).getComponent(0)).getText()));
        assertTrue(status.get(0).contains("ZipException"), status.get(0));
    }

    // fills the batch dialog (gears button) for a saved tree and waits for the given number of saves
    private File batch(String boards, String stacks, int saves) throws Exception {
        spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
        File tree = new File(folder, "spot.tree");
        // The spot's tree is written to a file so the batch dialog can read it back as its input.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tree))) {
            StrategyPanel.instance.treeView.writeTo(out, true);
        }
        File output = new File(folder, "out");
        output.mkdir();

        List<JButton> tools = new ArrayList<>();
        collect(MainTabs.buttonBar, JButton.class, tools);
        // The last button in the button bar opens the batch dialog; it is clicked later on the
        // event thread so the test can answer the dialog.
        EventQueue.invokeLater(tools.get(tools.size() - 1)::doClick);
        waitFor(() -> findInWindows(JOptionPane.class) != null);
        JOptionPane pane = findInWindows(JOptionPane.class);
        // the input tree is chosen with the dialog's first button, as a user does
        List<JButton> buttons = new ArrayList<>();
        collect(pane, JButton.class, buttons);
        // The dialog's first button opens a file chooser, and approving the tree file there sets
        // the input the way a user would.
        EventQueue.invokeLater(buttons.get(0)::doClick);
        waitFor(() -> findInWindows(JFileChooser.class) != null);
        JFileChooser chooser = findInWindows(JFileChooser.class);
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(tree);
            chooser.approveSelection();
        });
        List<LabeledField> fields = new ArrayList<>();
        collect(pane, LabeledField.class, fields);
        // input tree, boards, stacks, iterations, reset at, name prefix, output folder
        String[] values = {tree.getPath(), boards, stacks, "2", "1000", "", output.getPath()};
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < values.length; i++)
                fields.get(i).textField.setText(values[i]);
            pane.setValue(JOptionPane.OK_OPTION);
        });

        // The batch is finished when no task is current, the solver is idle and the output folder
        // holds the expected number of saves.
        waitFor(() -> Coordinator.currentTask == null && !Coordinator.isBusy() && output.list().length == saves);
        return output;
    }

    private static int[] openedStacks(File saved) throws Exception {
        SolverEngine.startExportThread(saved, 4).join();
        waitFor(Coordinator::isBusy);
        // Opening a save rebuilds the tree, and its root's limits are the stacks for each seat.
        return ((Labels) StrategyPanel.instance.treeView.getModel().getRoot()).state.limits;
    }

    @Test
    void aBatchSolvesEachBoardAtEachStackAndSavesItOnce() throws Exception {
        // Two boards times two stacks give four saves, each named by its board followed by its
        // stack text. A single stack value gives both seats the same stack.
        File output = batch("Qh8h4d3c2c, Ks9d5c3h2s", "150000,250000", 4);
        assertEquals(List.of("Ks9d5c3h2s150000", "Ks9d5c3h2s250000", "Qh8h4d3c2c150000", "Qh8h4d3c2c250000"),
                Arrays.stream(output.list()).sorted().toList());
        assertArrayEquals(new int[] {250000, 250000}, openedStacks(new File(output, "Qh8h4d3c2c250000")));
        // After opening, the board comes from the opened save and the solve runs; stopping it must
        // not write a fifth file.
        assertEquals(List.of("Qh", "8h", "4d", "3c", "2c"), MainTabs.selectedCards);
        assertTrue(SolverEngine.startCounter > 0);
        EventQueue.invokeAndWait(() -> MainTabs.solveButton.doClick());
        waitFor(() -> !Coordinator.isBusy());
        assertEquals(4, output.list().length);
    }

    @Test
    void aBatchTakesStacksPerSeatInBrackets() throws Exception {
        // Each bracketed list gives one stack per seat, and the bracket text appears as written in
        // the save's name.
        File output = batch("Qh8h4d3c2c", "[100000, 200000],[200000, 100000]", 2);
        assertArrayEquals(new int[] {200000, 100000}, openedStacks(new File(output, "Qh8h4d3c2c[200000, 100000]")));
    }
}
