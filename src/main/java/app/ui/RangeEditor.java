/*
 * Builds a panel that stacks a 13-by-13 RangeGrid above a status row, with either a weight slider
 * and a clipboard paste button or a preset selector below it. Input flows from these controls into
 * the grid. The slider listener writes the grid's paint weight, the paste button and the drop
 * handler pass text to the grid's loader, and the combo box swaps the grid's HandRange. The grid
 * writes its summary back into statusLabel, which is why that field is package-visible.
 */
package app.ui;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public final class RangeEditor extends JPanel
{
  JLabel statusLabel;
  RangeGrid grid;
  private OptionPanel toolbar;
  private double weight = 1.0D;
  /**
   * Static, so every editor built with presets opens on the preset last chosen in any of them.
   */
  private static int presetIndex = 0;
  
  public RangeEditor(boolean showWeightControls)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.grid = new RangeGrid(this);
    this.toolbar = new OptionPanel(this.grid);
    add(this.grid);
    this.statusLabel = new JLabel(FrequencyCounter.unshift1(new char[]{}));
    JPanel statusPanel = new JPanel();
    statusPanel.add(this.statusLabel);
    statusPanel.add(this.toolbar);
    add(statusPanel);
    setTransferHandler(new RangeGridDropHandler(this.grid));
    if (showWeightControls)
    {
      JLabel weightLabel = new JLabel(FrequencyCounter.unshift2(new char[]{}));
      // Runs from 0 to 100 and starts at 100; the listener divides by 100, so the grid's starting
      // weight of 1.0 matches the slider.
      JSlider weightSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
      weightSlider.setMajorTickSpacing(1);
      weightSlider.setSnapToTicks(true);
      weightSlider.addChangeListener(new WeightSliderListener(this, weightLabel, weightSlider));
      JPanel weightPanel = new JPanel();
      weightPanel.add(weightSlider);
      weightPanel.add(weightLabel);
      add(weightPanel);
      JButton pasteButton = new JButton(FrequencyCounter.unshift4(new char[]{}));
      statusPanel.add(pasteButton);
      pasteButton.addActionListener(
      
        (ActionEvent event) -> {
            try {
                String paste = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                // A mutable ArrayList is needed because loadRangeText removes leading blank lines
                // from the list it is given.
                List names = new ArrayList();
                for (String name : paste.split("\n")) {
                    names.add(name);
                }
                this.grid.loadRangeText(names);
            } catch (HeadlessException | UnsupportedFlavorException | IOException ex) {
                ex.printStackTrace();
            }
    
        }   
      );
    }
  }
  
  public RangeEditor(HandRange[] presets)
  {
    this(false);
    JComboBox presetBox = new JComboBox();
    presetBox.addItem(new StringBuilder(FrequencyCounter.unshift5(new char[]{})));
    presetBox.addItem(new StringBuilder(FrequencyCounter.unshift6(new char[]{})));
    presetBox.addItem(new StringBuilder(FrequencyCounter.unshift7(new char[]{})));
    // presets needs an element for every index the box can select, which is three, and presets[0]
    // is always read for its blocked cards.
    presetBox.setSelectedIndex(presetIndex);
    presetBox.addActionListener(
        (ActionEvent event) ->{
            if (presetBox.getSelectedIndex() == 0) {
                this.grid.setRange(presets[0]);
            }
            if (presetBox.getSelectedIndex() == 1) {
                this.grid.setRange(presets[1]);
            }
            if (presetBox.getSelectedIndex() == 2) {
                this.grid.setRange(presets[2]);
            }
            RangeEditor.presetIndex = presetBox.getSelectedIndex();
        }
    );
    if (presetBox.getSelectedIndex() == 0) {
        this.grid.setRange(presets[0]);
    }
    if (presetBox.getSelectedIndex() == 1) {
        this.grid.setRange(presets[1]);
    }
    if (presetBox.getSelectedIndex() == 2) {
        this.grid.setRange(presets[2]);
    }
    // When built on the event thread, this runs before the refresh queued by setRange, so the
    // first redraw already leaves these cards out of the cell averages.
    this.grid.blocked = presets[0].blockedCards;
    add(presetBox);
  }
}
