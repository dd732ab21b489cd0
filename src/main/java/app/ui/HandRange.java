package app.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Range of two-card hands: one weight for each of the 1326 combos. Combo i holds the cards whose ordinals
 * (rank + 13 * suit) are hi > lo with i = hi * (hi - 1) / 2 + lo.
 */
public class HandRange {
    private static final Card[] deck = new Card[52];
    private static final Card[][] pairs = new Card[1326][];

    public double[] weights;
    double[] secondary;
    double[] payoffs;
    List candidates;
    Card[] blockedCards;
    HashMap presets = new HashMap();

    static {
        for (int i = 0; i < 52; i++) {
            HandRange.deck[i] = new Card((i % 13 == 12) ? 1 : i % 13 + 2, i / 13);
        }
        for (int hi = 1; hi < 52; hi++) {
            for (int lo = 0; lo < hi; lo++) {
                HandRange.pairs[HandRange.indexOf(hi, lo)] = new Card[] {HandRange.deck[hi], HandRange.deck[lo]};
            }
        }
    }

    public HandRange() {
        this.weights = new double[1326];
    }
    /**
     * Copies the other range, including its secondary weights
     */
    public HandRange(HandRange other) {
        this.weights = new double[1326];
        if (other.secondary != null) {
            this.secondary = Arrays.copyOf(other.secondary, 1326);
        }
        this.copyFrom(other);
    }
    /**
     * Creates a range with the given array as the primary range
     */
    public HandRange(double[] weights) {
        this.weights = weights;
    }
    /**
     * Combo index of two card ordinals, in either order
     */
    public static int indexOf(int c1, int c2) {
        int hi = Math.max(c1, c2);
        return hi * (hi - 1) / 2 + Math.min(c1, c2);
    }
    /**
     * Combo index of a four-character hand code such as "AhKs"
     */
    public static int parse(String code) {
        return HandRange.indexOf(Card.rankIndex(code.charAt(0)) + 13 * Card.suitIndex(code.charAt(1)),
                Card.rankIndex(code.charAt(2)) + 13 * Card.suitIndex(code.charAt(3)));
    }
    /**
     * The two cards of combo i
     */
    public static Card[] cardsAt(int i) {
        return HandRange.pairs[i];
    }
    /**
     * Sets to 0 all the combinations that involve any of the given cards
     */
    public void removeCards(Card[] deadCards) {
        for (int i = 0; i < 1326; i++) {
            for (Card c : deadCards) {
                if (c.sameAs(HandRange.pairs[i][0]) || c.sameAs(HandRange.pairs[i][1])) {
                    this.weights[i] = 0;
                    break;
                }
            }
        }
    }
    /**
     * Copies the other range onto this
     */
    public void copyFrom(HandRange other) {
        if (other == null) {
            return;
        }
        System.arraycopy(other.weights, 0, this.weights, 0, 1326);
    }
    /**
     * Writes the cards of combo i into cards[0..1]
     */
    public Card[] decodeCards(int index, Card[] cards) {
        cards[0] = HandRange.pairs[index][0];
        cards[1] = HandRange.pairs[index][1];
        return cards;
    }
    /**
     * Image indices of the two cards of every non-zero-weight hand
     */
    public int[][] toCardArrays() {
        Card[][] groups = this.cardGroups();
        int[][] cards = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            cards[i] = new int[] {groups[i][0].imageIndex(), groups[i][1].imageIndex()};
        }
        return cards;
    }
    /**
     * The same cards as toCardArrays, two bytes a hand
     */
    public byte[] toBytes() {
        int[][] arrays = this.toCardArrays();
        byte[] bytes = new byte[arrays.length << 1];
        for (int i = 0; i < arrays.length; i++) {
            bytes[i << 1] = (byte) arrays[i][0];
            bytes[(i << 1) + 1] = (byte) arrays[i][1];
        }
        return bytes;
    }
    /**
     * Weights of the non-zero-weight hands, in the order of toCardArrays
     */
    public double[] nonZeroValues() {
        int n = 0;
        for (double d : this.weights) {
            if (d > 0) {
                n++;
            }
        }
        double[] values = new double[n];
        n = 0;
        for (double d : this.weights) {
            if (d > 0) {
                values[n++] = d;
            }
        }
        return values;
    }
    /**
     * Cards of the non-zero-weight hands, in the order of nonZeroValues
     */
    public Card[][] cardGroups() {
        ArrayList groups = new ArrayList();
        for (int i = 0; i < 1326; i++) {
            if (this.weights[i] > 0) {
                groups.add(new Card[] {HandRange.pairs[i][0], HandRange.pairs[i][1]});
            }
        }
        return (Card[][]) groups.toArray(new Card[groups.size()][]);
    }

    public void fillAll() {
        Arrays.fill(this.weights, 1.0);
    }
    /**
     * Empties the range and drops the weights kept by startUpdate
     */
    public void clear() {
        Arrays.fill(this.weights, 0);
        this.secondary = null;
    }

    public void clearWeights() {
        Arrays.fill(this.weights, 0);
    }
    /**
     * The first call keeps the weights; later calls bring them back, so a selection can be masked again
     */
    public void startUpdate() {
        if (this.secondary == null) {
            this.secondary = this.weights.clone();
        } else {
            System.arraycopy(this.secondary, 0, this.weights, 0, this.weights.length);
        }
    }

    public double totalWeight() {
        double total = 0;
        for (double d : this.weights) {
            if (d > 0) {
                total += d;
            }
        }
        return total;
    }
    /**
     * Scales the weights so that the largest is 1
     */
    public void normalize() {
        double max = 0;
        for (double d : this.weights) {
            max = Math.max(max, d);
        }
        if (max > 0) {
            for (int i = 0; i < this.weights.length; i++) {
                this.weights[i] /= max;
            }
        }
    }
    /**
     * Multiplies each weight by the base range's weight of the same hand
     */
    public HandRange combine(HandRange base) {
        for (int i = 0; i < this.weights.length; i++) {
            this.weights[i] *= base.weights[i];
        }
        return this;
    }

    public void setValues(double[] values) {
        System.arraycopy(values, 0, this.weights, 0, this.weights.length);
    }

    public void addWeight(Card[] cards, double weight) {
        this.weights[HandRange.indexOf(cards[0].ordinal(), cards[1].ordinal())] += weight;
    }

    public void setCodeWeight(String code, double weight) {
        this.weights[HandRange.parse(code)] = weight;
    }
    /**
     * Sets every combo of a hand class ("AK", "AKs", "AKo", "AA"); a four-character code sets one combo
     */
    public void addCode(String code, double weight) {
        if (code.length() >= 4) {
            this.setCodeWeight(code, weight);
            return;
        }
        int r0 = Card.rankIndex(code.charAt(0));
        int r1 = Card.rankIndex(code.charAt(1));
        boolean suited = code.length() > 2 && code.charAt(2) == 's';
        boolean offsuit = code.length() > 2 && code.charAt(2) == 'o';
        for (int s0 = 0; s0 < 4; s0++) {
            for (int s1 = 0; s1 < 4; s1++) {
                if ((r0 == r1 && s0 >= s1) || (suited && s0 != s1) || (offsuit && s0 == s1)) {
                    continue;
                }
                this.weights[HandRange.indexOf(r0 + 13 * s0, r1 + 13 * s1)] = weight;
            }
        }
    }
    /**
     * Hand groups on a three-card board. Pairs and flushes are listed only where the board allows them.
     */
    public ArrayList<NamedValue> handsForThree(Card[] board, int distinctRanks, int maxSuitCount) {
        return this.groupHands(board, distinctRanks < 3, maxSuitCount >= 3, maxSuitCount >= 2, true);
    }
    /**
     * Hand groups on a four-card board
     */
    public ArrayList<NamedValue> handsForFour(Card[] board, int distinctRanks, int distinctSuitCount) {
        return this.groupHands(board, distinctRanks < 4, distinctSuitCount <= 2, distinctSuitCount < 4, true);
    }
    /**
     * Hand groups on a five-card board, where no draw is left
     */
    public ArrayList<NamedValue> handsForOther(Card[] board, int distinctRanks, int maxSuitCount) {
        return this.groupHands(board, distinctRanks < board.length, maxSuitCount >= 3, false, false);
    }
    /**
     * Puts each live hand into the first group it belongs to, keeps the group's combos in presets under the group's
     * name, and returns each non-empty group with its share of the range's weight.
     */
    private ArrayList<NamedValue> groupHands(Card[] board, boolean paired, boolean flush, boolean flushDraw, boolean draws) {
        String[] names = {FrequencyCounter.unshift24(new char[] {}), FrequencyCounter.unshift25(new char[] {}),
                FrequencyCounter.unshift26(new char[] {}), FrequencyCounter.unshift27(new char[] {}),
                FrequencyCounter.unshift28(new char[] {}), FrequencyCounter.unshift29(new char[] {}),
                FrequencyCounter.unshift30(new char[] {}), FrequencyCounter.unshift31(new char[] {}),
                FrequencyCounter.unshift32(new char[] {}), FrequencyCounter.unshift33(new char[] {}),
                FrequencyCounter.unshift34(new char[] {}), FrequencyCounter.unshift35(new char[] {}),
                FrequencyCounter.unshift36(new char[] {}), FrequencyCounter.unshift37(new char[] {}),
                FrequencyCounter.unshift38(new char[] {})};
        boolean[] shown = {paired, paired, flush, true, true, true, true, true, true, true, flushDraw, draws, true, true, true};
        double[] sums = new double[names.length];
        double total = 0;
        for (int i = 0; i < 1326; i++) {
            Card[] hole = HandRange.pairs[i];
            if (this.weights[i] <= 0 || HoldemEquity.containsCard(hole[0], board) || HoldemEquity.containsCard(hole[1], board)) {
                continue;
            }
            int group = 0;
            while (!shown[group] || !HandRange.inGroup(group, hole, board)) {
                group++;
            }
            sums[group] += this.weights[i];
            total += this.weights[i];
            if (!this.presets.containsKey(names[group])) {
                this.presets.put(names[group], new HashSet());
            }
            ((HashSet) this.presets.get(names[group])).add(Integer.valueOf(i));
        }
        ArrayList<NamedValue> groups = new ArrayList<NamedValue>();
        for (int group = 0; group < names.length; group++) {
            if (sums[group] > 0) {
                groups.add(new NamedValue(names[group], sums[group] / total));
            }
        }
        return groups;
    }

    private static boolean inGroup(int group, Card[] hole, Card[] board) {
        switch (group) {
            case 0: return PokerHand.hasFourOfAKind(hole, board);
            case 1: return PokerHand.hasFullHouse(hole, board);
            case 2: return PokerHand.hasFlush(hole, board);
            case 3: return PokerHand.hasStraight(hole, board);
            case 4: return PokerHand.hasThreeOfAKind(hole, board) || PokerHand.isPairOnBoard(hole, board);
            case 5: return PokerHand.hasTwoPairWithBoard(hole, board);
            case 6: return PokerHand.isOverpair(hole, board);
            case 7: return PokerHand.pairsWithBoardHigh(hole, board);
            case 8: return PokerHand.beatsBoardHigh(hole, board);
            case 9: return PokerHand.sharesRankWithBoard(hole, board);
            case 10: return PokerHand.hasFourSuited(hole, board);
            case 11: return PokerHand.hasFourToStraight(hole, board);
            case 12: return PokerHand.hasOverCards(hole, board);
            case 13: return PokerHand.hasAce(hole);
            default: return true;
        }
    }
    /**
     * Puts the range on the clipboard as the "code:value" list that RangeGrid reads back
     */
    public void copyToClipboard(String input, boolean withZeros) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(this.exportText(withZeros)), null);
    }
    /**
     * Writes the range as the "code:value" list that RangeGrid reads back into the file name in the folder path
     */
    public void writeToFile(String input, String path, String name, boolean withZeros) {
        try {
            Files.write(new File(path, name).toPath(), this.exportText(withZeros).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Settings.depth picks the values: 1 the weights scaled to a largest of 1, 2 the payoffs, otherwise the weights
     */
    private String exportText(boolean withZeros) {
        double[] values = this.weights;
        if (Settings.depth == 2 && this.payoffs != null) {
            values = this.payoffs;
        } else if (Settings.depth == 1) {
            HandRange scaled = new HandRange(this.weights.clone());
            scaled.normalize();
            values = scaled.weights;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1326; i++) {
            if (withZeros || this.weights[i] > 0) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(HandRange.pairs[i][0]).append(HandRange.pairs[i][1]).append(':').append(values[i]);
            }
        }
        return text.toString();
    }
}
