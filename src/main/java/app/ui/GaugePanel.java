/*
 * Paints a card table in Swing: a rounded rim and felt sized from the panel, then, when a
 * GameState is available and the panel is not hidden, the seats, the board cards and the pot.
 * paint takes the state from getModel, which falls back to MainTabs.currentState() when no model
 * was set. paint lays seats out by player count and hands each one to drawSeat, which draws the
 * ring, stack, puck and bet. The board goes through drawCards and the pot line through drawText.
 * The cards field, model, hidden flag and selectedIndex are the state that decides what each
 * repaint shows.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JPanel;

/* Draws a table with seats for 2 through 10 players, the board cards and the pot.
 */
public final class GaugePanel extends JPanel {

	private static final long serialVersionUID = 1668359759543784807L;
	/**
	 * Shared bold 12-point font whose family name comes from FrequencyCounter.unshift1; paint and
	 * drawCard derive resized copies from it rather than changing it.
	 */
	private static Font labelFont = new Font(FrequencyCounter.unshift1(new char[0]), 
            Font.BOLD,
            12);
    private static Color baseColor = new Color(90, 45, 45);
    /**
     * US symbols fix the decimal and grouping characters regardless of the default locale; the
     * pattern comes from FrequencyCounter.unshift2.
     */
    private static DecimalFormat amountFormat = new DecimalFormat(FrequencyCounter.unshift2(new char[0]), new DecimalFormatSymbols(Locale.US));
    /**
     * drawSeat highlights the seat whose index equals this value; the value -2 instead highlights
     * the seat whose turn it is in the GameState.
     */
    private int selectedIndex;
    /**
     * When non-null, these cards are drawn on the board in place of the ones parsed from
     * MainTabs.getCardString().
     */
    Card[] cards;
    /**
     * When null, getModel falls back to MainTabs.currentState(), so the panel follows the current
     * state rather than a fixed one.
     */
    private GameState model;
    /**
     * While true, paint draws only the empty table; setModel clears it.
     */
    private boolean hidden;

    /**
     * selectedIndex ends at -2, so by default the seat whose turn it is gets the highlighted ring.
     */
    public GaugePanel() {
        this.selectedIndex = -1;
        this.model = null;
        this.hidden = false;
        // Because setSize is overridden, this only sets the preferred size; for example a
        // Launcher.scale of 1.5 asks for 630 by 450.
        setSize(new Dimension(
                (int) (420.0F * Launcher.scale),
                (int) (300.0F * Launcher.scale)));
        this.selectedIndex = -2;
    }

    final void setModel(GameState watchState) {
        model = watchState;
        hidden = false;
    }
    
    /**
     * Only the preferred size changes, so the actual bounds are left to the parent's layout
     * manager.
     */
    @Override
    public final void setSize(Dimension size) {
    	setPreferredSize(size);
    }

    @Override
    public final void paint(Graphics gui) {
        super.paint(gui);
        Graphics2D graphics = (Graphics2D) gui;
        graphics.setRenderingHints(MainTabs.textHints);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setFont(labelFont);
        GameState watchState;
        watchState = getModel();
        // Margins are a ninth of the width and a tenth of the height: a 420 by 300 panel gives
        // borderX 46, borderY 30, tableWidth 328 and tableHeight 240.
        int borderX = getWidth() / 9;
        int borderY = getHeight() / 10;
        int tableWidth = getWidth() - 2 * borderX;
        int tableHeight = getHeight() - 2 * borderY;
        graphics.setPaint(new GradientPaint(
                0.0F,
                0.0F,
                baseColor,
                0.0F,
                tableHeight,
                baseColor.darker()));
        // The rim extends half a margin beyond the felt on each side, so it shows as a band around
        // it; with the numbers above it spans x 23, y 15, 374 by 270.
        graphics.fillRoundRect(borderX / 2,
                borderY / 2,
                tableWidth + borderX,
                tableHeight + borderY,
                (tableWidth + borderX) / 3,
                tableHeight);
        Point2D.Float tableCenter = new Point2D.Float(
                borderX + tableWidth / 2.0F,
                borderY + tableHeight / 2.0F);
        // The radial gradient is centred on the felt with a radius of tableWidth / 1.8, about 182
        // for a width of 328, so the felt darkens toward its ends.
        float tableRadius = tableWidth / 1.8F;
        float[] renderFractions = {
                0.0F,
                1.0F };
        Color[] backgroundColours = {
                Color.green.darker(),
                Color.green.darker().darker() };

        graphics.setPaint(new RadialGradientPaint(tableCenter, tableRadius,
                renderFractions, backgroundColours));
        graphics.fillRoundRect(borderX,
                borderY,
                tableWidth,
                tableHeight,
                tableWidth / 3,
                tableHeight);
        graphics.setColor(new Color(1.0F, 0.75F, 0.6F, 0.7F));
        graphics.drawRoundRect(borderX,
                borderY,
                tableWidth,
                tableHeight,
                tableWidth / 3,
                tableHeight);
        boolean hasModel = watchState != null;

        // Seats, cards and pot are skipped when there is no state or the panel is hidden; the
        // table itself is always drawn.
        if (hasModel && !hidden) {
            int seatCount = watchState.playerCount;
            // With tableWidth 328 the seat is 54 across; bottom is 243 and top is 3, so half of
            // each seat circle hangs outside the felt's top or bottom edge.
            int seatDiameter = tableWidth / 6;
            int bottom = borderY + tableHeight - seatDiameter / 2;
            int top = borderY - seatDiameter / 2;
            graphics.setFont(graphics.getFont().deriveFont(seatDiameter / 3F));
            // In every layout from 2 to 10 seats, a row of n seats sits at k/(n+1) of the width,
            // and subtracting half the diameter centres each circle there. Seat numbers run left
            // to right along the top, then right to left along the bottom, so seat 0 ends up
            // bottom-left, or bottom-centre when the bottom row holds only one seat. The last
            // argument is 0 for bottom and 1 for top. With 7 seats and width 328, seat 4 gets x =
            // 46 + 262 - 27 = 281. Other counts draw no seats, but the cards and pot still follow.
            if (seatCount == 2) {
                drawSeat(watchState, 0, graphics,
                        borderX + tableWidth / 2 - seatDiameter / 2, bottom,
                        seatDiameter, 0);
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 2 - seatDiameter / 2, top,
                        seatDiameter, 1);
            } else if (seatCount == 3) {
                drawSeat(watchState, 0, graphics,
                        borderX + tableWidth / 2 - seatDiameter / 2, bottom,
                        seatDiameter, 0);
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 3 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 3
                        - seatDiameter / 2, top, seatDiameter, 1);
            } else if (seatCount == 4) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 3 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 3
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 0, graphics,
                        borderX + tableWidth / 3 - seatDiameter / 2, bottom,
                        seatDiameter, 0);
                drawSeat(watchState, 3, graphics, borderX + 2 * tableWidth / 3
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 5) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 3 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 3
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 4, graphics, borderX + 2 * tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 6) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 4 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 4
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 4
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 4, graphics, borderX + 3 * tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 5, graphics, borderX + 2 * tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + tableWidth / 4
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 7) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 4 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 4
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 4
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 4, graphics, borderX + 4 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 5, graphics, borderX + 3 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 6, graphics, borderX + 2 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + 1 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 8) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 5 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 4, graphics, borderX + 4 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 5, graphics, borderX + 4 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 6, graphics, borderX + 3 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 7, graphics, borderX + 2 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + 1 * tableWidth / 5
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 9) {
                drawSeat(watchState, 1, graphics,
                        borderX + tableWidth / 5 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 4, graphics, borderX + 4 * tableWidth / 5
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 5, graphics, borderX + 5 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 6, graphics, borderX + 4 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 7, graphics, borderX + 3 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 8, graphics, borderX + 2 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + 1 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            } else if (seatCount == 10) {
                drawSeat(watchState, 1, graphics,
                        borderX + 1 * tableWidth / 6 - seatDiameter / 2, top,
                        seatDiameter, 1);
                drawSeat(watchState, 2, graphics, borderX + 2 * tableWidth / 6
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 3, graphics, borderX + 3 * tableWidth / 6
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 4, graphics, borderX + 4 * tableWidth / 6
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 5, graphics, borderX + 5 * tableWidth / 6
                        - seatDiameter / 2, top, seatDiameter, 1);
                drawSeat(watchState, 6, graphics, borderX + 5 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 7, graphics, borderX + 4 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 8, graphics, borderX + 3 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 9, graphics, borderX + 2 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
                drawSeat(watchState, 0, graphics, borderX + 1 * tableWidth / 6
                        - seatDiameter / 2, bottom, seatDiameter, 0);
            }
            Card[] cards;
            // The cards field wins; otherwise the card string is parsed, and a null string leaves
            // no board to draw.
            if (this.cards != null)
                cards = this.cards;
            else {
                String string;
                if ((string = MainTabs.getCardString()) != null)
                    cards = Card.parseAll(string);
                else
                    cards = null;
            }
            // The board appears only for phases 1 to 3, showing phase + 2 cards: 3, 4 and then 5.
            // drawCards pads with blank cards if fewer were parsed.
            if (watchState.phase > 0 && watchState.phase < 4 && cards != null)
                drawCards(graphics,
                        cards,
                        tableWidth / 2 - tableWidth / 7,
                        borderY + tableHeight / 2,
                        tableHeight / 6,
                        watchState.phase + 2);
            double potSize;
            // Amounts are divided by 1000 for display, so a pot of 2500 is formatted from 2.5. A
            // pot of zero or less shows nothing.
            if ((potSize = watchState.potSize() / 1000.0D) > 0.0D) {
                graphics.setColor(Color.white);
                graphics.setFont(graphics.getFont().deriveFont(seatDiameter / 3F));
                drawText(graphics, FrequencyCounter.unshift4(new char[0]) + amountFormat.format(potSize), tableWidth / 2 - tableWidth / 7,
                        borderY + tableHeight / 2 + tableHeight / 5
                                - tableHeight / 32, Color.WHITE, false);
            }
        }
    }

    /**
     * Prefers the model set through setModel; with none, it asks MainTabs for the current state on
     * every call.
     */
    public final GameState getModel() {
        if (model != null)
            return model;
        else
            return MainTabs.currentState();
    }
    
    /**
     * Draws cardsToDraw cards from left to right, using a suitless, rankless Card(-1, -1) for
     * positions past the end of the array. The given y is the cards' reference line, so each card
     * is drawn size pixels above it.
     */
    private static void drawCards(Graphics2D graphics, Card[] cards, int pointX, int pointY, int size, int cardsToDraw) {
        Card filler = new Card(-1, -1);
        for (int index = 0; index < cardsToDraw; index++) {
            GaugePanel.drawCard(graphics, pointX, pointY - size, 
                    index >= cards.length ? filler : cards[index],
                    size);
            // Cards are spaced by one width plus an eighth: a size of 40 steps by 45 pixels.
            pointX += size + (size) / 8;
        }
    }
    
    /**
     * Colours the card by suit: 0 gray, 1 red, 2 blue and 3 green. Any other suit, such as the
     * filler's -1, gets a white face with black text. The label is a rank-dependent prefix plus
     * Card.rankChar, centred horizontally below the top edge.
     */
    public static void drawCard(Graphics gui, int pointX, int pointY, Card card, int size) {
        Graphics2D graphics = (Graphics2D) gui;
        Color fill = Color.white;
        Color borderFill = Color.white;
        if (card.suit == 0)
            fill = MainTabs.grayColor;
        else {
            if (card.suit == 2)
                fill = Color.blue;
            else if (card.suit == 3)
                fill = MainTabs.greenColor;
            else if (card.suit == 1)
                fill = Color.red;
            else {
                fill = Color.white;
                borderFill = Color.black;
            }
        }
        graphics.setColor(Color.black);
        int height;
        // The card is 22/14 as tall as it is wide (size 40 gives 62). The black rectangle is one
        // pixel larger on every side, leaving a border around the gradient face drawn next.
        graphics.fillRect(pointX - 1, pointY - 1, size + 2,
                (height = size * 22 / 14) + 2);
        
        graphics.setPaint(new GradientPaint(pointX, pointY, fill, pointX, pointY
                + size, fill.darker()));
        graphics.fillRect(pointX, pointY, size, height);
        // The label font grows with the card, 48 points for a size of 40, so the text stays in
        // proportion.
        graphics.setFont(labelFont.deriveFont(size * 1.2F));
        graphics.setColor(borderFill);
        String text;
        if (card.rank >= 2 && card.rank <= 9)
            text = FrequencyCounter.unshift5(new char[0]) + Card.rankChar(card.rank);
        else if (card.rank == 12)
            text = FrequencyCounter.unshift6(new char[0]) + Card.rankChar(card.rank);
        else if (card.rank == 13)
            text = FrequencyCounter.unshift7(new char[0]) + Card.rankChar(card.rank);
        else if (card.rank == 11)
            text = FrequencyCounter.unshift8(new char[0]) + Card.rankChar(card.rank);
        else
            text = FrequencyCounter.unshift9(new char[0]) + Card.rankChar(card.rank);
        drawText(graphics, text, pointX + size / 2, pointY + size + size / 3, borderFill, true);
    }
    
    /**
     * Draws one seat at the given top-left corner. The outer ring is black-to-gray unless the seat
     * is the selected one, or selectedIndex is -2 and it is that seat's turn, in which case it is
     * cyan. Inside goes a disc in the seat's palette colour, then the stack text, then, for seat
     * 0, a small puck. Finally comes the seat's bet, placed above seats on the bottom row and
     * below seats on the top row.
     */
    private void drawSeat(GameState watchState, int seat, Graphics2D graphics, int pointX, int pointY, int size, int topBottomPosition) {
        if (seat != this.selectedIndex
                && (this.selectedIndex != -2 || watchState.turn != seat)) {
            graphics.setPaint(new GradientPaint(pointX, pointY, Color.black,
                    pointX + size, pointY + size, Color.GRAY));
            graphics.fillOval(pointX, pointY, size, size);
        } else {
            graphics.setPaint(new GradientPaint(pointX, pointY, Color.cyan,
                    pointX, pointY + size, Color.cyan.darker()));
            graphics.fillOval(pointX, pointY, size, size);
        }
        graphics.setColor(Color.black);
        graphics.setPaint(new GradientPaint(pointX, pointY,
                StrategyPanel.getPaletteColor(seat).brighter(), pointX, pointY + size,
                StrategyPanel.getPaletteColor(seat).darker().darker()));
        // The inner disc is inset by a twelfth of the diameter on each side (54 gives 4 pixels),
        // so a thin band of the outer ring stays visible.
        int borderSize = size / 12;
        graphics.fillOval(pointX + borderSize,
                pointY + borderSize,
                size - (borderSize << 1),
                size - (borderSize << 1));
        graphics.setColor(Color.white);
        String stackText;
        // For a seat whose bit in folded is clear, the remaining stack is shown as limits minus
        // chips in thousandths, e.g. 10000 - 2500 shows 7.5. A folded seat shows a fixed string
        // instead.
        if (!HoldemEquity.isBitSet(watchState.folded, seat)) {
        	stackText = amountFormat.format(((watchState.limits[seat] - watchState.chips[seat]) / 1000.0D));
        }
        else {
        	stackText = FrequencyCounter.unshift15(new char[0]);
        }
        drawText(graphics, stackText, pointX + size / 2,
                pointY + size / 2 + size / 6, Color.WHITE, true);
        
        int textX;
        int textY;
        // textX is the same for both rows; only the height differs, with the text just above a
        // bottom seat or below a top seat.
        if (topBottomPosition == 0) {
            textX = pointX + size / 2 - size / 5;
            textY = pointY - size / 4;
        } else {
            textX = pointX + size / 2 - size / 5;
            textY = pointY + size + size / 3 + size / 8;
        }
        if (seat == 0) {
            // The puck is four tenths of the seat size (54 gives 21) and is placed one and a half
            // puck widths left of the bet text position.
            int dealerPuckDiameter = 4 * size / 10;
            pointX = textX - dealerPuckDiameter - dealerPuckDiameter / 2;
            graphics.setPaint(new GradientPaint(pointX,
                    textY,
                    Color.GRAY,
                    pointX,
                    textY + dealerPuckDiameter, Color.black));
            graphics.fillOval(pointX, textY, dealerPuckDiameter, dealerPuckDiameter);
            graphics.setColor(Color.white);
            graphics.drawString(FrequencyCounter.unshift16(new char[0]), pointX + dealerPuckDiameter / 4, textY
                    + 4 * dealerPuckDiameter / 5);
        }
        
        graphics.setColor(Color.white);
        double betInPot;
        // A seat's bet is shown only when chipsAbove gives a positive amount, scaled by 1000 like
        // the other amounts.
        if ((betInPot = watchState.chipsAbove(seat) / 1000.0D) > 0.0D) {
            drawText(graphics, amountFormat.format(betInPot), textX, textY, Color.white, false);
        }
    }
    
    /**
     * Draws text with a one-pixel outline so it reads on any background. Four copies offset
     * diagonally are drawn in a contrasting colour, then the fill colour on top. With centerAlign,
     * x moves left by half the string width in the current font.
     */
    private static void drawText(Graphics2D graphics, String text, int pointX, int pointY, Color fillColor, boolean centerAlign) {
        if (centerAlign)
            pointX -= graphics.getFontMetrics(graphics.getFont())
                    .stringWidth(text) / 2;
        // This is a reference comparison, so only the Color.WHITE constant (the same object as
        // Color.white) gets a black outline. Any other colour object, even an equal white one,
        // gets a white outline.
        if (fillColor == Color.WHITE)
            graphics.setColor(Color.BLACK);
        else
            graphics.setColor(Color.WHITE);
        graphics.drawString(text, pointX - 1, pointY - 1);
        graphics.drawString(text, pointX - 1, pointY + 1);
        graphics.drawString(text, pointX + 1, pointY - 1);
        graphics.drawString(text, pointX + 1, pointY + 1);
        graphics.setColor(fillColor);
        graphics.drawString(text, pointX, pointY);
    }
}
