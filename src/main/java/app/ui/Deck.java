/*
 * Builds one sorted 52-card deck once and serves card lists from it: cards not in an excluded set,
 * every two- or three-card combination, next cards or triples that stay distinct after
 * PokerHand.normalizeSuits, and a random card absent from a bitmask. The distinct variants encode
 * each normalized group with PokerHand.encode and keep only the first group per code. A second
 * table indexes the same cards by imageIndex for lookup by id.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.SplittableRandom;

public final class Deck {
    /**
     * Shared deck that every static method walks, so results come back in its sorted order.
     */
    private static Card[] deck;
    /**
     * Cards of rank 1 and ranks 6 to 13, nine per suit and 36 in all.
     */
    private static Card[] highCards;
    /**
     * Indexed by Card.imageIndex(); randomCardNotIn maps a bit position to a card through it.
     */
    static Card[] cardsById;
    private Card[] deckCopy;

    static {
        Deck.deck = new Card[52];
        Deck.highCards = new Card[36];
        Deck.cardsById = new Card[52];
        int index = 0;
        int highIndex = 0;
        // Four suits of ranks 1 to 13 give the 52 cards; index counts them in creation order.
        for (byte suit = 0; suit < 4; ++suit) {
            for (byte rank = 1; rank <= 13; ++rank) {
                Deck.deck[index] = new Card(rank, suit);
                if (rank < 2 || rank > 5) {
                    Deck.highCards[highIndex++] = Deck.deck[index];
                }
                // Keyed by imageIndex, so lookups by id do not depend on the sort below.
                Deck.cardsById[Deck.deck[index].imageIndex()] = Deck.deck[index];
                ++index;
            }
        }
        // Only deck is reordered, by Card's natural order; highCards and cardsById keep the
        // entries they received above.
        Arrays.sort(Deck.deck);
    }

    public Deck() {
        this.deckCopy = new Card[52];
        for (int i = 0; i < 52; ++i) {
            this.deckCopy[i] = Deck.deck[i];
        }
    }

    /**
     * Compares each deck card with every excluded card through sameAs, so the cost is 52 times the
     * excluded length; an empty array returns all 52 cards.
     */
    public static List cardsExcluding(final Card[] excluded) {
        final List list = new ArrayList();
        for (final Card card : Deck.deck) {
            StrategyPanel.isDebug();
            boolean found = false;
            for (final Card other : excluded) {
                if (card.sameAs(other)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                list.add(card);
            }
        }
        return list;
    }

    /**
     * Known cards are copied into an array one longer, and each free card is tried in its last
     * slot; a card is kept only if the normalized group's code is new. Cards that give the same
     * code collapse to the first one in deck order.
     */
    public static List distinctNextCards(final Card[] known) {
        final List list = new ArrayList();
        final HashSet set = new HashSet();
        final Card[] extended = new Card[known.length + 1];
        for (int i = 0; i < known.length; ++i) {
            extended[i] = known[i];
        }
        for (final Card card : Deck.deck) {
            boolean found = false;
            for (final Card other : known) {
                if (card.sameAs(other)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                extended[known.length] = card;
                final Integer code = PokerHand.encode(PokerHand.normalizeSuits(extended));
                if (!set.contains(code)) {
                    list.add(card);
                    set.add(code);
                }
            }
        }
        StrategyPanel.isDebug();
        return list;
    }

    /**
     * Walks i<j<k over the sorted deck, so each unordered triple appears once (22100 in all)
     * before any triple sharing a card with excluded is dropped.
     */
    public static List triplesExcluding(final Card[] excluded) {
        final List list = new ArrayList();
        for (int i = 0; i < Deck.deck.length; ++i) {
            StrategyPanel.isDebug();
            for (int j = i + 1; j < Deck.deck.length; ++j) {
                StrategyPanel.isDebug();
                for (int k = j + 1; k < Deck.deck.length; ++k) {
                    StrategyPanel.isDebug();
                    boolean free = true;
                    for (final Card card : excluded) {
                        if (Deck.deck[i].sameAs(card) || Deck.deck[j].sameAs(card) || Deck.deck[k].sameAs(card)) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        list.add(new Card[] { Deck.deck[i], Deck.deck[j], Deck.deck[k] });
                    }
                }
            }
        }
        return list;
    }

    /**
     * Every deck triple is normalized and kept only if its code is new; the returned arrays are
     * the normalized triples, not the deck's own cards.
     */
    public static List distinctTriples(final Card[] array) {
        final List list = new ArrayList();
        final gnu.trove.set.hash.TIntHashSet set = new gnu.trove.set.hash.TIntHashSet();
        for (int i = 0; i < Deck.deck.length; ++i) {
            StrategyPanel.isDebug();
            for (int j = i + 1; j < Deck.deck.length; ++j) {
                StrategyPanel.isDebug();
                for (int k = j + 1; k < Deck.deck.length; ++k) {
                    StrategyPanel.isDebug();
                    final Card[] triple = PokerHand.normalizeSuits(new Card[] { Deck.deck[i], Deck.deck[j], Deck.deck[k] });
                    if (!set.contains(PokerHand.encode(triple))) {
                        set.add(PokerHand.encode(triple));
                        list.add(triple);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Each unordered pair i<j (1326 in all) is kept unless either card matches an excluded entry;
     * excluded must hold at least seven cards, or indexing it throws.
     */
    public static List pairsExcluding(final Card[] excluded) {
        final List list = new ArrayList();
        for (int i = 0; i < Deck.deck.length; ++i) {
            StrategyPanel.isDebug();
            for (int j = i + 1; j < Deck.deck.length; ++j) {
                StrategyPanel.isDebug();
                boolean found = false;
                // Only the first seven known cards are checked
                for (int k = 0; k < 7; ++k) {
                    final Card card = excluded[k];
                    if (Deck.deck[i].sameAs(card) || Deck.deck[j].sameAs(card)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(new Card[] { Deck.deck[i], Deck.deck[j] });
                }
            }
        }
        return list;
    }

    /**
     * Returns all 1326 two-card arrays, with the first card always earlier in the sorted deck than
     * the second.
     */
    public static List allPairs() {
        final List list = new ArrayList();
        for (int i = 0; i < Deck.deck.length; ++i) {
            StrategyPanel.isDebug();
            for (int j = i + 1; j < Deck.deck.length; ++j) {
                StrategyPanel.isDebug();
                list.add(new Card[] { Deck.deck[i], Deck.deck[j] });
            }
        }
        return list;
    }

    /**
     * Draws ids 0 to 51 until one has its bit clear in usedMask, then maps it through cardsById;
     * usedMask must leave at least one of the 52 bits clear, or the loop does not end.
     */
    public static final Card randomCardNotIn(final long usedMask, final SplittableRandom splittableRandom) {
        StrategyPanel.isDebug();
        int id;
        do {
            id = splittableRandom.nextInt(52);
        } while (HoldemEquity.isBitSet(usedMask, id));
        return Deck.cardsById[id];
    }
}
