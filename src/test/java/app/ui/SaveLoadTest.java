package app.ui;

import static app.ui.SolveTest.percent;
import static app.ui.SolveTest.spot;
import static app.ui.SolveTest.start;
import static app.ui.SolveTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving a solve, opening it again, and the frequency report over a folder of saves. */
class SaveLoadTest {
	@TempDir
	File folder;

	@BeforeAll
	static void window() throws Exception {
		StrategyPanel.instance.initLayout();
		EventQueue.invokeAndWait(MainTabs::showWindow);
	}

	@AfterEach
	void stop() throws Exception {
		if (Coordinator.isBusy())
			EventQueue.invokeAndWait(() -> MainTabs.addButton.doClick());
		waitFor(() -> !Coordinator.isBusy());
		SolverEngine.setCacheDir(null);
		for (Window w : Window.getWindows())
			if (w != StrategyPanel.frame)
				w.dispose();
	}

	private static Object[] frequencies() {
		return SolverEngine.solveNode(null, SolverEngine.rootNode, MainTabs.selectedCards).keys;
	}

	private static JTable report(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents())
			if (c instanceof JTable)
				return (JTable) c;
			else if (c instanceof java.awt.Container && report((java.awt.Container) c) != null)
				return report((java.awt.Container) c);
		return null;
	}

	private static void open(File file) throws Exception {
		SolverEngine.startExportThread(file, 4).join();
	}

	@Test
	void aSavedSolveOpensWithItsStrategyAndGoesOn() throws Exception {
		spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
		start(200_000);
		EventQueue.invokeAndWait(() -> MainTabs.addButton.doClick());
		waitFor(() -> !Coordinator.isBusy());
		long iterations = SolverEngine.startCounter;
		double[][][] regrets = SolverEngine.nodeRegrets;
		Object[] shown = frequencies();
		double[] ranges = StrategyPanel.getStats(1).weights.clone();
		File file = new File(folder, "spot");
		SolverEngine.startLoadThread(file, -1).join();
		assertTrue(file.isFile());

		// a solve without rake or payouts: opening it puts back the defaults
		Settings.bestValue = 0.05;
		SolverEngine.opponentFrequencies = new double[] {1, 0};
		MainTabs.parseCards("2c3c4c5c6c");
		StrategyPanel.getStats(1).fillAll();
		int threads = SolverEngine.threadCount;
		SolverEngine.threadCount = 0;
		try {
			open(file);
		} finally {
			SolverEngine.threadCount = threads;
		}
		waitFor(Coordinator::isBusy);
		assertEquals(0.0, Settings.bestValue);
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
		EventQueue.invokeAndWait(() -> MainTabs.addButton.doClick());
		waitFor(() -> !Coordinator.isBusy());
		Object[] shown = frequencies();
		File full = new File(folder, "full");
		SolverEngine.startLoadThread(full, -1).join();
		File compact = new File(folder, "compact");
		SolverEngine.startLoadThread(compact, 2).join();
		open(compact);
		waitFor(Coordinator::isBusy);
		assertTrue(SolverEngine.externalSolver instanceof CompressedTable);
		Object[] opened = frequencies();
		for (int i = 0; i < shown.length; i++)
			assertEquals(percent(shown[i]), percent(opened[i]), 1.0);

		EventQueue.invokeLater(() -> FrequencyCounter.showFrequencies(folder));
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w != StrategyPanel.frame && w.isShowing() && report(w) != null)
					return report(w).getRowCount() > 0;
			return false;
		});
	}

	@Test
	void aFileThatIsNoSaveGivesAMessage() throws Exception {
		File text = new File(folder, "notes");
		Files.writeString(text.toPath(), "not a solve");
		open(text);
		waitFor(() -> !Coordinator.isBusy());
		assertFalse(Coordinator.isBusy());
		List<String> status = new ArrayList<>();
		EventQueue.invokeAndWait(() -> status.add(((javax.swing.JLabel) ((java.awt.Container) MainTabs.instance
				.getComponent(2)).getComponent(0)).getText()));
		assertTrue(status.get(0).contains("ZipException"), status.get(0));
	}
}
