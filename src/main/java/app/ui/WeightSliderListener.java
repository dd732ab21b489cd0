/*
 * Mirrors the weight slider: each change shows the slider value in the label and sets the grid's
 * paint weight to value / 100, so 40 gives 0.4.
 */
package app.ui;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WeightSliderListener
  implements ChangeListener
{
  private final JLabel label;
  private final JSlider slider;
  private RangeEditor owner;
  
  WeightSliderListener(RangeEditor owner, JLabel label, JSlider slider)
  {
    this.owner = owner;
    this.label = label;
    this.slider = slider;
  }
  
  @Override
  public final void stateChanged(ChangeEvent changeEvent)
  {
    this.label.setText(this.slider.getValue() + FrequencyCounter.unshift3(new char[]{}));
    this.owner.grid.weight = (this.slider.getValue() / 100.0D);
  }
}
