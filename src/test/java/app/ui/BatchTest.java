package app.ui;

import static app.ui.SolveTest.spot;
import static app.ui.SolveTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch dialog: a tree file, a board and an iteration count give one saved solve per board. */
class BatchTest {
	@TempDir
	File folder;

	@BeforeAll
	static void window() throws Exception {
		StrategyPanel.instance.initLayout();
		EventQueue.invokeAndWait(MainTabs::showWindow);
	}

	private static <T> void collect(Container container, Class<T> type, List<T> out) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				out.add(type.cast(c));
			if (c instanceof Container)
				collect((Container) c, type, out);
		}
	}

	@Test
	void aBatchSolvesEachBoardAndSavesItOnce() throws Exception {
		spot(0, 3, "Ks9d5c3h2s", "AA,72o,K9s", "KK,QQ,T8o");
		File tree = new File(folder, "spot.tree");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tree))) {
			StrategyPanel.instance.treeView.writeTo(out, true);
		}
		File output = new File(folder, "out");
		output.mkdir();

		List<JButton> tools = new ArrayList<>();
		collect(MainTabs.buttonBar, JButton.class, tools);
		EventQueue.invokeLater(tools.get(tools.size() - 1)::doClick);
		List<JOptionPane> panes = new ArrayList<>();
		waitFor(() -> {
			panes.clear();
			for (Window w : Window.getWindows())
				if (w.isShowing())
					collect(w, JOptionPane.class, panes);
			return !panes.isEmpty();
		});
		List<LabeledField> fields = new ArrayList<>();
		collect(panes.get(0), LabeledField.class, fields);
		// input tree, boards, stacks, iterations, reset at, name prefix, output folder
		String[] values = {tree.getPath(), "Qh8h4d3c2c", "", "2", "1000", "", output.getPath()};
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < values.length; i++)
				fields.get(i).textField.setText(values[i]);
			panes.get(0).setValue(JOptionPane.OK_OPTION);
		});

		waitFor(() -> Coordinator.currentTask == null && !Coordinator.isBusy() && output.list().length == 1);
		File saved = output.listFiles()[0];
		SolverEngine.startExportThread(saved, 4).join();
		waitFor(Coordinator::isBusy);
		assertEquals(List.of("Qh", "8h", "4d", "3c", "2c"), MainTabs.selectedCards);
		assertTrue(SolverEngine.startCounter > 0);
		EventQueue.invokeAndWait(() -> MainTabs.addButton.doClick());
		waitFor(() -> !Coordinator.isBusy());
		assertEquals(1, output.list().length);
	}
}
