/*
 * Wraps another SynthStyleFactory. Before each style lookup, it sets a client property, whose key
 * comes from unshift4, to "large" on the component. Every component styled through it gets that
 * property, and it is written again on each lookup before the delegate returns its style.
 */
package app.ui;

import javax.swing.JComponent;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

final class LargeTextStyleFactory extends SynthStyleFactory {
   private final SynthStyleFactory delegate;

   LargeTextStyleFactory(SynthStyleFactory factory) {
      this.delegate = factory;
   }

   @Override
   public final SynthStyle getStyle(JComponent component, Region region) {
      component.putClientProperty(FrequencyCounter.unshift4(new char[0]), "large");
      return this.delegate.getStyle(component, region);
   }
}
