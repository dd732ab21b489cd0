/*
 * Holds a weight for each of the 270,725 four-card hands, with one slot per hand index. The static
 * block builds shared tables: the deck, the base-52 encoding of each sorted hand, a reverse map
 * from encoding to index, and groups of hands that HandEvaluator.rankCards scores alike. Instance
 * methods use these tables to move between indices, encodings and Card objects. The static loaders
 * read hand-list files whose lines are converted to group indices through the same lookup path.
 * Static field initializers run before the static block, so the arrays and maps already exist when
 * initTables fills them.
 */
package app.ui;

import app.io.AppDirectory;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongIntHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Range with 4 cards per hand. Contains static tables such as the deck and the Omaha hand list.
 */
public final class OmahaRange extends HandRange {
    /**
     * This is created before the static block runs; its weights array is allocated here and only
     * set to 1 once the tables are built.
     */
    static OmahaRange fullRange = new OmahaRange();
    /**
     * handCounts[g] is the number of hand indices in group g, handIndex maps a hand index to its
     * group, and handGroups[g] lists those hand indices in ascending order.
     */
    static int[] handCounts;
    static int[] handIndex;
    static gnu.trove.list.array.TIntArrayList[] handGroups;
    private static int[] omahaList;
    private static HashMap cacheByName = new HashMap();
    private static TIntIntHashMap indexByCombo = new TIntIntHashMap();
    /**
     * There are 52·51·50·49/24 = 270,725 ways to pick four distinct cards, which is exactly the
     * number of slots the nested loops in initTables fill.
     */
    static int[] combos = new int[270725];
    public static Card[] deck = new Card[52];
    private static char[] emptyChars;
    private static int[] cardScratch;

    static {
        OmahaRange.initTables();
        Arrays.fill(OmahaRange.fullRange.weights, 1);
        OmahaRange.emptyChars = new char[] {};
        // The scratch array is static, so every decodeCards call on any instance writes into the
        // same four slots.
        OmahaRange.cardScratch = new int[4];
    }

    /**
     * Populates the deck, the 270,725 four-card combos and their index lookup, and (on first load) the canonical-hand
     * table.
     */
    private static void initTables() {
        Card c;
        for (int i = 0; i < 52; i++) {
            c = new Card(0, 0);
            // Ordinal i maps to suit i / 13 and rank i % 13 + 2, with 14 stored as 1. For example,
            // i = 12 gives suit 0 and rank 1, and i = 13 gives suit 1 and rank 2.
            c.rank = i % 13 + 2;
            if (c.rank == 14) {
                c.rank = 1;
            }
            c.suit = i / 13;
            OmahaRange.deck[i] = c;
        }
        int index = 0;
        // Because c1 < c2 < c3 < c4, every hand is encoded once, as the base-52 number c1c2c3c4.
        // For cards 0,1,2,3 that is ((0·52+1)·52+2)·52+3 = 2811, stored at index 0, and the
        // encodings grow with the index.
        for (int c1 = 0; c1 < 52; c1++) {
            int hash1 = c1;
            for (int c2 = c1 + 1; c2 < 52; c2++) {
                int hash2 = hash1 * 52 + c2;
                for (int c3 = c2 + 1; c3 < 52; c3++) {
                    int hash3 = hash2 * 52 + c3;
                    for (int c4 = c3 + 1; c4 < 52; c4++) {
                        OmahaRange.combos[index] = hash3 * 52 + c4;
                        OmahaRange.indexByCombo.put(OmahaRange.combos[index], index);
                        index++;
                    }
                }
            }
        }
        // Group tables are built only while handCounts is unset. The same loop order repeats, so
        // comboIndex matches the index given to each hand above.
        if (OmahaRange.handCounts == null) {
            OmahaRange.handCounts = new int[16432];
            OmahaRange.handIndex = new int[270725];
            OmahaRange.handGroups = new gnu.trove.list.array.TIntArrayList[16432];
            int[] hand = new int[4];
            int[] keyCards = new int[4];
            int[] suitCounts = new int[4];
            int size = 0;
            int comboIndex = 0;
            TLongIntHashMap handValues = new TLongIntHashMap();
            for (int c1 = 0; c1 < 52; c1++) {
                hand[0] = c1;
                for (int c2 = c1 + 1; c2 < 52; c2++) {
                    hand[1] = c2;
                    for (int c3 = c2 + 1; c3 < 52; c3++) {
                        hand[2] = c3;
                        for (int c4 = c3 + 1; c4 < 52; c4++) {
                            hand[3] = c4;
                            long value = HandEvaluator.rankCards(hand, keyCards, 4, suitCounts, 0);
                            // A new group number is given the first time rankCards returns a
                            // value, so group numbers follow the order in which values first
                            // appear.
                            if (!handValues.containsKey(value)) {
                                handValues.put(value, size);
                                OmahaRange.handGroups[size] = new gnu.trove.list.array.TIntArrayList();
                                size++;
                            }
                            index = handValues.get(value);
                            OmahaRange.handCounts[index]++;
                            OmahaRange.handGroups[index].add(comboIndex);
                            OmahaRange.handIndex[comboIndex] = index;
                            comboIndex++;
                        }
                    }
                }
            }
        }
    }

    public OmahaRange() {
        this.weights = new double[270725];
    }
    /**
     * Copies the other range, including its secondary weights, via copyFrom().
     */
    public OmahaRange(HandRange other) {
        // Secondary weights are copied element by element before the primary ones; when the other
        // range has none, secondary is left unset.
        this.weights = new double[270725];
        if (other.secondary != null) {
            this.secondary = new double[270725];
            for (int i = 0; i < 270725; i++) {
                this.secondary[i] = other.secondary[i];
            }
        }
        this.copyFrom(other);
    }
    /**
     * Creates a range with the given array as the primary range
     */
    public OmahaRange(double[] weights) {
        // The given array is handed to the parent constructor; its length is not checked against
        // 270,725 here.
        super(weights);
    }
    /**
     * Sets to 0 all the combinations that involve any of the given cards
     */
    @Override
    public final void removeCards(Card[] deadCards) {
        int[] cards = new int[deadCards.length];
        for (int i = 0; i < deadCards.length; i++) {
            cards[i] = deadCards[i].ordinal();
        }
        // Each hand's four base-52 digits are decoded from lowest to highest and compared with the
        // Card.ordinal() values. The break leaves only the dead-card loop, so later digits are
        // still checked, which does not change the result of setting the weight to 0.
        for (int i = 0; i < this.weights.length; i++) {
            int combo = OmahaRange.combos[i];
            for (int j = 0; j < 4; j++) {
                int card = combo % 52;
                for (int dead : cards) {
                    if (dead == card) {
                        this.weights[i] = 0;
                        break;
                    }
                }
                combo /= 52;
            }
        }
    }
    /**
     * Copies the other range onto this
     */
    @Override
    public final void copyFrom(HandRange other) {
        // A null range leaves the weights unchanged.
        if (other == null) {
            return;
        }
        // Exactly 270,725 entries are read, so other.weights must be at least that long.
        for (int i = 0; i < 270725; i++) {
            this.weights[i] = other.weights[i];
        }
    }
    /**
     * Loads the Omaha hand list from omahalist.txt, falling back to the serialized omahahrlist.ser
     */
    public static void loadOmahaList() {
        // The list is loaded at most once per class load. After that, later calls keep whichever
        // array, or null, the first load produced.
        if (OmahaRange.omahaList == null) {
            AppDirectory f = new AppDirectory(FrequencyCounter.unshift2(new char[] {}),
                    "omahalist.txt");
            if (f.exists()) {
                OmahaRange.omahaList = OmahaRange.readHandFile(f);
            } else {
                // When the text file is missing, the serialized object is cast directly to int[].
                OmahaRange.omahaList = (int[]) HoldemEquity
                        .loadObject(FrequencyCounter.unshift3(new char[] {}) + File.separator + "omahahrlist.ser");
            }
        }
    }
    /**
     * Returns the hand list with the given name, caching lists read from file
     */
    public static int[] loadNamedList(String name) {
        // Only lists that were read successfully are cached; a failed read returns null and will
        // retry the file next time.
        if (OmahaRange.cacheByName.containsKey(name)) {
            return (int[]) OmahaRange.cacheByName.get(name);
        }
        AppDirectory f = new AppDirectory(FrequencyCounter.unshift4(new char[] {}),
                name + ".txt");
        if (f.exists()) {
            int[] list = OmahaRange.readHandFile(f);
            if (list != null) {
                OmahaRange.cacheByName.put(name, list);
            }
            return list;
        }
        if (name.equals(FrequencyCounter.unshift5(new char[] {}))) {
            // This fallback returns the shared list, which is still null if loadOmahaList has not
            // run yet.
            return OmahaRange.omahaList;
        }
        return null;
    }
    /**
     * Reads a file that lists hands and returns, for each listed hand, its canonical hand index
     */
    private static int[] readHandFile(File f) {
        int[] list = new int[16432];
        int[] hand = new int[4];
        char[] handChars = new char[8];
        try {
            List lines = Files.readAllLines(f.toPath());
            int start = 0;
            // Header lines are skipped up to and including the first blank line; the hand lines
            // start right after it.
            while (((String) lines.get(start)).trim().length() > 0) {
                start++;
            }
            start++;
            // Exactly 16,432 hand lines are read after the header. Only IOException is caught, so
            // a file that is too short throws from lines.get.
            for (int index = 0; index < list.length; index++) {
                String line = (String) lines.get(start + index);
                boolean isSuit = false;
                int i = 0;
                int h = 0;
                // Characters outside parentheses each take the next suit, while characters inside
                // share one suit that advances at the closing parenthesis. For example, A(KQ)J
                // gives A suit 0, K and Q suit 1, and J suit 2.
                for (int l = 0; l < line.length(); l++) {
                    if (line.charAt(l) == '(') {
                        isSuit = true;
                    } else if (line.charAt(l) == ')') {
                        isSuit = false;
                        i++;
                    } else {
                        handChars[h] = line.charAt(l);
                        handChars[h + 1] = Card.suitChar(i);
                        h += 2;
                        if (!isSuit) {
                            i++;
                        }
                    }
                }
                int combo = OmahaRange.lookupHandCards(handChars, hand);
                // The stored value is the hand's group number, not its hand index.
                list[index] = OmahaRange.handIndex[combo];
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Given a string describing a hand, returns the index of the hand in the combos array
     */
    public static int lookupHandString(String hand, int[] cards) {
        return OmahaRange.lookupHandCards(hand.toCharArray(), cards);
    }
    /**
     * Given chars with all the four cards, and an array where to place the cards, returns index
     */
    public static int lookupHandCards(char[] chars, int[] cards) {
        int rank;
        // Chars come in rank/suit pairs, so the 8 chars become 4 card ordinals computed as suit·13
        // + rank index.
        for (int card = 0; card < 8; card += 2) {
            rank = Card.rankIndex(chars[card]);
            int suit = Card.suitIndex(chars[card + 1]);
            cards[card / 2] = suit * 13 + rank;
        }
        return OmahaRange.lookupSortedHand(cards);
    }
    /**
     * Sorts the four card indices of a hand and returns the hand index
     */
    private static int lookupSortedHand(int[] cards) {
        // The caller's array is sorted in place, so after any lookup the cards come back in
        // ascending order. Hands typed in any card order therefore map to the same sorted
        // encoding.
        Arrays.sort(cards);
        int index = cards[0];
        index = index * 52 + cards[1];
        index = index * 52 + cards[2];
        index = index * 52 + cards[3];
        // For an encoding that is not in the map, Trove returns its no-entry value, which defaults
        // to 0.
        return OmahaRange.indexByCombo.get(index);
    }
    /**
     * Given hand index from combos, decodes the hand into 4 cards
     */
    @Override
    public final Card[] decodeCards(int index, Card[] cards) {
        int[] ordinals = OmahaRange.cardScratch;
        // Digits are peeled off lowest first, so cards[0] is the highest ordinal. Encoding 2811
        // gives ordinals 3, 2, 1, 0.
        int n = OmahaRange.combos[index];
        ordinals[0] = n % 52;
        n /= 52;
        ordinals[1] = n % 52;
        n /= 52;
        ordinals[2] = n % 52;
        ordinals[3] = n / 52 % 52;
        for (int i = 0; i < 4; i++) {
            // The deck's Card objects are returned themselves, so every caller shares the same
            // instances.
            cards[i] = OmahaRange.deck[ordinals[i]];
        }
        return cards;
    }
    /**
     * Makes cards from all the non-zero-weight hands
     */
    @Override
    public final int[][] toCardArrays() {
        // A first pass counts the positive weights to size the result, and a second pass fills it
        // in index order. Entries at or below 0 are left out.
        int n = 0;
        for (double d : this.weights) {
            if (d > 0) {
                n++;
            }
        }
        int[][] cards = new int[n][];
        n = 0;
        for (int index = 0; index < this.weights.length; index++) {
            if (this.weights[index] > 0) {
                int combo = OmahaRange.combos[index];
                int[] nums = new int[4];
                // As in decodeCards, nums holds the cards highest ordinal first.
                nums[0] = combo % 52;
                combo /= 52;
                nums[1] = combo % 52;
                combo /= 52;
                nums[2] = combo % 52;
                combo /= 52;
                nums[3] = combo % 52;
                cards[n] = nums;
                n++;
            }
        }
        return cards;
    }
    /**
     * Returns the indices of non-zero weighted hands
     *
     * @return Array of non-zero hand indices
     */
    public final int[] nonZeroIndices() {
        int n = 0;
        for (double d : this.weights) {
            if (d > 0) {
                n++;
            }
        }
        int[] indices = new int[n];
        n = 0;
        // Indices come out in ascending order, the same order toCardArrays and nonZeroValues use,
        // so the i-th entries of all three describe the same hand.
        for (int index = 0; index < this.weights.length; index++) {
            if (this.weights[index] > 0) {
                indices[n] = index;
                n++;
            }
        }
        return indices;
    }
    /**
     * Returns the range as a byte array
     */
    @Override
    public final byte[] toBytes() {
        int[][] arrays = this.toCardArrays();
        // Each hand takes four bytes in toCardArrays order; ordinals below 52 fit in a byte
        // without changing value.
        byte[] bytes = new byte[arrays.length << 2];
        for (int i = 0; i < arrays.length; i++) {
            bytes[i << 2] = (byte) arrays[i][0];
            bytes[(i << 2) + 1] = (byte) arrays[i][1];
            bytes[(i << 2) + 2] = (byte) arrays[i][2];
            bytes[(i << 2) + 3] = (byte) arrays[i][3];
        }
        return bytes;
    }
    /**
     * Makes an array of weights from all the non-zero-weight hands
     */
    @Override
    public final double[] nonZeroValues() {
        int n = 0;
        for (double d : this.weights) {
            if (d > 0) {
                n++;
            }
        }
        double[] values = new double[n];
        n = 0;
        // Values follow ascending hand index, which lines them up with nonZeroIndices and
        // toCardArrays.
        for (int index = 0; index < this.weights.length; index++) {
            if (this.weights[index] > 0) {
                values[n] = this.weights[index];
                n++;
            }
        }
        return values;
    }
}
