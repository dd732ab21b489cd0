/*
 * Loads files dropped onto the range panel's drop area into the panel's shared model weights, then
 * refreshes the panel's total. canImport admits only file-list transfers, and importData then
 * handles each file in drop order in one of three formats. A file whose name has the range suffix
 * is read as a serialized byte array. A text file of fewer than three lines holds codes with
 * optional percentages. A longer text file holds line pairs whose weights are spread through
 * OmahaRange.handIndex.
 */
package app.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.TransferHandler;

final class FileDropHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	public FileDropHandler(RangeInputPanel parent) {
		this.panel = parent;
	}

  /**
   * refers to the hand range dialogue
   */
	private RangeInputPanel panel;

	/**
	 * Returns true as soon as any offered flavor is a Java file list, so every other kind of drag
	 * is refused.
	 */
	@Override
	public final boolean canImport(TransferHandler.TransferSupport support) {
		for (DataFlavor flavor : support.getDataFlavors())
			if (flavor.isFlavorJavaFileListType())
				return true;
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final boolean importData(TransferHandler.TransferSupport support) {

		// Repeats the check so only file-list transfers reach the unchecked cast; any failure in
		// getTransferData rejects the whole drop.
		if (!canImport(support))
			return false;

		Transferable t = support.getTransferable();

		java.util.List<File> data = null;

		try {
			data = (java.util.List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			return false;
		}

		// Scratch table filled by the paired-line format, one slot per pair (slot i/2), and shared
		// by all files in this drop.
		double[] weights = new double[16432];

		for (File file : data) {

			if (file.getName().endsWith(FrequencyCounter.rangeFileSuffix(new char[]{}))) {

				byte[] byteWeights = (byte[]) HoldemEquity.loadObjectFile(file);
				double[] rangeWeights = this.panel.model.weights;

				// Byte values are scaled by 1/100, so 50 becomes 0.5; only the first
				// byteWeights.length entries are written, and the model is not cleared first.
				for (int i = 0;i < byteWeights.length;i ++)
					rangeWeights[i] = byteWeights[i] / 100d;

				continue;
			}

			try {

				OmahaRange range = this.panel.model;
				range.clearWeights();

				java.util.List<String> lines = Files.readAllLines(file.toPath());

				int[] indexes = new int[4];

				// short files hold a single line of hand codes, each optionally followed by '@' and a percentage
				if (lines.size() < 3) {

					String[] codes = lines.get(0).split(FrequencyCounter.unshift6(new char[]{'2'}));

					for (String code : codes) {

						int at = code.indexOf('@');

						double value = 1;

						if (at >= 0) {
							// The text after '@' is a percentage, so "code@40" gives 0.4; anything
							// above 100 is clamped to 1, and a code with no '@' gets weight 1.
							value = Double.parseDouble(code.substring(at + 1, code.length())) / 100;
							code = code.substring(0, at);
							if (value > 1)
								value = 1;
						}

						int index = OmahaRange.lookupHandString(code, indexes);

						this.panel.model.weights[index] = value;

					}

					continue;
				}

				this.panel.model.clearWeights();

				// otherwise lines come in pairs, the second one starting with the weight before ';'

				for (int i = 0;i + 1 < lines.size();i += 2) {
					String line = lines.get(i + 1);
					// A line such as "0.25;..." gives 0.25; a line without ';' throws, so that
					// file stops here after the model was already cleared.
					final double weight = Double.parseDouble(line.substring(0, line.indexOf(';')));
					weights[i / 2] = weight;
				}

				double[] rangeWeights = this.panel.model.weights;
				// Every model entry takes the weight of the pair its handIndex entry points to.
				for (int i = 0;i < 270725;i ++)
					rangeWeights[i] = weights[OmahaRange.handIndex[i]];

			} catch (Exception e) {
				// A failing text file is only printed; the remaining files are still processed.
				e.printStackTrace();
			}
		}

		// Refreshed once after all files, and the drop is reported as accepted even if some files
		// failed.
		this.panel.updateTotal();

		return true;
	}
}
