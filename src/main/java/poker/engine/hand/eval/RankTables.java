/*
 * Builds the five-card rank tables once and looks hands up in them. initialize walks every
 * multiset of five ranks, gives each a key made of its category and deciding ranks, sorts the 7462
 * keys, and numbers them from the strongest down. Hands with five distinct ranks are stored by
 * their 13-bit rank mask, in one array for flushes and one for the rest. Hands with a repeated
 * rank go into a sorted array of prime products. rankFive picks the array from the suit and rank
 * bits of the codes and needs initialize to have run first.
 */
package poker.engine.hand.eval;

import java.util.Arrays;

/**
 * Five-card evaluator. A card code is prime | rank << 8 | suit bit << 12 | 1 << (16 + rank), with rank 0..12 for
 * 2..A, and cardCodes is indexed by rank + 13 * suit. rankFive gives 1 for the best hand (royal flush) up to 7462 for
 * the worst high card, and 0 for rank sets no deck deals (five of one rank, or a flush with a repeated card).
 */
public final class RankTables
{
    /**
     * Set last in initialize and tested there as the done flag, so a non-null value means every
     * table is built.
     */
    public static int[] cardCodes;
    private static short[] flushes;
    private static short[] unique5;
    private static int[] products;
    private static short[] productRanks;
    private static final int[] PRIMES = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41};
    
    public static synchronized void initialize() {
        if (RankTables.cardCodes != null) {
            return;
        }
        // 1287 sets of five distinct ranks, each with and without a flush, plus 4888 sets with a repeated rank
        final long[] keys = new long[7462];
        final int[] kinds = new int[7462];
        final int[] values = new int[7462];
        final int[] counts = new int[13];
        final int[] order = new int[5];
        int n = 0;
        for (int a = 0; a < 13; ++a) {
            for (int b = a; b < 13; ++b) {
                for (int c = b; c < 13; ++c) {
                    for (int d = c; d < 13; ++d) {
                        for (int e = d; e < 13; ++e) {
                            // The loops keep a <= b <= c <= d <= e, so a == e means all five cards
                            // share one rank.
                            if (a == e) {
                                continue;
                            }
                            Arrays.fill(counts, 0);
                            ++counts[a];
                            ++counts[b];
                            ++counts[c];
                            ++counts[d];
                            ++counts[e];
                            // ranks by count, then by rank, highest first
                            int groups = 0;
                            for (int count = 4; count > 0; --count) {
                                for (int rank = 12; rank >= 0; --rank) {
                                    if (counts[rank] == count) {
                                        order[groups++] = rank;
                                    }
                                }
                            }
                            // With five distinct ranks, one entry goes to the flush table and one
                            // to the plain table, both keyed by the same rank mask.
                            if (groups == 5) {
                                final int mask = 1 << a | 1 << b | 1 << c | 1 << d | 1 << e;
                                int top = -1;
                                // 0x100F is ranks 0, 1, 2, 3 and 12, the ace-low straight. Its top
                                // is the five (rank 3), so it sorts below the six-high straight
                                // (top 4).
                                if (mask == 0x100F) {
                                    top = 3;
                                }
                                else if (e - a == 4) {
                                    top = e;
                                }
                                // For flushes, 8 is a straight flush and 5 a flush; for the same
                                // ranks without a flush, 4 is a straight and 0 a high card.
                                keys[n] = (top >= 0) ? category(8, top) : category(5, order);
                                kinds[n] = 0;
                                values[n++] = mask;
                                keys[n] = (top >= 0) ? category(4, top) : category(0, order);
                                kinds[n] = 1;
                                values[n++] = mask;
                            }
                            else {
                                final int first = counts[order[0]];
                                final int second = counts[order[1]];
                                // The two largest group sizes pick the category. Example: K K K 4
                                // 4 gives order {11, 2} and counts 3 and 2, so kind 6.
                                final int kind = (first == 4) ? 7 : (first == 3) ? ((second == 2) ? 6 : 3) : (second == 2) ? 2 : 1;
                                keys[n] = category(kind, Arrays.copyOf(order, groups));
                                kinds[n] = 2;
                                // One prime per card, so the product names the rank multiset in
                                // any order.
                                values[n++] = PRIMES[a] * PRIMES[b] * PRIMES[c] * PRIMES[d] * PRIMES[e];
                            }
                        }
                    }
                }
            }
        }
        // strongest first: the class index rides in the low bits of the sort key
        final long[] sorted = new long[n];
        for (int i = 0; i < n; ++i) {
            // i < 7462 fits in 13 bits, so the index rides below the key without changing the key
            // order.
            sorted[i] = keys[i] << 13 | i;
        }
        Arrays.sort(sorted);
        final short[] flushes = new short[8192];
        final short[] unique5 = new short[8192];
        final long[] paired = new long[n];
        int pairedCount = 0;
        for (int i = 0; i < n; ++i) {
            // Reading from the end takes the largest key first, so rank 1 goes to the strongest
            // hand.
            final int index = (int) (sorted[n - 1 - i] & 8191);
            final short rank = (short) (i + 1);
            if (kinds[index] == 0) {
                flushes[values[index]] = rank;
            }
            else if (kinds[index] == 1) {
                unique5[values[index]] = rank;
            }
            else {
                // Product above, rank in the low 13 bits, so sorting these longs sorts by product.
                paired[pairedCount++] = (long) values[index] << 13 | rank;
            }
        }
        Arrays.sort(paired, 0, pairedCount);
        final int[] products = new int[pairedCount];
        final short[] productRanks = new short[pairedCount];
        for (int i = 0; i < pairedCount; ++i) {
            products[i] = (int) (paired[i] >>> 13);
            productRanks[i] = (short) (paired[i] & 8191);
        }
        final int[] codes = new int[52];
        for (int suit = 0; suit < 4; ++suit) {
            for (int rank = 0; rank < 13; ++rank) {
                // Example: the king of suit 1 (rank 11) is 37 | 11 << 8 | 0x2000 | 1 << 27.
                codes[rank + 13 * suit] = PRIMES[rank] | rank << 8 | 0x1000 << suit | 1 << (16 + rank);
            }
        }
        RankTables.flushes = flushes;
        RankTables.unique5 = unique5;
        RankTables.products = products;
        RankTables.productRanks = productRanks;
        RankTables.cardCodes = codes;
    }
    
    // the category in the top bits, then up to five ranks as 4-bit digits, the first one highest
    private static long category(final int kind, final int... ranks) {
        long key = kind;
        for (int i = 0; i < 5; ++i) {
            // Ranks are stored plus one so that rank 0 differs from a missing digit. Example:
            // kings with A, Q, J give the digits 12, 13, 11, 10, 0.
            key = (key << 4) + ((i < ranks.length) ? ranks[i] + 1 : 0);
        }
        return key;
    }
    
    public static short rankFive(final int c1, final int c2, final int c3, final int c4, final int c5) {
        final int bits = (c1 | c2 | c3 | c4 | c5) >>> 16;
        // The AND keeps a suit bit only when all five cards share it. A flush with a repeated card
        // has fewer than five mask bits and finds 0.
        if ((c1 & c2 & c3 & c4 & c5 & 0xF000) != 0) {
            return RankTables.flushes[bits];
        }
        // Only five-bit masks are filled in unique5, so a zero sends paired hands on to the
        // product search.
        final short rank = RankTables.unique5[bits];
        if (rank != 0) {
            return rank;
        }
        // The low byte of each code is its prime. A product that is not in the table, such as five
        // of one rank, gives 0.
        final int index = Arrays.binarySearch(RankTables.products, (c1 & 0xFF) * (c2 & 0xFF) * (c3 & 0xFF) * (c4 & 0xFF) * (c5 & 0xFF));
        return (index < 0) ? 0 : RankTables.productRanks[index];
    }
}
