/*
 * Starts the Swing UI. On the event thread it loads settings, sets the dialog locale, picks a look
 * and feel and optionally rescales every UI font, then builds the StrategyPanel. Only after that
 * finishes does it queue a StartupTask, so that task runs after the panel exists.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

public class Launcher {

	static {

		// Keep tooltips visible for a long time.
		ToolTipManager.sharedInstance().setDismissDelay(1000000);
	}

	/**
	 * UI startup.
	 */
	public static void main(String[] args) {
		try {
			// invokeAndWait blocks main until setup is done, so StartupTask cannot run before
			// StrategyPanel.instance is assigned.
			EventQueue.invokeAndWait(() -> {
				{
					ToolTipManager.sharedInstance().setDismissDelay(1000000);
					StrategyPanel.loadSettings();
					JOptionPane.setDefaultLocale(
							new Locale.Builder().setLanguage(FrequencyCounter.unshift1(new char[]{})).setRegion("").build()
					);
					String lnf = StrategyPanel.settings.getProperty(FrequencyCounter.unshift2(new char[]{}));
					try {
						// With no stored look-and-feel name the system look and feel is used; a
						// stored name with no installed match keeps the current one.
						if (lnf == null)
							UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						else
							try {
								for (UIManager.LookAndFeelInfo installed : UIManager.getInstalledLookAndFeels())
									if (lnf.equals(installed.getName())) {
										UIManager.setLookAndFeel(installed.getClassName());
										// For matching look-and-feel names, the default Synth
										// style factory is wrapped in a LargeTextStyleFactory
										// instead of being replaced.
										if (lnf.contains(FrequencyCounter.unshift3(new char[]{}))) {
											var defaultFactory = SynthLookAndFeel.getStyleFactory();
											SynthLookAndFeel.setStyleFactory(new LargeTextStyleFactory(defaultFactory));
										}
										break;
									}
							}
							catch (Exception ex) {}
					}
					catch (Exception ex) {ex.printStackTrace();}
					JLabel dummyLabel = new JLabel(FrequencyCounter.unshift5(new char[0]));
					Font normal = dummyLabel.getFont();
					// Measures the default label font against a 12-point base, for example
					// 18-point fonts give a scale of 1.5.
					scale = normal.getSize2D() / 12f;
					float newScale;
					// The stored percentage replaces the measured scale only when it differs by at
					// least 0.01 and the measured scale is at least 0.5. For example, a measured
					// 1.0 and a stored 150 give 1.5, which is then applied.
					if (StrategyPanel.settings.containsKey(FrequencyCounter.unshift6(new char[]{}))
							&& !((newScale = Integer.parseInt(StrategyPanel.settings.getProperty(FrequencyCounter.unshift7(new char[]{})))
							/ 100f) + 0.01 > scale && newScale - 0.01 < scale)
							&& scale >= 0.5f) {
						scale = newScale;
						applyFontScale();
					}
					System.lineSeparator();
					(StrategyPanel.instance = new StrategyPanel()).initLayout();
				}
			});
		}
		catch (InvocationTargetException | InterruptedException ex) {
			ex.printStackTrace();
		}
		EventQueue.invokeLater(new StartupTask());
	}

	static float scale = 1;

	static {
		new HashMap<>();
	}

	/**
	 * Replaces every FontUIResource default with the same family and style at its size times
	 * scale, rounded; 12 at scale 1.5 becomes 18.
	 */
	private static void applyFontScale() {
		for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
			var key = entry.getKey();
			var value = UIManager.get(key);
			if (value != null && value instanceof FontUIResource) {
				var font = (FontUIResource)value;
				UIManager.put(key, new FontUIResource(
						font.getFamily(), font.getStyle(), Math.round(font.getSize2D() * scale)
				));
			}
		}
	}

}
