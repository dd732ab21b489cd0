/*
 * Holds one displayed result, with its cards, a weight, a percent in hundredths of a percent
 * (10000 meaning 100%), a sequence order and an equity, plus the comparators that sort such
 * entries. The static sortMode picks the comparator, and ResultSet also reads sortMode when
 * placing entries.
 */
package app.ui;

import java.util.Comparator;

final class Result {
    public static GameState evaluator;
    double weight;
    int percent;
    int order;

    double equity;
    boolean selected = false;

    Card[] cards;

    /**
     * 1 sorts by percent descending, 2 by order ascending, 3 by equity descending, and any other
     * value by weight times percent descending.
     */
    static int sortMode = 1;
    private static Comparator byPercent = (Comparator<Result>) (p, q) -> {
        return q.percent - p.percent;
    };
    private static Comparator byOrder = (Comparator<Result>) (p, q) -> {
        return p.order - q.order;
    };
    private static Comparator byEquity = (Comparator<Result>) (p, q) -> {
        return p.equity > q.equity ? -1 : (p.equity == q.equity ? 0 : 1);
    };
    private static Comparator byWeighted = (Comparator<Result>) (p, q) -> {
        final double p1 = p.weight * p.percent;
        final double q1 = q.weight * q.percent;
        return p1 > q1 ? -1 : (p1 == q1 ? 0 : 1);
    };

    public Result(final double weight, final Card[] cards, final int percent, final int order) {
        this.weight = weight;
        // The array length comes from StrategyPanel.getSizeMode(), so the argument must hold at
        // least that many cards; new Card objects are created, and later edits through
        // ResultSet.add leave the caller's cards alone.
        this.cards = new Card[StrategyPanel.getSizeMode()];
        for (int i = 0; i < this.cards.length; ++i) {
            this.cards[i] = new Card(cards[i].rank, cards[i].suit);
        }
        this.percent = percent;
        this.order = order;
    }

    public final double getPercent() {
        // Scales hundredths of a percent to a fraction, so 2500 gives 0.25.
        return this.percent / 10000.0;
    }

    /**
     * Formats to one decimal, rounding on the hundredths digit: 1234 gives 12 with tenth 3, 1256
     * gives 12 with tenth 6, and 1296 rounds up to 13 whole. Values from 9995 upward return a
     * fixed string.
     */
    public static final String formatPercent(final int value) {
        if (value >= 9995) {
            return FrequencyCounter.unshift26(new char[0]);
        }
        final int remainder;
        if ((remainder = value % 100) % 10 >= 5) {
            final int tenths;
            if ((tenths = remainder / 10 + 1) == 10) {
                return new StringBuilder(String.valueOf(value / 100 + 1)).append(FrequencyCounter.unshift27(new char[0])).toString();
            }
            return new StringBuilder(String.valueOf(value / 100)).append(FrequencyCounter.unshift28(new char[0])).append(tenths).append("%").toString();
        } else {
            final int tenths = remainder / 10;
            return new StringBuilder(String.valueOf(value / 100)).append(FrequencyCounter.unshift29(new char[0])).append(tenths).append("%").toString();
        }
    }

    public final String percentText() {
        return formatPercent(this.percent);
    }

    @Override
    public final String toString() {
        // Joins the cards, a separator, the formatted percent, then the weight and the equity with
        // commas.
        return new StringBuilder(String.valueOf(Card.formatCards(this.cards))).append(FrequencyCounter.unshift30(new char[0])).append(this.percentText()).append(",").append(this.weight).append(",").append(this.equity).toString();
    }

    public static final Comparator comparator() {
        if (Result.sortMode == 1) {
            return Result.byPercent;
        }
        if (Result.sortMode == 2) {
            return Result.byOrder;
        }
        if (Result.sortMode == 3) {
            return Result.byEquity;
        }
        return Result.byWeighted;
    }
}
