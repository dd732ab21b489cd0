/*
 * A table-cell component that draws either one hand (card images, an optional badge, then text
 * labels) or one action combo (a bold title, then the same text labels). showHand and showCombo
 * load the shared labels and the cards field. paintComponent later paints those pieces left to
 * right, moving the Graphics origin past each one. All sizes scale by the default label font size
 * divided by 12, so one instance can be reused for every cell as long as a show method runs before
 * each paint.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class HandCell extends JComponent {
   private static final long serialVersionUID = -7281207612577966719L;
   /**
    * Shared by every instance; the US symbols keep the decimal separator a point whatever the
    * default locale is.
    */
   private static NumberFormat decimalFormat = new DecimalFormat(FrequencyCounter.unshift29(new char[]{}), new DecimalFormatSymbols(Locale.US));
   private JLabel valueLabel = new JLabel();
   private JLabel amountLabel = new JLabel();
   private JLabel nameLabel = new JLabel();
   private Card[] cards;
   private JLabel titleLabel = new JLabel();
   private float scale;
   private boolean showBadge;
   /**
    * Set by HandCellRenderer; when sortMode is 2, an even value shades the cell light gray and an
    * odd one leaves it white.
    */
   int rowStripe;
   static final ImageIcon badgeIcon;

   public HandCell(String cardText) {
      // For example, a 12-point font gives 1.0, and an 18-point font gives 1.5, which makes the
      // title label 105 by 30 pixels.
      this.scale = this.valueLabel.getFont().getSize2D() / 12.0F;
      this.showBadge = false;
      this.setBackground(Color.white);
      this.setOpaque(true);
      // Cards parsed from the constructor text are drawn until showHand replaces them or showCombo
      // sets them to null.
      this.cards = Card.parseAll(cardText);
      this.nameLabel.setOpaque(false);
      this.titleLabel.setSize((int)(70.0F * this.scale), (int)(20.0F * this.scale));
      this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(1));
      this.nameLabel.setSize((int)(60.0F * this.scale), (int)(20.0F * this.scale));
      this.amountLabel.setSize((int)(65.0F * this.scale), (int)(20.0F * this.scale));
      this.valueLabel.setSize((int)(67.0F * this.scale), (int)(20.0F * this.scale));
   }

   public final void showHand(Result result) {
      // NEGATIVE_INFINITY marks a missing equity and leads to the fallback text below; otherwise
      // the equity is rounded, so 12.6 shows as 13 after the prefix.
      String equityText = result.equity == Double.NEGATIVE_INFINITY ? null : String.valueOf(FrequencyCounter.unshift30(new char[0])) + Math.round(result.equity);
      String percentText = result.percentText();
      Card[] handCards = result.cards;
      String weightText = decimalFormat.format(result.weight);
      int order = result.order;
      this.cards = handCards;
      this.nameLabel.setText(percentText);
      if (equityText != null) {
         this.valueLabel.setText(equityText);
      } else {
         this.valueLabel.setText(FrequencyCounter.unshift33(new char[0]));
      }

      // In sort mode 2 the amount label shows a prefix plus the hand's order number instead of its
      // formatted weight.
      if (Result.sortMode == 2) {
         this.amountLabel.setText(String.valueOf(FrequencyCounter.unshift34(new char[0])) + order);
      } else {
         this.amountLabel.setText(weightText);
      }

      // The badge appears only when the solver reports a positive weight for this hand's order at
      // the evaluator's node.
      this.showBadge = SolverEngine.hasPositiveWeight(SolverEngine.getNodeId(Result.evaluator), result.order);
   }

   public final void showCombo(Matchup matchup, int column) {
      GameState state = MainTabs.currentState();
      // The column is first mapped to a child action in rank order, then back to that action's
      // position in the unsorted child list, which is how the matchup arrays are indexed.
      int position = RangeTable.positionOf(state, RangeTable.handAt(state, column));
      double sum = matchup.sums[position];
      String sumText = sum == Double.NEGATIVE_INFINITY ? null : String.valueOf(FrequencyCounter.unshift31(new char[0])) + Math.round(sum);
      // The probability is scaled to ten-thousandths before formatting, so 0.1234 becomes 1234.
      String percentText = Result.formatPercent((int)Math.round(matchup.probabilities[position] * 10000.0D));
      // A null cards array makes paintComponent take the title branch instead of drawing cards.
      this.cards = null;
      this.titleLabel.setText(matchup.name);
      // The width comes from the selected range's limit, while the height still follows the scale.
      this.titleLabel.setSize(RangeTable.selectedRange.limit, (int)(20.0F * this.scale));
      this.amountLabel.setText(decimalFormat.format(matchup.weight));
      this.nameLabel.setText(percentText);
      if (sumText != null) {
         this.valueLabel.setText(sumText);
      } else {
         this.valueLabel.setText(FrequencyCounter.unshift32(new char[0]));
      }

   }

   @Override
   public final void paintComponent(Graphics graphics) {
      // alternate row shading only when rows are grouped by order
      if (Result.sortMode == 2) {
         if (this.rowStripe % 2 == 0) {
            this.setBackground(Color.lightGray);
         } else {
            this.setBackground(Color.white);
         }
      } else {
         this.setBackground(Color.white);
      }

      // The background is filled by hand because this override never calls the superclass
      // painting.
      graphics.setColor(this.getBackground());
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      float x = 0.0F;
      if (this.cards != null) {
         for(int i = 0; i < this.cards.length; ++i) {
            MainTabs.drawCard(graphics, (int)x, 0, this.cards[i], this.scale);
            // Each card advances the pen by 16 times the scale, so four cards at scale 1 end at x
            // = 64.
            x += 16.0F * this.scale;
         }

         if (this.showBadge) {
            // The badge offset of 5 pixels is not scaled.
            graphics.drawImage(badgeIcon.getImage(), (int)x, 5, null);
         }

         // This skips past the cards plus a gap of 20 times the scale; four cards at scale 1 move
         // the origin to 84, 3.
         graphics.translate((int)(x + 20.0F * this.scale), 3);
      } else {
         // In the combo branch the title is inset by 3 pixels, and then the origin moves past its
         // width plus the same scaled gap.
         graphics.translate(3, 3);
         x += (float)this.titleLabel.getWidth();
         this.titleLabel.paint(graphics);
         graphics.translate((int)(x + 20.0F * this.scale), 0);
      }

      this.nameLabel.paint(graphics);
      // The translations add up, so each label paints at 0, 0 of the shifted graphics.
      graphics.translate(this.nameLabel.getWidth() + 3, 0);
      // An empty value label is skipped without taking space, so the amount label moves left into
      // its place.
      if (this.valueLabel.getText().length() > 0) {
         this.valueLabel.paint(graphics);
         graphics.translate(this.valueLabel.getWidth() + 3, 0);
      }

      this.amountLabel.paint(graphics);
   }

   // 16x16 PNG badge shown after the cards
   static {
      byte[] iconBytes = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 16, 0, 0, 0, 16, 8, 6, 0, 0, 0, 31, -13, -1, 97, 0, 0, 0, 4, 103, 65, 77, 65, 0, 0, -79, -113, 11, -4, 97, 5, 0, 0, 0, 9, 112, 72, 89, 115, 0, 0, 18, 115, 0, 0, 18, 115, 1, -116, 34, -71, 7, 0, 0, 0, 25, 116, 69, 88, 116, 83, 111, 102, 116, 119, 97, 114, 101, 0, 112, 97, 105, 110, 116, 46, 110, 101, 116, 32, 52, 46, 48, 46, 49, 51, 52, 3, 91, 122, 0, 0, 0, -83, 73, 68, 65, 84, 56, 79, -75, -112, -63, 13, -61, 32, 12, 69, 115, -32, -60, -119, 35, 115, 112, 98, 6, -60, 48, 108, -63, 12, -52, -64, -112, 110, -66, 37, 71, -59, 113, -38, -76, 106, 15, 79, 50, -17, 59, 31, -108, -115, -120, 76, 106, -83, -28, -67, 103, 48, -21, 92, 48, 101, 8, -127, 82, 74, 52, -58, 96, 48, -61, -23, 61, 112, 18, -72, 13, 31, 104, 15, 103, -67, 100, 57, 0, 60, 25, -73, 106, 15, -121, 76, -5, -27, -64, 98, 87, 115, -50, 125, 92, 61, 28, 50, -19, -105, 3, -117, 111, 11, -80, 32, 75, -83, 53, -98, -97, -127, -109, 114, 112, 42, 64, -8, 9, -1, 47, 112, -50, 81, -17, -99, -63, -84, -13, -73, 5, -91, -108, 99, 9, -77, -50, 37, -69, 44, -120, 49, 30, 75, -104, 117, 46, -39, 101, 1, -112, 63, 110, 101, -73, 10, 114, -50, -116, -107, -35, 42, 120, -59, -113, 10, 104, 123, 0, -110, 55, 21, -77, -123, 91, 64, 2, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      // Built once when the class loads and shared by every cell.
      badgeIcon = new ImageIcon(iconBytes);
   }
}
