package poker.hand.eval.holdem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.ui.Card;

class HandRankerTest {

    private static int rank(String hand) {
        int[] c = new int[7];
        for (int i = 0; i < 7; i++)
            c[i] = Card.parse(hand.substring(2 * i, 2 * i + 2)).imageIndex();
        int seven = HandRanker.rankSeven(c);
        assertEquals(seven, HandRanker.rankWithBoard(HandRanker.boardKey(c), c[0], c[1]));
        return seven;
    }

    @Test
    void holdemHandsRankInOrder() {
        String board = "Th9h8d2c3s";
        String[] bestFirst = {
            "JhQh" + "Th9h8h2c3s", // straight flush
            "TdTc" + "Th9h8dTs3s", // quads
            "9d9c" + "Th9h8d8s3s", // full house
            "AhKh" + "Th9h8d2h3s", // flush
            "QcJc" + board,        // queen-high straight
            "Jc7c" + board,        // jack-high straight
            "4d5c" + "Ah2d3h9sKc", // wheel
            "TdTc" + board,        // set
            "Td9c" + board,        // two pair
            "AdTc" + board,        // top pair, ace kicker
            "KdTc" + board,        // top pair, king kicker
            "AdKc" + board,        // ace high
            "7d6c" + "Th9h4d2c3s", // ten high
        };
        for (int i = 1; i < bestFirst.length; i++)
            assertTrue(rank(bestFirst[i - 1]) > rank(bestFirst[i]), bestFirst[i - 1] + " > " + bestFirst[i]);
        // the board plays for both, so the pot is split
        assertEquals(rank("2d3c" + "AhKhQhJhTh"), rank("4d5c" + "AhKhQhJhTh"));
    }
}
