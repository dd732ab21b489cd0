/*
 * Charts several hand ranges in a window. Each series' candidates form a step line: every step is
 * as wide as the candidate's cost share of the series total and as high as its score. The
 * constructor starts HoldemEquity.runSampling on a new thread with this panel. redraw turns the
 * current candidate lists into paths and cached transparent images, and paintComponent layers
 * those images over a grid with a legend. Mouse moves pick the candidate under the cursor in each
 * series so the legend can show its cards, and window geometry persists in static fields from one
 * window to the next.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;

public final class EquityPanel extends JPanel implements ComponentListener, MouseMotionListener {
    /**
     * Entries are HandRange; redraw reads each one's candidates list under that list's own lock.
     */
    List series;
    /**
     * Width denominator per series: a candidate spans cost / totals[i] of the plot width, so when
     * totals[i] equals the sum of costs the steps cover the whole plot.
     */
    double[] totals;
    /**
     * Per-series value printed under each legend label through percentFormat.
     */
    double[] weights;
    private int[] colorIndex;
    /**
     * Set by CloseListener when the window closes.
     */
    boolean closed;
    long lastTick;
    Card[] hole;
    /**
     * Card indices of the candidate under the cursor, one entry per series; an entry stays null
     * until the cursor first lands on one of that series' steps.
     */
    private int[][] highlights;
    private Path2D.Double[] paths;
    /**
     * Cached rendering of each path, sized to the plot area at the time of the last redraw.
     */
    private BufferedImage[] images;
    /**
     * Last window position and size, shared by all panels; a width of -1 means none is saved yet,
     * and show then picks a scaled default.
     */
    static int windowX = 250;
    static int windowY = 100;
    static int windowWidth = -1;
    static int windowHeight = -1;
    private static Card[] allCards;
    private long startTime;
    private long interval;
    private long createdAt;
    /**
     * componentResized clears this so a redraw already running returns early; redraw sets it back
     * to true on entry.
     */
    boolean live;
    private static NumberFormat percentFormat;
    /**
     * Time of the last handled mouse move, used to drop moves that come within 25 ms of it.
     */
    private static long lastMouseTime;
    private static Point mouse;

    static {
        EquityPanel.allCards = new Card[52];
        EquityPanel.lastMouseTime = 0L;
        int rank;
        // Index i gets rank i/4+2 and suit i%4, with 14 stored as rank 1, so i=5 is rank 3, suit 1
        // and indices 48 to 51 hold rank 1.
        for (int i = 0; i < 52; ++i) {
            if ((rank = i / 4 + 2) == 14) {
                rank = 1;
            }
            EquityPanel.allCards[i] = new Card(rank, i % 4);
        }
        // US symbols keep the decimal separator the same whatever the default locale.
        EquityPanel.percentFormat = new DecimalFormat(FrequencyCounter.unshift5(new char[0]), new DecimalFormatSymbols(Locale.US));
    }

    public EquityPanel(final List series, final int[] colorIndex, final Card[] hole) {
        this.closed = false;
        this.series = new ArrayList();
        this.lastTick = 0L;
        this.startTime = 0L;
        this.interval = 1000L;
        this.createdAt = System.currentTimeMillis();
        this.live = true;
        this.addMouseMotionListener(this);
        this.addComponentListener(this);
        this.series = series;
        this.hole = hole;
        this.colorIndex = colorIndex;
        this.paths = new Path2D.Double[series.size()];
        this.images = new BufferedImage[series.size()];
        this.highlights = new int[colorIndex.length][];
        this.totals = new double[series.size()];
        this.weights = new double[this.totals.length];
        this.startTime = System.currentTimeMillis();
        // Sampling starts at once, before show(), and receives this panel as both arguments.
        new Thread(new SimulationTask(this, this)).start();
    }

    /**
     * Rebuilds each series' path and image from its current candidates and returns the finish
     * time. The panel monitor lets only one redraw run at a time, and the list lock holds each
     * list still while it is walked. If live turns false mid-walk, the method returns at once:
     * that series and later ones keep their old images and no repaint is requested.
     */
    public final synchronized long redraw() {
        // Margins are 8% of the height above and below and 12% of the width on each side; a 1000
        // by 500 panel gives a 760 by 420 plot starting at (120, 40).
        final double top = this.getHeight() * 0.08;
        final double plotHeight = this.getHeight() - top * 2.0;
        final double left = this.getWidth() * 0.12;
        final double plotWidth = this.getWidth() - left * 2.0;
        this.live = true;
        for (int i = 0; i < this.series.size(); ++i) {
            if (((HandRange) this.series.get(i)).candidates != null) {
                final List candidates = ((HandRange) this.series.get(i)).candidates;
                synchronized (candidates) {
                    final Path2D.Double path2D = new Path2D.Double();
                    final double total = this.totals[i];
                    double previousY = -1.0;
                    double x = 0.0;
                    // Y is flipped so a score of 1 sits at the top (0) and a score of 0 at the
                    // bottom; coordinates are relative to the plot's corner, and an empty list
                    // would throw here.
                    path2D.moveTo(0.0, plotHeight - ((Candidate) candidates.get(0)).score * plotHeight);
                    for (final Candidate candidate : (List<Candidate>) candidates) {
                        if (!this.live) {
                            return System.currentTimeMillis();
                        }
                        // Cost 2, total 20 and a plot width of 760 give a step 76 pixels wide.
                        final double step = candidate.cost / total * plotWidth;
                        // Adds the riser from the previous level; previousY starts at -1, so the
                        // first candidate, already reached by moveTo, gets none.
                        if (previousY > 0.0) {
                            path2D.lineTo(x, plotHeight - candidate.score * plotHeight);
                        }
                        path2D.lineTo(x + step, plotHeight - candidate.score * plotHeight);
                        previousY = plotHeight - candidate.score * plotHeight;
                        x += step;
                    }
                    this.paths[i] = path2D;
                    final BufferedImage bufferedImage;
                    final Graphics2D imageGraphics;
                    (imageGraphics = (bufferedImage = new BufferedImage((int) plotWidth, (int) plotHeight, BufferedImage.TYPE_INT_ARGB)).createGraphics()).setBackground(new Color(0, 0, 0, 0));
                    imageGraphics.setColor(StrategyPanel.getPaletteColor(this.colorIndex[i]));
                    imageGraphics.setStroke(new BasicStroke(this.getWidth() / 700.0f));
                    imageGraphics.draw(path2D);
                    imageGraphics.dispose();
                    this.images[i] = bufferedImage;
                }
            }
        }
        // repaint only schedules painting on the event thread.
        this.repaint();
        return System.currentTimeMillis();
    }

    @Override
    public final void show() {
        final JFrame frame = new JFrame(FrequencyCounter.unshift1(new char[0]));
        frame.addWindowListener(new CloseListener(this, frame));
        if (EquityPanel.windowWidth < 0) {
            // Default size is 750 by 550 times Launcher.scale, used until a closed window saves
            // its own size.
            EquityPanel.windowWidth = (int) (750.0f * Launcher.scale);
            EquityPanel.windowHeight = (int) (550.0f * Launcher.scale);
        }
        frame.setLocation(EquityPanel.windowX, EquityPanel.windowY);
        this.setOpaque(true);
        frame.setContentPane(this);
        frame.setIconImages(ImageAssets.images);
        frame.setPreferredSize(new Dimension(EquityPanel.windowWidth, EquityPanel.windowHeight));
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Paints in layers: the white plot area, a faint grid of nine lines each way, the cached
     * series images, the cursor line, the legend, a black border and then the two axis labels.
     */
    @Override
    protected final void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);
        final Graphics2D graphics2D = (Graphics2D) graphics;
        final double top = this.getHeight() * 0.08;
        final double plotHeight = this.getHeight() - top * 2.0;
        final Color color = new Color(0.0f, 0.0f, 0.0f, 0.25f);
        final double left = this.getWidth() * 0.12;
        final double plotWidth = this.getWidth() - left * 2.0;
        graphics2D.setRenderingHints(MainTabs.textHints);
        graphics2D.setColor(Color.white);
        graphics2D.fillRect((int) left, (int) top, (int) (this.getWidth() - left * 2.0), (int) (this.getHeight() - top * 2.0));
        graphics2D.setColor(color);
        graphics2D.setStroke(new BasicStroke(this.getWidth() / 1200.0f));
        for (int i = 1; i < 10; ++i) {
            final double dy = plotHeight / 10.0 * i;
            final double dx = plotWidth / 10.0 * i;
            // The middle horizontal line is skipped here and drawn once after the loop.
            if (i != 5) {
                graphics2D.draw(new Line2D.Double(left, top + dy, left + plotWidth, top + dy));
            }
            graphics2D.draw(new Line2D.Double(left + dx, top, left + dx, top + plotHeight));
        }
        graphics2D.draw(new Line2D.Double(left, top + plotHeight / 2.0, left + plotWidth, top + plotHeight / 2.0));
        for (int j = 0; j < this.series.size(); ++j) {
            if (((HandRange) this.series.get(j)).candidates != null) {
                this.series.get(j);
                final Color paletteColor = StrategyPanel.getPaletteColor(this.colorIndex[j]);
                graphics2D.setColor(paletteColor);
                // An image stays null until redraw has handled its series, so nothing is drawn for
                // that series yet.
                if (this.images[j] != null) {
                    graphics2D.drawImage(this.images[j], (int) left, (int) top, null);
                }
            }
        }
        graphics2D.setStroke(new BasicStroke(this.getWidth() / 1100.0f));
        graphics2D.setColor(Color.black);
        if (EquityPanel.mouse != null) {
            // Keeps the cursor line inside the plot's horizontal range.
            final double cursorX = Math.min(left + plotWidth, Math.max(left, EquityPanel.mouse.getX()));
            graphics2D.draw(new Line2D.Double(cursorX, top, cursorX, plotHeight + top));
        }
        // The legend column starts just right of the plot; its squares shrink when more than six
        // series share it.
        this.drawLegend(graphics2D, plotWidth + left * 1.05, top, (this.series.size() > 6) ? (plotWidth / 50.0) : (plotWidth / 30.0));

        graphics2D.setColor(Color.black);
        graphics2D.drawRect((int) left, (int) top, (int) (this.getWidth() - left * 2.0), (int) (this.getHeight() - top * 2.0));
        final int fontSize = (int) Math.round(plotWidth / 50.0);
        graphics2D.setFont(new Font(FrequencyCounter.unshift2(new char[0]), Font.BOLD, fontSize));
        final double labelY = this.getHeight() / 2.0 + fontSize * 1.7;
        final String verticalLabel = FrequencyCounter.unshift3(new char[0]);
        final double labelX = left / 2.0;
        // Draw the vertical axis label rotated by 270 degrees
        graphics2D.translate((float) labelX, (float) labelY);
        graphics2D.rotate(Math.toRadians(270.0));
        graphics2D.drawString(verticalLabel, 0, 0);
        // Rotation and translation are undone in reverse order, so later drawing uses the
        // unchanged transform.
        graphics2D.rotate(-Math.toRadians(270.0));
        graphics2D.translate(-(float) labelX, -(float) labelY);
        // The horizontal axis label sits below the plot, offset by top/1.8, and roughly centred.
        graphics2D.drawString(FrequencyCounter.unshift4(new char[0]), (int) (this.getWidth() / 2.0 - fontSize * 1.5), (int) (top + plotHeight + top / 1.8));
    }

    /**
     * Draws the highlighted candidate's cards below the legend row's two text lines, each card
     * spaced by its width plus a ninth. The indices refer to allCards when
     * StrategyPanel.isSpecialCurrent() is true and to OmahaRange.deck otherwise.
     */
    private void drawHoleCards(final Graphics2D graphics2D, final double x, final double y, final double size, final double textHeight, final int index) {
        if (this.highlights[index] != null) {
            final int[] cardIndices = this.highlights[index];
            final Card[] cards = (StrategyPanel.isSpecialCurrent() ? EquityPanel.allCards : OmahaRange.deck);
            final int cardSize = (int) (size * 1.0);
            int cardX = (int) x;
            final int cardY = (int) (y + textHeight + size + textHeight);
            final int length = cardIndices.length;
            for (int i = 0; i < length; ++i) {
                GaugePanel.drawCard(graphics2D, cardX, cardY, cards[cardIndices[i]], cardSize);
                cardX += cardSize + cardSize / 9;
            }
        }
    }

    /**
     * Draws one row per series, 4 × size tall: a coloured square, the label from
     * SizeFieldsPanel.labelFor, the weight on the next line, then the highlighted cards. Text size
     * is size/1.6, so a 20-pixel square gives 13-point text.
     */
    private void drawLegend(final Graphics2D graphics2D, final double x, final double y, final double size) {
        final int textSize = (int) Math.round(size / 1.6);
        final Font font = new Font(FrequencyCounter.unshift6(new char[0]), Font.BOLD, textSize);
        double rowY = y;
        int j = 0;
        for (final int colorId : this.colorIndex) {
            graphics2D.setFont(font);
            final Color paletteColor = StrategyPanel.getPaletteColor(colorId);
            final String label = SizeFieldsPanel.labelFor(StrategyPanel.playerCount, colorId);
            final String weightText = EquityPanel.percentFormat.format(this.weights[j]);
            graphics2D.setColor(paletteColor);
            graphics2D.fill(new Rectangle2D.Double(x, rowY, size, size));
            graphics2D.setColor(Color.black);
            graphics2D.drawString(label, (int) (x + size * 1.2), (int) (rowY + (double) textSize));
            graphics2D.drawString(weightText, (int) (x + size * 1.2), (int) (rowY + (double) textSize + size));
            this.drawHoleCards(graphics2D, x, rowY, size, (double) textSize, j);
            ++j;
            rowY += size * 4.0;
        }
    }

    @Override
    public final void mouseDragged(final MouseEvent mouseEvent) {
    }

    /**
     * For each series, finds the first candidate whose cumulative step end passes the cursor x,
     * using the same widths as redraw, and stores its indices for the legend. With left 120, plot
     * 760 and ten candidates of cost 10 out of 100, the steps end at 196, 272 and 348, so x=300
     * selects the third.
     */
    @Override
    public final void mouseMoved(final MouseEvent mouseEvent) {
        // Moves closer than 25 ms to the last handled one are dropped unless isSpecialCurrent() is
        // true.
        if (!StrategyPanel.isSpecialCurrent() && System.currentTimeMillis() - EquityPanel.lastMouseTime < 25L) {
            return;
        }
        EquityPanel.lastMouseTime = System.currentTimeMillis();
        final double mouseX = mouseEvent.getX();
        final double left = this.getWidth() * 0.12;
        final double plotWidth = this.getWidth() - left * 2.0;
        for (int i = 0; i < this.colorIndex.length; ++i) {
            final List candidates;
            if ((candidates = ((HandRange) this.series.get(i)).candidates) != null) {
                // Starts at the plot's left edge because event coordinates are relative to the
                // panel.
                double x = left;
                final double total = this.totals[i];
                try {
                    final Iterator iterator = candidates.iterator();
                    while (iterator.hasNext()) {
                        final Candidate candidate = (Candidate) iterator.next();
                        if ((x += candidate.cost / total * plotWidth) > mouseX) {
                            this.highlights[i] = candidate.indices;
                            System.lineSeparator();
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                }
            }
        }
        EquityPanel.mouse = mouseEvent.getPoint();
        this.repaint();
    }

    /**
     * Redraws on a new thread so the event thread is not blocked. Clearing live first stops a
     * redraw already in progress; this redraw then waits for the monitor and rebuilds the images
     * at the new size.
     */
    @Override
    public final void componentResized(final ComponentEvent componentEvent) {
        new Thread(() -> {
            this.live = false;
            this.redraw();
        }).start();
    }

    @Override
    public final void componentMoved(final ComponentEvent componentEvent) {
    }

    @Override
    public final void componentShown(final ComponentEvent componentEvent) {
    }

    @Override
    public final void componentHidden(final ComponentEvent componentEvent) {
    }
}
