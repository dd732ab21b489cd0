/*
 * Shows a HandRange as a 13-by-13 grid of CardButton cells and lets the mouse paint weights onto
 * it. Each cell holds a list of hand strings, and edits write straight into range.weights at the
 * index HandRange.parse gives. A cell shows the rounded average weight of its hands that avoid the
 * blocked cards. Text loading, preset selection and setRange change the range first, then rebuild
 * the cells through resetCells and push a summary to the owner's status label. A left press
 * decides once whether a drag paints or clears.
 */
package app.ui;

import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class RangeGrid extends JPanel implements MouseListener, Serializable 
{
  /**
   * Set by a left press and cleared on release; deselecting records whether that press cleared a
   * cell, and this decides what mouseEntered does to the cells entered later.
   */
  private boolean dragging = false;
  private boolean deselecting = false;
  Card[] blocked;
  private CardButton[][] cells;
  private HandRange range;
  /**
   * Index 0 is rank 14 and index 12 is rank 2, so a lower index is a higher rank; the cell codes
   * put the label with the smaller index first.
   */
  private String[] labels = {String.valueOf(Card.rankChar(14)), String.valueOf(Card.rankChar(13)), String.valueOf(Card.rankChar(12)), String.valueOf(Card.rankChar(11)), String.valueOf(Card.rankChar(10)), "9", "8", "7", "6", "5", "4", "3", "2"};
  private boolean hovering = false;
  private String summary;
  /**
   * Weight painted by left presses and drags; the slider listener writes it as a value from 0.0 to
   * 1.0.
   */
  double weight = 1.0D;
  private RangeEditor owner;
  
  public RangeGrid(RangeEditor owner)
  {
    this.owner = owner;
    setLayout(new GridLayout(13, 13));
    this.range = new HandRange();
    buildCells();
    setVisible(true);
  }
  
  /**
   * Replaces the range with one parsed from the lines, choosing the format by shape. A first line
   * containing character code 58 means code and weight pairs. Three or more lines alternate a code
   * line and a weight line. One line goes to PokerRangeParser together with the blocked cards.
   * Exactly two lines use percent weights. The list is changed in place.
   */
  public final void loadRangeText(List lines)
  {
    if (lines.size() == 0) {
      return;
    }
    // drop leading blank lines
    int i = 0;
    Iterator lineIterator = lines.iterator();
    while ((lineIterator.hasNext()) && 
      (((String)lineIterator.next()).trim().length() == 0)) {
      i++;
    }
    // The blank lines are removed only after iteration ends, because removing them during
    // iteration would break the iterator; an all-blank list returns with the range untouched.
    for (int k = 0; k < i; k++) {
      lines.remove(0);
    }
    if (lines.isEmpty()) {
      return;
    }
    this.range.clear();
      String[] parts;
      if (((String)lines.get(0)).indexOf(58) >= 0) {
          StringBuilder builder = new StringBuilder(FrequencyCounter.unshift3(new char[0]));
          for (String line : (List<String>) lines) {
              builder.append(line);
          }
          parts = builder.toString().split(FrequencyCounter.unshift4(new char[]{'0'}));
          int count = parts.length;
          for (int k = 0; k < count; k++) {
              String s = parts[k];
              int colon = s.indexOf(58);
              double d = 1.0;
              if (colon < 0) {
                  colon = s.length();
              } else {
                  d = Double.parseDouble(s.substring(colon + 1, s.length()));
              }
              String code = s.substring(0, colon);
              // A part with no weight is all code at weight 1.0. A colon index under 4 sends the
              // code to addCode, and longer codes go to setCodeWeight. For the part xyz:0.5 the
              // index is 3, giving addCode(xyz, 0.5).
              if (colon < 4) {
                  this.range.addCode(code, d);
              } else {
                  this.range.setCodeWeight(code, d);
              }
          }
      } else if (lines.size() >= 3) {
          // alternating lines: hand code, then its weight
          for (int k = 0; k + 1 < lines.size(); k += 2) {
              System.lineSeparator();
              // Lines are taken in pairs starting at k; with an odd count the last line has no
              // partner and is skipped.
              String code = (String) lines.get(k);
              String weightStr;
              if ((weightStr = (String) lines.get(k + 1)).indexOf(FrequencyCounter.unshift7(new char[]{})) > 0)
              {
                  // Keeps the text before the first character with code 59, so that only the
                  // number is parsed.
                  weightStr = weightStr.substring(0, weightStr.indexOf(59));
              }
              double weight = Double.parseDouble(weightStr);
              this.range.addCode(code, weight);
          }
      } else if (lines.size() == 1)
      {
          this.range.copyFrom(PokerRangeParser.INSTANCE.parseRangeWeights((String) lines.get(0), this.blocked, 0));
      } else {
          // Reached with exactly two lines; only the first line is split, and the second is
          // ignored.
          parts = ((String) lines.get(0)).split(FrequencyCounter.unshift5(new char[]{'1'}));
          int count = parts.length;
          for (int k = 0; k < count; k++) {
              String s;
              if ((s = parts[k]).length() > 0) {
                  int separator;
                  double d;
                  if ((separator = s.indexOf(FrequencyCounter.unshift6(new char[]{}))) > 0) {
                      // The number after the separator is a percentage, so 50 becomes 0.5. A part
                      // with no separator, or with it at index 0, becomes a whole code at weight
                      // 1.0.
                      d = Double.parseDouble(s.substring(separator + 1)) / 100.0D;
                      s = s.substring(0, separator);
                  } else {
                      d = 1.0D;
                  }
                  this.range.setCodeWeight(s, d);
              }
          }
      }
    refresh();
  }
  
  /**
   * Relabels every cell from its row and column labels plus the two marks, sets mode 3 and shows
   * the average weight. Below the diagonal a code is column label, firstMark, row label,
   * secondMark. Above it, a code is row label, secondMark, column label, firstMark.
   */
  public final void labelCellsWithSeparators(String firstMark, String secondMark)
  {
    System.lineSeparator();
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 13; j++) {
        if (i > j)
        {
          this.cells[i][j].setCode(this.labels[j] + firstMark + this.labels[i] + secondMark);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setVisible(true);
          this.cells[i][j].setMode(3);
          this.cells[i][j].showScore(averageWeight(this.cells[i][j].getOptions()));
          this.cells[i][j].showValue(averageWeight(this.cells[i][j].getOptions()));
        }
        else if (i < j)
        {
          this.cells[i][j].setCode(this.labels[i] + secondMark + this.labels[j] + firstMark);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setVisible(true);
          this.cells[i][j].setMode(3);
          this.cells[i][j].showScore(averageWeight(this.cells[i][j].getOptions()));
          this.cells[i][j].showValue(averageWeight(this.cells[i][j].getOptions()));
        }
        else
        {
          this.cells[i][j].setCode(this.labels[j] + secondMark + this.labels[i] + firstMark);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setVisible(true);
          this.cells[i][j].setMode(3);
          this.cells[i][j].showScore(averageWeight(this.cells[i][j].getOptions()));
          this.cells[i][j].showValue(averageWeight(this.cells[i][j].getOptions()));
        }
      }
    }
  }
  
  /**
   * Relabels only the cells above the diagonal, with the same mark after each label; the diagonal
   * and lower cells keep their code and mode.
   */
  public final void labelCellsUniform(String mark)
  {
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 13; j++) {
        if (i < j)
        {
          this.cells[i][j].setVisible(true);
          this.cells[i][j].setCode(this.labels[i] + mark + this.labels[j] + mark);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setMode(3);
          this.cells[i][j].showScore(averageWeight(this.cells[i][j].getOptions()));
          this.cells[i][j].showValue(averageWeight(this.cells[i][j].getOptions()));
        }
      }
    }
  }
  
  /**
   * Returns every cell to a disabled state coded from its two rank labels, with mode 2 below the
   * diagonal, 0 above it and 1 on it. This undoes the labelCells methods, and each cell then shows
   * its hands' average weight.
   */
  public final void resetCells()
  {
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 13; j++)
      {
        this.cells[i][j].disable();
        this.cells[i][j].showValue(0.0D);
        if (i > j)
        {
          this.cells[i][j].setCode(this.labels[j] + this.labels[i] + FrequencyCounter.unshift14(new char[]{}));
          this.cells[i][j].setMode(2);
        }
        else if (i < j)
        {
          this.cells[i][j].setCode(this.labels[i] + this.labels[j] + FrequencyCounter.unshift15(new char[]{}));
          this.cells[i][j].setMode(0);
        }
        else
        {
          this.cells[i][j].setCode(this.labels[j] + this.labels[i]);
          this.cells[i][j].setMode(1);
        }
        double d = averageWeight(this.cells[i][j].getOptions());
        this.cells[i][j].showScore(d);
        this.cells[i][j].showValue(d);
        this.cells[i][j].setVisible(true);
      }
    }
  }
  
  /**
   * GridLayout fills cells in add order, so cells[i][j] lands at row i, column j. Registering the
   * grid as each cell's mouse listener is how presses and drags reach the handlers below.
   */
  private void buildCells()
  {
    this.cells = new CardButton[13][13];
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 13; j++)
      {
        if (i > j)
        {
          this.cells[i][j] = new CardButton(this.labels[j] + this.labels[i] + FrequencyCounter.unshift16(new char[]{}));
          this.cells[i][j].addMouseListener(this);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setMode(2);
        }
        else if (i < j)
        {
          this.cells[i][j] = new CardButton(this.labels[i] + this.labels[j] + FrequencyCounter.unshift17(new char[]{}));
          this.cells[i][j].addMouseListener(this);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setMode(0);
        }
        else
        {
          this.cells[i][j] = new CardButton(this.labels[i] + this.labels[j]);
          this.cells[i][j].addMouseListener(this);
          this.cells[i][j].showValue(0.0D);
          this.cells[i][j].setMode(1);
        }
        add(this.cells[i][j]);
      }
    }
  }
  
  /**
   * Zeroes every weight whose index is missing from the named preset's set; the name compared
   * below skips the zeroing. Cells and status are rebuilt at once, not through refresh.
   */
  public final void selectPreset(String presetName)
  {
    this.range.startUpdate();
    if (!presetName.equals(FrequencyCounter.unshift49(new char[0]))) {
      HashSet hands = (HashSet)this.range.presets.get(presetName);
      for (int i = 0; i < 1326; i++) {
        if (!hands.contains(Integer.valueOf(i))) {
            this.range.weights[i] = 0.0D;
        }

      }
    }
    resetCells();
    updateStatus();
  }
  
  /**
   * Keeps only the weights in the union of the named presets, where blank or unknown names add
   * nothing. An empty list changes no weight. A list in which no name matches zeroes every weight.
   */
  public final void selectHands(ArrayList presetNames)
  {
    this.range.startUpdate();
    if (!presetNames.isEmpty()) {
      HashSet selected = new HashSet();
      for (String name : (ArrayList<String>) presetNames)
      {
        if (!name.isEmpty() && this.range.presets.containsKey(name)) {
          selected.addAll((Collection)this.range.presets.get(name));
        }
      }
      for (int i = 0; i < 1326; i++) {
        if (!selected.contains(Integer.valueOf(i))) {
            this.range.weights[i] = 0.0D;
        }
      }
    }
    resetCells();
    updateStatus();
  }
  
  public final void refresh()
  {
    // invokeLater runs the rebuild on the event thread after pending events, and the cells stay
    // hidden until resetCells makes them visible again.
    SwingUtilities.invokeLater(() -> {
        hideCells();
        resetCells();
        updateStatus();
    });
  }
  
  public final void hideCells()
  {
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 13; j++)
      {
        this.cells[i][j].setVisible(false);
        this.cells[i][j].disable();
      }
    }
  }
  
  /**
   * Drops hands that overlap blocked from both the sum and the count, then rounds to two decimals.
   * Weights 1, 1 and 0.5 give 2.5 / 3 = 0.833, which rounds to 0.83. With no hands left, 0 / 0 is
   * NaN, and Math.round turns that into 0, so the result is 0.0.
   */
  private double averageWeight(ArrayList hands)
  {
    int size = hands.size();
    double count = size;
    double total = 0.0D;
    for (int j = 0; j < size; j++) {
      String hand;
      Card[] cards = Card.parseAll(hand = (String)hands.get(j));
      // hands that share a card with the blocked cards are left out of the average
      if ((this.blocked != null) &&
        (SolverEngine.hasCardOverlap(cards, this.blocked))) {
        count -= 1.0D;
      } else {
        total += this.range.weights[HandRange.parse(hand)];
      }
    }
    return Math.round(total / count * 100.0D) / 100.0D;
  }
  
  private void clearHands(ArrayList hands)
  {
    for (int i = 0; i < hands.size(); i++) {
        this.range.weights[HandRange.parse((String)hands.get(i))] = 0.0D;
    }
  }
  
  /**
   * Writes only the weights; the cell display is set by the caller, and the status waits for
   * mouseReleased.
   */
  private void setHands(ArrayList hands, double value)
  {
    for (int i = 0; i < hands.size(); i++) {
        this.range.weights[HandRange.parse((String)hands.get(i))] = value;
    }
  }
  
  /**
   * Keeps the given object itself, so later grid edits change the caller's HandRange.
   */
  public final void setRange(HandRange range)
  {
    this.range = range;
    refresh();
  }
  
  public final HandRange getRange()
  {
    return this.range;
  }
  
  private void updateSummary(double totalWeight)
  {
    // A total of 169 gives 169 / 1326 * 1000 = 127.45, which rounds to 127, so the percent shown
    // is 12.7.
    double percent = Math.round(totalWeight / 1326.0D * 1000.0D) / 10.0D;
    double combos = Math.round(totalWeight * 100.0D) / 100.0D;
    String combosText = Double.toString(combos);
    String percentText = Double.toString(percent);
    this.summary = FrequencyCounter.unshift23(new char[]{}) + combosText + " (" + percentText + "%)";
  }
  
  private void updateStatus()
  {
    if (this.owner != null)
    {
      updateSummary(this.range.totalWeight());
      this.owner.statusLabel.setText(this.summary);
    }
  }
  
  @Override
  public final void mousePressed(MouseEvent event)
  {
    // A left press on an enabled cell clears it and starts a clearing drag, while on a disabled
    // cell it paints the current weight and starts a painting drag. A right press writes -1 to the
    // cell's hands and starts no drag.
    CardButton cell = (CardButton)event.getSource();
    if (SwingUtilities.isLeftMouseButton(event))
    {
      this.dragging = true;
      if (cell.enabled)
      {
        this.deselecting = true;
        cell.disable();
        cell.showValue(0.0D);
        clearHands(cell.getOptions());
      }
      else
      {
        this.deselecting = false;
        cell.showScore(this.weight);
        cell.showValue(this.weight);
        setHands(cell.getOptions(), this.weight);
      }
    }
    else if (SwingUtilities.isRightMouseButton(event))
    {
      cell.showScore(-1.0D);
      cell.showValue(-1.0D);
      setHands(cell.getOptions(), -1.0D);
    }
  }
  
  @Override
  public final void mouseReleased(MouseEvent event)
  {
    this.dragging = false;
    // The status updates only here, so the total reflects a whole press or drag.
    updateStatus();
  }
  
  @Override
  public final void mouseClicked(MouseEvent event) {}
  
  @Override
  public final void mouseEntered(MouseEvent event)
  {
    CardButton cell = (CardButton)event.getSource();
    ArrayList options = cell.getOptions();
    ArrayList weighted = new ArrayList();
    for (int i = 0; i < options.size(); i++) {
      // The tooltip lists only the hands weighted above zero, each with its weight rounded to two
      // decimals.
      if (this.range.weights[HandRange.parse((String)options.get(i))] > 0.0D) {
        weighted.add((String)options.get(i));
      }
    }

    String tooltip = FrequencyCounter.unshift18(new char[]{});
    for (int i = 0; i < weighted.size(); i++) {
      String hand;
      tooltip = tooltip + CardButton.formatCard(hand = (String)weighted.get(i)) + FrequencyCounter.unshift20(new char[]{}) + (Math.round(this.range.weights[HandRange.parse(hand)] * 100.0D) / 100.0D) + "";
    }
    if (tooltip.contains(FrequencyCounter.unshift21(new char[]{}))) {
      cell.setToolTipText(tooltip);
    } else {
      cell.setToolTipText(FrequencyCounter.unshift22(new char[0]));
    }
    // while dragging, apply the action started by the press to each entered cell
    if ((this.dragging) && (!this.deselecting))
    {
      cell.showScore(this.weight);
      cell.showValue(this.weight);
      setHands(cell.getOptions(), this.weight);
    }
    else if ((this.dragging) && (this.deselecting))
    {
      cell.disable();
      cell.showValue(0.0D);
      clearHands(cell.getOptions());
    }
  }
  
  @Override
  public final void mouseExited(MouseEvent event) {}
}
