/*
 * Shows a memory estimate for the current strategy node in the panel's border title, along with
 * three value labels and the solver mode choices. refresh rebuilds the controls, but only once the
 * round index passes 1. Measurement runs on a worker thread. That thread starts one further thread
 * per player to score hands, then turns the summed scores into a byte count. Swing updates are
 * posted back to the event queue. The labels, the border and the static totals array are kept
 * between measurements and rebuilt in place.
 */
package app.ui;

import collections.longmap.LongToIntMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel that displays memory usage summary and controls
 */
public final class MemoryPanel extends JPanel {

	/**
	 * The three label panels are reused on each measurement; their build methods clear and refill
	 * them instead of creating new panels.
	 */
	private JPanel firstPanel = new JPanel();
	private JPanel secondPanel = new JPanel();
	private JPanel thirdPanel = new JPanel();

	private TitledBorder border = BorderFactory.createTitledBorder(FrequencyCounter.unshift1(new char[]{}));
	static MemoryPanel instance = new MemoryPanel();
	/**
	 * Reset to zeros at the start of each estimate and updated under a lock on the array itself,
	 * since one thread per player adds to it.
	 */
	private static volatile long[] totals = new long[4];
	private static String summary;


	public MemoryPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(border);
	}

	public final void refresh() {

		// When the round index is 1 or less, the panel is left empty after this call.
		removeAll();
		if (StrategyPanel.getRoundIndex() > 1) {
			buildControls();
		}
		MainTabs.setSettingsEnabled(isEnabled());
	}

	/**
	 * Counts below 200000 bytes give a fixed string; larger counts are shown in units of 1024^3
	 * with three decimals, e.g. 2147483648 gives 2.000 plus a suffix.
	 */
	public static String formatBytes(long byteCount) {
		return byteCount < 200000 ? FrequencyCounter.unshift2(new char[]{})
				: SolverEngine.formatWithDecimals(byteCount / 1024. / 1024 / 1024, 3) + FrequencyCounter.unshift4(new char[]{});
	}

	public final void measure() {
		runMeasurement(false);
	}

	/**
	 * With blocking set, the caller waits for the estimate thread to finish; the Swing updates
	 * themselves are still queued to the event thread and may run later.
	 */
	private void runMeasurement(boolean blocking) {
		Thread t = new Thread(() -> {

			final long estimatedMemory = currentUsage();
			final long maxMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
			// The title turns red when the estimate is above the heap maximum reported by the
			// memory bean, and black otherwise.
			if (estimatedMemory > maxMemory) {
				border.setTitleColor(Color.red);
			} else border.setTitleColor(Color.black);
			// An estimate of -1, returned when too few cards were parsed, gives a fixed message
			// instead of sizes.
			summary = estimatedMemory < 0 ? FrequencyCounter.unshift9(new char[]{})
					: formatBytes(estimatedMemory) + FrequencyCounter.unshift10(new char[]{}) + formatBytes(maxMemory);
			EventQueue.invokeLater(() -> {
				border.setTitle(FrequencyCounter.unshift8(new char[]{}) + summary + ")");
				buildFirstPanel().repaint();
				buildSecondPanel().repaint();
				buildThirdPanel().repaint();
				revalidate();
				repaint();
			});
		});
		t.start();
		if (blocking) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static long estimateMemory(boolean simple) {

		GameState node = StrategyPanel.getCurrentNode();
		// Phase 2 uses 4 board cards, phase 3 uses 5, and any other phase uses 3.
		int numCards = node.phase == 2 ? 4 : node.phase == 3 ? 5 : 3;
		Card[] cardArray;
		if ((cardArray = Card.parseAll(MainTabs.getCardString())).length < numCards) return -1;

		Card[] remCards = new Card[numCards];
		for (int i = 0; i < numCards; i++)
			remCards[i] = cardArray[i];
		final GameState active;
		// Each player thread writes only its own row, so the matrix needs no lock; column 0 is
		// never filled.
		final long[][] valueMatrix = new long[(active = StrategyPanel.getCurrentNode()).playerCount][4];
		List<Thread> threads = new ArrayList<>();
		if (totals == null) totals = new long[4];
		Arrays.fill(totals, 0);
		for (int p = 0; p < active.playerCount; p++) {

			final int numPlayer = p;
			Thread task = new Thread(() -> {
				int[] scores;
				if (simple)
					scores = SolverEngine.evaluateNode(Settings.grouping, (OmahaRange) StrategyPanel.getStats(numPlayer), active.phase, remCards, Settings.solverMode);
				else
					scores = SolverEngine.enumerateHands(StrategyPanel.getStats(numPlayer).cardGroups(), active.phase, remCards, new LongToIntMap());

				valueMatrix[numPlayer][1] = scores[0];
				valueMatrix[numPlayer][2] = scores[1];
				valueMatrix[numPlayer][3] = scores[2];

				synchronized (totals) {
					// Each score is divided by the player count before it is added, in integer
					// arithmetic, e.g. 7 / 2 adds 3.
					totals[1] += scores[0] / active.playerCount;
					totals[2] += scores[1] / active.playerCount;
					totals[3] += scores[2] / active.playerCount;
				}
			});
			task.start();
			threads.add(task);
		}
		// All player threads must finish before the matrix is read below.
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		long cost = 0;

		for (int i = 0; i < active.playerCount; i++) {
			for (int m = 1; m < 4; m++) {
				int round = SolverEngine.minStreet + StrategyPanel.getRoundIndex();

				// Each of the three score columns is multiplied by a node value; the last argument
				// is 2 when the round number is greater than the column index and 0 otherwise.
				cost += valueMatrix[i][m] * StrategyPanel.lookupNodeValue(m, i, round > m ? 2 : 0);
			}
		}
		// Shifting left by 3 multiplies by 8, so a cost of 1000 gives 8000 bytes.
		long bytes = cost << 3;
		if (simple)
			bytes += 23762752L + 150L * 1024 * 1024 * active.playerCount;
		bytes += 1150L * 1024 * 1024 * active.playerCount;

		int totalBuckets = StrategyPanel.getCurrentNode().playerCount;

		long solverBias;
		if (!SolverEngine.isSimpleMode()) {
			long weightedTotal = StrategyPanel.getTotalValue() * totalBuckets;
			int players = StrategyPanel.getCurrentNode().playerCount;
			long tableEntry = !SolverEngine.isSimpleMode()
					? Combiner.table[SolverEngine.opponentFrequencies == null ? 1 : 0][players] : 0L;
			// The multiplication runs before the shift, so the product of the total and the table
			// entry is multiplied by 8; the table row is 1 when no opponent frequencies are set
			// and 0 otherwise.
			solverBias = weightedTotal * tableEntry << 3;
		} else {
			solverBias = 0L;
		}

		return bytes + solverBias;
	}

	/**
	 * Returns 0 until the round index passes 1; the simple estimate is used whenever the current
	 * node is not special.
	 */
	private synchronized long currentUsage() {
		return StrategyPanel.getRoundIndex() > 1 ? estimateMemory(!StrategyPanel.isSpecialCurrent()) : 0;
	}

	private JPanel buildSecondPanel() {
		secondPanel.removeAll();
		// Clears and refills the reused panel, then returns it so the caller can add or repaint
		// it.
		long bytes = StrategyPanel.getSecondChildValue(0);
		secondPanel.add(new JLabel(FrequencyCounter.unshift11(new char[]{}) + bytes));
		return secondPanel;
	}

	private JPanel buildFirstPanel() {
		firstPanel.removeAll();
		long bytes = StrategyPanel.getFirstChildValue(0);
		firstPanel.add(new JLabel(FrequencyCounter.unshift12(new char[]{}) + bytes));
		return firstPanel;
	}

	private JPanel buildThirdPanel() {
		thirdPanel.removeAll();
		long bytes = StrategyPanel.getThirdChildValue(0);
		thirdPanel.add(new JLabel(FrequencyCounter.unshift14(new char[]{}) + bytes));
		return thirdPanel;
	}
	private void buildControls() {


		final JRadioButton option0 = new JRadioButton(FrequencyCounter.unshift16(new char[]{}));
		// Each radio button writes the solver mode at once; the button group keeps exactly one of
		// the two selected.
		option0.addActionListener(e -> Settings.solverMode = 0);

		final JRadioButton option1 = new JRadioButton(FrequencyCounter.unshift17(new char[]{}));
		option1.addActionListener(e -> Settings.solverMode = 1);


		if (!StrategyPanel.isSpecialCurrent()) {
			JPanel measurePanel;
			JButton measure = new JButton(FrequencyCounter.unshift18(new char[]{}));
			// The blocking measurement runs on its own thread so the click handler returns at
			// once; the icon is cleared only after the estimate thread has finished.
			measure.addActionListener(e -> {
				measure.setIcon(MainTabs.gifIcon);
				(new Thread(() -> {
					runMeasurement(true);
					measure.setIcon(null);
				})).start();
			});
			(measurePanel = new JPanel()).add(measure);
			add(measurePanel);
		}
		if (totals == null) {
			totals = new long[4];
			border.setTitle(FrequencyCounter.unshift19(new char[]{}));
		}
		JPanel rowLabelPanel, bufferLabelPanel, lossesPanel, iterationPanel;

		(rowLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT))).setMaximumSize(new Dimension(1231231, 120));
		rowLabelPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift20(new char[]{})));
		rowLabelPanel.add(buildFirstPanel());

		(bufferLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT))).setMaximumSize(new Dimension(1231231, 120));
		bufferLabelPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift21(new char[]{})));
		bufferLabelPanel.add(buildSecondPanel());

		(lossesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT))).setMaximumSize(new Dimension(1231231, 120));
		lossesPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift22(new char[]{})));
		lossesPanel.add(buildThirdPanel());

		iterationPanel = new JPanel();
		option0.setToolTipText(FrequencyCounter.unshift24(new char[]{}));
		option1.setToolTipText(FrequencyCounter.unshift25(new char[]{}));
		// The initial selection mirrors the current solver mode, so mode 0 selects the first
		// option and any other value selects the second.
		if (Settings.solverMode == 0) {
			option0.setSelected(true);
		} else option1.setSelected(true);
		ButtonGroup group;
		(group = new ButtonGroup()).add(option0);
		group.add(option1);
		iterationPanel.add(option0);
		iterationPanel.add(option1);

		if (!StrategyPanel.isSpecialCurrent()) lossesPanel.add(iterationPanel);

		add(rowLabelPanel);
		add(bufferLabelPanel);
		add(lossesPanel);

		// An estimate starts automatically only when the game type is 0; otherwise it waits for
		// the measure button.
		if (StrategyPanel.gameType == 0)
			runMeasurement(false);

		revalidate();
		repaint();
	}
}
