/*
 * Checks how ranges are built and weighed: combo counts of hand classes, "100%" patterns, weights
 * after '@', and the zero weight of hands that share a card with the board. It also checks the
 * full-house test of PokerHand on flop and river boards.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HandRangeTest {

    @Test
    void suitedOffsuitAndPairClassesGiveTheirCombos() {
        // A suited class has 4 combos, an offsuit one 12 and a pair 6.
        assertEquals(4, PokerRangeParser.INSTANCE.parseRangeWeights("axkx", null, 0).totalWeight());
        assertEquals(12, PokerRangeParser.INSTANCE.parseRangeWeights("axky", null, 0).totalWeight());
        assertEquals(6, PokerRangeParser.INSTANCE.parseRangeWeights("qq", null, 0).totalWeight());
        // the same classes as range-file codes
        HandRange range = new HandRange();
        range.addCode("AKs", 1);
        assertEquals(4, range.totalWeight());
        range.addCode("AKo", 1);
        assertEquals(16, range.totalWeight());
        range.addCode("QQ", 1);
        assertEquals(22, range.totalWeight());
    }

    @Test
    void hundredPercentTakesEveryHandAndNoMore() {
        // C(52, 2) = 1326 two-card hands and C(52, 4) = 270725 four-card hands.
        assertEquals(1326, CharsetPatternParser.INSTANCE2.toBitSet(null, "100%", new Card[0], 0).cardinality());
        assertEquals(270725, CharsetPatternParser.INSTANCE2.toBitSet(null, "100%", new Card[0], 1).cardinality());
    }

    @Test
    void pocketPairMakesAFullHouseOnlyWithABoardPairOrTrips() {
        Card[] sevens = Card.parseAll("7s7c");
        // Trips of sevens with no board pair is not a full house; the next lines pair the board or
        // give it trips.
        assertFalse(PokerHand.hasFullHouse(sevens, Card.parseAll("7hKd2c")));
        assertTrue(PokerHand.hasFullHouse(sevens, Card.parseAll("7hKdKc")));
        assertTrue(PokerHand.hasFullHouse(sevens, Card.parseAll("KhKdKc")));
        assertTrue(PokerHand.hasFullHouse(sevens, Card.parseAll("7hKdKcKs2c")));
    }

    @Test
    void weightAfterAtIsKept() {
        // With 1 the parser reads four-card hands. "@40" sets that hand to 0.4, and one without a
        // weight gets 1.
        HandRange range = PokerRangeParser.INSTANCE.parseRangeWeights("AsKsQhJh@40,7c7d2s2h", null, 1);
        assertEquals(0.4, range.weights[OmahaRange.lookupHandString("AsKsQhJh", new int[4])], 1e-9);
        assertEquals(1.0, range.weights[OmahaRange.lookupHandString("7c7d2s2h", new int[4])], 1e-9);
        assertEquals(1.4, range.totalWeight(), 1e-9);
        // The weight applies to each combo of the class: 4 × 0.25 = 1.
        assertEquals(4 * 0.25, PokerRangeParser.INSTANCE.parseRangeWeights("axkx@25", null, 0).totalWeight(), 1e-9);
    }

    @Test
    void handHoldingABoardCardGetsWeightZero() {
        Card[] board = {Card.parse("Ah"), Card.parse("7c"), Card.parse("2d")};
        HandRange range = new HandRange();
        range.fillAll();
        range.removeCards(board);
        assertEquals(0, range.weights[HandRange.parse("AhKs")]);
        // Blocked by the 7c on the board, just as AhKs is by the Ah.
        assertEquals(0, range.weights[HandRange.parse("Kd7c")]);
        assertEquals(1, range.weights[HandRange.parse("AsKs")]);
        // 49 cards left
        assertEquals(49 * 48 / 2, range.totalWeight());
        OmahaRange omaha = new OmahaRange();
        omaha.fillAll();
        omaha.removeCards(board);
        // This hand holds the 2d from the board.
        assertEquals(0, omaha.weights[OmahaRange.lookupHandString("AsKs2dQh", new int[4])]);
        // C(49, 4) = 211876 four-card hands from the unseen cards.
        assertEquals(49 * 48 * 47 * 46 / 24, omaha.totalWeight());
    }
}
