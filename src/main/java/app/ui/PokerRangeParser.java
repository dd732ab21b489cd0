/*
 * Turns range text into per-combo weights for either two-card hands (1326 combos) or four-card
 * hands (270725 combos). parseRangeWeights is the entry point: it normalises the text and, when
 * board cards are given, substitutes board-derived placeholders and percentage suffixes before
 * handing the text to parseToWeights, which expands $ macros and runs the recursive
 * parseExpression. parseExpression splits on parentheses, commas, '!' and ':' and sends each piece
 * to parseSegment, which handles weights, percentile lists, rank sequences and relative-strength
 * tokens, and passes single hands or wildcard patterns on to parseRangeToSet and
 * enumerateAssignments. Mode-dependent fields such as comboCount, handSize, scratchBytes and
 * defaultWeight live on the instance and are set at the start of each parse, so the helpers assume
 * they run inside one parse at a time. Weights are bytes from 0 to 100 while parsing and become
 * fractions in the returned HandRange.
 */
package app.ui;

import poker.engine.hand.eval.HandRankTables;
import app.io.AppDirectory;
import gnu.trove.map.hash.TCharCharHashMap;
import gnu.trove.map.hash.TCharIntHashMap;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;

public class PokerRangeParser {
    
    /**
     * Shared instance; its caches, lookup tables and scratch fields persist across every parse
     * made through it.
     */
    static final PokerRangeParser INSTANCE = new PokerRangeParser();
    /**
     * Suit letters in the order enumerateAssignments tries them for open or variable suit slots;
     * none of them is a rank letter, so usedValues can hold ranks and suits together.
     */
    static final char[] SUITS = {'s','h','d','c'};
    
    /**
     * Length of a hand code in characters, rank then suit per card: 8 for four cards, 4 for two.
     * parseToWeights and parseRangeWeights set it from the mode, and isHandCode, parseRangeToSet
     * and enumerateAssignments read it.
     */
    protected int handSize = 8;
    /**
     * Combo count of the current mode, C(52,4)=270725 or C(52,2)=1326; it sizes every weight array
     * and bitset built during a parse.
     */
    protected int comboCount;
    /**
     * Named bitsets keyed by text and combo count: the '|n' sets from expandPercentSuffix and
     * pattern results of more than 100 combos from parseRangeToSet.
     */
    protected BitSetCache cache = new BitSetCache();
    protected HashSet macroNames;
    /**
     * For each card ordinal, the four-card combo indices containing it; built once in the
     * constructor and used as read-only reference maps by trimToPercentage.
     */
    private final BitSet[] handsWithCard = new BitSet[52];
    /**
     * Working copies that trimToPercentage overwrites with the reference map intersected with the
     * current selection.
     */
    private final BitSet[] handsWithCardScratch = new BitSet[52];
    /**
     * Two-card counterpart of handsWithCard, indexed by card ordinal.
     */
    private final BitSet[] pairsWithCard = new BitSet[52];
    private final BitSet[] pairsWithCardScratch = new BitSet[52];
    /**
     * For each card, how many selected combos contain it, filled by trimToPercentage; entries for
     * board cards keep values from earlier calls and are not read in that call.
     */
    private final int[] cardCounts = new int[52];
    /**
     * Result of the last buildBlockerCombos call. The initial cachedKey of -1 can never match a
     * computed key, which never sets bits above 52.
     */
    private String[] cachedResult;
    private long cachedKey = -1;
    /**
     * Byte weights reused by parseExpression for one piece at a time; reallocated only when the
     * combo count changes.
     */
    private byte[] scratchBytes;
    /**
     * Four card ordinals per four-card combo, combo j at offsets 4j to 4j+3; built on first use by
     * applyRelativeRange and read by findBestIndex.
     */
    int [] handIndexTable;
    /**
     * Weight of the segment being parsed: parseSegment sets it from its argument and overrides it
     * from an '@' suffix, and applyRankSequence passes it on to every shifted segment.
     */
    private byte defaultWeight = 100;
    protected int [] handCards = new int[4];
    /**
     * Ranks and suits currently bound to variables during enumerateAssignments, so two different
     * variables never take the same value.
     */
    protected gnu.trove.set.hash.TCharHashSet usedValues = new gnu.trove.set.hash.TCharHashSet();
    /**
     * All 1326 two-card combo indices ordered by the class list in the constructor; fillByPercent
     * takes a prefix of it.
     */
    protected final int [] pairOrder = new int[1326];
    /**
     * Rank letters indexed by rank value, 0 for '2' up to 12 for 'a'; rankValue is the inverse
     * map.
     */
    final char[] rankChars = new char[]{'2','3','4','5','6','7','8','9','t','j','q','k','a'};
    final TCharIntHashMap rankValue = new TCharIntHashMap();
    
    /**
     * Builds the fixed tables once: rank values, the ordered two-card list, and for each card the
     * combos holding it in both modes. The four-card pass walks all 270725 combos, so construction
     * is costly.
     */
    public PokerRangeParser() {
        for(int i=0;i<13;i++) {
            rankValue.put(rankChars[i],i);
        }

        // The 169 starting-hand classes in the order fillByPercent uses. Pairs expand to 6 combos,
        // suited hands to 4 and offsuit hands to 12, so the loop below fills exactly 13*6 + 78*4 +
        // 78*12 = 1326 slots of pairOrder.
        String [] handCodes = {
            "AA", "KK", "QQ", "JJ", "AKs", "TT", "AKo",
            "99", "AQs", "88", "22", "77",
            "33", "AJs", "KQs", "66", "AQo",
            "44", "55", "ATs", "KJs", "KQo",
            "AJo", "KTs", "A9s", "QJs", "A8s",
            "ATo", "KJo", "A7s", "QTs", "K9s",
            "A5s", "A6s", "A4s", "A3s", "A2s",
            "KTo", "QJo", "JTs", "K8s", "A9o",
            "Q9s", "K7s", "K6s", "A8o", "QTo",
            "K5s", "K4s", "K3s", "J9s", "K2s",
            "K9o", "A7o", "Q8s", "JTo", "T9s",
            "A6o", "A5o", "A4o", "A3o", "Q7s",
            "A2o", "J8s", "K8o", "Q6s", "Q9o",
            "T8s", "Q5s", "Q4s", "Q3s", "Q2s",
            "K7o", "98s", "J9o", "J7s", "T9o",
            "K6o", "T7s", "Q8o", "K5o", "97s",
            "K4o", "K3o", "87s", "J6s", "K2o",
            "J5s", "J4s", "J2s", "J3s", "J8o",
            "76s", "86s", "Q7o", "T8o", "T6s",
            "96s", "98o", "Q6o", "65s", "75s",
            "T5s", "T2s", "T3s", "T4s", "Q5o",
            "54s", "Q2o", "87o", "Q3o", "Q4o",
            "85s", "J7o", "97o", "95s", "64s",
            "T7o", "76o", "53s", "74s", "94s",
            "92s", "93s", "86o", "84s", "J6o",
            "63s", "65o", "43s", "54o", "96o",
            "J2o", "J3o", "83s", "J5o", "82s",
            "J4o", "75o", "73s", "52s", "T6o",
            "64o", "42s", "53o", "62s", "72s",
            "85o", "43o", "32s", "74o", "T2o",
            "T5o", "T3o", "95o", "T4o", "63o",
            "52o", "42o", "84o", "92o", "94o",
            "93o", "73o", "32o", "83o", "82o",
            "62o", "72o"                    
        };
        int pos = 0;
        for(int i=0;i<169;i++) {
            int [] codes = comboIndicesOf(handCodes[i]);
            for(int j=0;j<codes.length;j++)
                pairOrder[pos++] = codes[j];
        }
        
        for(int i=0;i<52;i++) {
            handsWithCard[i] = new BitSet(270725);
            handsWithCardScratch[i] = new BitSet(270725);
            pairsWithCardScratch[i] = new BitSet(1326);
            pairsWithCard[i] = new BitSet(1326);
        }
        // Each two-card combo index is marked under both of its cards, so pairsWithCard[c] ends up
        // with the 51 combos holding card c.
        for(int i=0;i<52;i++) {            
            for(int j=i+1;j<52;j++) {                
                int comboIndex = HandRange.indexOf(i,j);
                pairsWithCard[i].set(comboIndex);
                pairsWithCard[j].set(comboIndex);
            }
        }
        
        // Each four-card combo code packs its cards as base-52 digits, c1 + 52*c2 + 2704*c3 +
        // 140608*c4; code 570649 = 1 + 52*2 + 2704*3 + 140608*4 decodes to cards 1, 2, 3, 4. The
        // combo is then marked under each of its four cards.
        for(int i=0;i<270725;i++) {
            int code = OmahaRange.combos[i];
            int c1 = code % 52;
            code /= 52;
            int c2 = code % 52;
            code /= 52;
            int c3 = code % 52;
            code /= 52;            
            int c4 = code;
            handsWithCard[c1].set(i);
            handsWithCard[c2].set(i);
            handsWithCard[c3].set(i);
            handsWithCard[c4].set(i);
        }
    }
    
    
        
    /**
     * Scans the cards in order and returns the first suit to reach three cards, or -1 when none
     * does; with suits s,h,s,s the fourth card makes three spades and spades is returned.
     */
    private static int findThreeSuitedIndex(Card[] cards) {
        int [] s = new int[4];
        for(int i=0;i<cards.length;i++) {
            s[cards[i].suit]++;
            if(s[cards[i].suit]==3)
                return cards[i].suit;
        }
        return -1;        
    }
    
    /**
     * Returns the letter of the suit with three cards, or '!*' when there is none.
     */
    private String getFlushDrawSuit(Card [] cards) {
        int idx = findThreeSuitedIndex(cards);
        String flushChar = "!*";
        if(idx>=0)
            flushChar = ""+Card.suitChar(idx);        
        return flushChar;
    }
    
    /**
     * Looks only at the first three cards: returns the suit shared by exactly two of them, and -1
     * when all three share a suit, all differ, or fewer than three cards are given. Suits s,h,s
     * give s.
     */
    private static int sharedSuitOfThree(Card[] cards) {
        if(cards.length<3) return -1;
        if(cards[0].suit==cards[1].suit && cards[0].suit==cards[2].suit) return -1;
        if(cards[0].suit==cards[1].suit || cards[0].suit==cards[2].suit) return cards[0].suit;
        if(cards[1].suit==cards[2].suit) return cards[1].suit;
        return -1;
    }

    /**
     * Tests only the fourth card's suit and returns it when exactly one of the first three cards
     * matches; numMatches counts the fourth card itself, so 2 means one match. Suits h,s,d,h give
     * h, while s,s,h,d give -1.
     */
    private static int pairedSuitOfFour(Card[] cards) {
        if(cards.length<4) return -1;
        int pairedSuit = cards[3].suit;
        int numMatches = 1;
        if(pairedSuit==cards[0].suit) numMatches++;
        if(pairedSuit==cards[1].suit) numMatches++;
        if(pairedSuit==cards[2].suit) numMatches++;
        if(numMatches==2) return pairedSuit;
        return -1;
    }

    /**
     * Marks five ranks on a scratch array indexed 1 to 14 and tests for five consecutive marks.
     * The caller supplies x so the nested loops do not allocate, which is why it is cleared first.
     */
    private static boolean hasStraight(boolean [] x, int a, int b, int c, int d, int e) {                        
        Arrays.fill(x,false);
        x[a] = true;
        x[b] = true;
        x[c] = true;
        x[d] = true;
        x[e] = true;
        
        // rank 1 and rank 14 both stand for the ace
        if(x[1]) x[14]=true;
        // Setting both ace slots lets A-2-3-4-5 and T-J-Q-K-A both be found.
        if(x[14]) x[1]=true;                
        
        int numSequence = 0;
        for(int i=1;i<=14;i++) {
            if(x[i])
                numSequence++;
            else
                numSequence = 0;            
            if(numSequence>=5)
                break;
        }                        
        if(numSequence>=5)
            return true;
        return false;
    }    
    /**
     * Lists up to nine cards of the given suit, from ace downward, that are not on the board in
     * that suit, as rank letter plus suit letter; unused slots and a negative suit give '!*'.
     * Cards store the ace as rank 1 while this loop counts it as 14, hence the mapping into x.
     */
    private static String [] listSuitedOuts(Card [] cards, int suitedIdx) {
        
        String [] outList = new String[9];
        Arrays.fill(outList, "!*");
        if(suitedIdx<0) return outList;
        
        char suitChar = Card.suitChar(suitedIdx);
        int outs = 0;
        for(int card=14;card>=2;card--) {
            int x = card==14 ? 1 : card;
             boolean onBoard = false;
             for(Card c : cards) {
                 if(x==c.rank && c.suit == suitedIdx) {
                     onBoard = true;
                     break;
                 }
             }
             if(onBoard) continue;
             outList[outs++] = "" + Card.rankChar(card) + suitChar;
             if(outs==9) break;
        }
        return outList;
    }
    
    /**
     * Returns up to two ranks occurring exactly twice, highest first. The ace count is copied from
     * slot 1 to slot 14 and the loop stops at 2, so the ace is read once and ranks high.
     */
    private static String [] listPairRanks(Card [] cards) {
        
        String [] outList = new String[2];
        Arrays.fill(outList, "!*");
        int n = 0;
        int [] rankCount = new int[15];
        for(Card c : cards)
            rankCount[c.rank] ++;
        rankCount[14] = rankCount[1];
        for(int j=14;j>=2;j--) {
            if(rankCount[j]==2)
                outList[n++] = ""+Card.rankChar(j);
        }
        return outList;
    }
    /**
     * Returns the highest rank occurring exactly three times, with the ace counted high, or '!*'
     * when there is none.
     */
    private static String tripRankName(Card [] cards) {
        String tripRank = "!*";
        int [] rankCount = new int[15];
        for(Card c : cards)
            rankCount[c.rank] ++;
        rankCount[14] = rankCount[1];
        for(int j=14;j>=2;j--) {
            if(rankCount[j]==3) {
                tripRank = ""+Card.rankChar(j);
                break;
            }
        }
        return tripRank;
    }
    
    /**
     * Tries every hole rank pair a > b from the top with every three board cards. A rank is kept
     * only when lower than every rank kept so far, so the list descends without repeats. Board
     * 9,8,7: J-T hits first and keeps J then T, T-6 adds 6, and 6-5 adds 5, giving J,T,6,5.
     */
    private String [] listStraightOuts(Card [] cards) {

        int [] items = new int[10];
        int n = 0;
        int max=1000;
        boolean [] x = new boolean[15];
        for(int a=14;a>=2;a--)
            for(int b=a-1;b>=2;b--) 
                for(int c=0;c<cards.length;c++)
                    for(int d=c+1;d<cards.length;d++)
                        for(int e=d+1;e<cards.length;e++)
                            if(hasStraight(x,a,b,cards[c].rank,cards[d].rank,cards[e].rank)) {
                                if(a<max) {items[n++]=a; max=a;}
                                if(b<max) {items[n++]=b; max=b;}
                            }
        String [] out = new String[10];
        Arrays.fill(out, "!*");
        for(int i=0;i<n;i++)
            out[i] = ""+ Card.rankChar(items[i]);
        return out;
    }
    
    /**
     * Same search restricted to board cards of the given suit, with each kept rank suffixed by
     * that suit letter; a hit needs at least three board cards of the suit.
     */
    private String [] listSuitedStraightOuts(Card [] cards, int suitedIdx) {
        String [] out = new String[8];
        Arrays.fill(out, "!*");
        if(suitedIdx<0) return out;
        int [] items = new int[8];
        int n = 0;
        int max=1000;
        boolean [] x = new boolean[15];
        for(int a=14;a>=2;a--)
            for(int b=a-1;b>=2;b--) 
                for(int c=0;c<cards.length;c++)
                    if(cards[c].suit==suitedIdx)
                        for(int d=c+1;d<cards.length;d++)
                            if(cards[d].suit==suitedIdx)
                                for(int e=d+1;e<cards.length;e++)
                                    if(cards[e].suit==suitedIdx)
                                        if(hasStraight(x,a,b,cards[c].rank,cards[d].rank,cards[e].rank)) {
                                            if(a<max) {items[n++]=a; max=a;}
                                            if(b<max) {items[n++]=b; max=b;}
                                        }
                                                        
        char suitChar = Card.suitChar(suitedIdx);
        for(int i=0;i<n;i++)
            out[i] = ""+ Card.rankChar(items[i])+suitChar;
        
        return out;
        
    }
    
    // Slot 0 holds the rank above the lowest card, the rest the ranks that appear only once
    private String [] listBoardBreaks(Card [] cards) {
        // Equal ranks are detected only by comparing each card with its sorted neighbours, so this
        // relies on the comparator placing equal ranks side by side; up to five single ranks fill
        // slots 1 to 5, and a rank-1 lowest card leaves slot 0 as '!*'.
        String [] out = new String[6];
        Arrays.fill(out, "!*");
        // Sorting a copy leaves the caller's card order intact, which sharedSuitOfThree and
        // pairedSuitOfFour read by position later in expandPlaceholders.
        Card [] sorted = new Card[cards.length];
        for(int i=0;i<cards.length;i++)
            sorted[i] = cards[i];
        Arrays.sort(sorted, RankComparator.INSTANCE);
        int prev = -1;
        int lowest = sorted[0].rank;
        out[0] = lowest==1 ? "!*" : ""+Card.rankChar(lowest+1);
        int n = 1;
        for(int i=0;i<sorted.length;i++) {
            int rank = sorted[i].rank;
            int next = i+1==sorted.length ? -1 : sorted[i+1].rank;
            if(rank!=prev && rank!=next)
                out[n++] = ""+Card.rankChar(rank);
            prev = rank;
        }
        return out;
    }
    
    public final String expandPlaceholders(String s, Card [] cards, int mode) {
                
        if(cards.length>2) {                          
                      
            if(s.indexOf('#')>=0) {
                String [] breaks = listBoardBreaks(cards);

                s = s.replace("#0", breaks[0])
                     .replace("#1", breaks[1])
                     .replace("#2", breaks[2])
                     .replace("#3", breaks[3])
                     .replace("#4", breaks[4])
                     .replace("#5", breaks[5]);


                if(s.contains("#n")) {

                    // The fifteen tiers from buildBlockerCombos fill '#n1' to '#n9' and then '#na'
                    // to '#nf'.
                    String [] blockerCombos = buildBlockerCombos(Card.ordinals(cards));

                    // Exclude blockers
                    s = s.replace("#n1", blockerCombos[0])
                    .replace("#n2", blockerCombos[1])
                    .replace("#n3", blockerCombos[2])
                    .replace("#n4", blockerCombos[3])
                    .replace("#n5", blockerCombos[4])
                    .replace("#n6", blockerCombos[5])
                    .replace("#n7", blockerCombos[6])
                    .replace("#n8", blockerCombos[7])
                    .replace("#n9", blockerCombos[8])
                    .replace("#na", blockerCombos[9])
                    .replace("#nb", blockerCombos[10])
                    .replace("#nc", blockerCombos[11])
                    .replace("#nd", blockerCombos[12])
                    .replace("#ne", blockerCombos[13])
                    .replace("#nf", blockerCombos[14]);
                }

                // Nine flush-card slots for the suit with three board cards; the '#^' and '#~'
                // blocks below use the suit from sharedSuitOfThree and pairedSuitOfFour instead.
                if(s.contains("#\ufffd")) {
                    String [] list = listSuitedOuts(cards, findThreeSuitedIndex(cards));
                    s = s.replace("#\ufffd1", list[0])
                    .replace("#\ufffd2", list[1])
                    .replace("#\ufffd3", list[2])
                    .replace("#\ufffd4", list[3])
                    .replace("#\ufffd5", list[4])
                    .replace("#\ufffd6", list[5])
                    .replace("#\ufffd7", list[6])
                    .replace("#\ufffd8", list[7])
                    .replace("#\ufffd9", list[8]);

                }    
                if(s.contains("#^")) {
                    String [] list = listSuitedOuts(cards, sharedSuitOfThree(cards));
                    s = s.replace("#^1", list[0])
                    .replace("#^2", list[1])
                    .replace("#^3", list[2])
                    .replace("#^4", list[3])
                    .replace("#^5", list[4])
                    .replace("#^6", list[5])
                    .replace("#^7", list[6])
                    .replace("#^8", list[7])
                    .replace("#^9", list[8]);

                }   
                if(s.contains("#~")) {
                    String [] list = listSuitedOuts(cards, pairedSuitOfFour(cards));
                    s = s.replace("#~1", list[0])
                    .replace("#~2", list[1])
                    .replace("#~3", list[2])
                    .replace("#~4", list[3])
                    .replace("#~5", list[4])
                    .replace("#~6", list[5])
                    .replace("#~7", list[6])
                    .replace("#~8", list[7])
                    .replace("#~9", list[8]);

                }    
                if(s.contains("#sf")) {
                    String [] list = listSuitedStraightOuts(cards, findThreeSuitedIndex(cards));
                    s = s.replace("#sf1", list[0])
                    .replace("#sf2", list[1])
                    .replace("#sf3", list[2])
                    .replace("#sf4", list[3])
                    .replace("#sf5", list[4])
                    .replace("#sf6", list[5])
                    .replace("#sf7", list[6]);
                }
                // Up to eight straight ranks fill '#s1' to '#s8'; the list has ten slots, and any
                // ranks beyond the eighth are not used.
                if(s.contains("#s")) {
                    String [] list = listStraightOuts(cards);
                    s = s.replace("#s1", list[0])
                    .replace("#s2", list[1])
                    .replace("#s3", list[2])
                    .replace("#s4", list[3])
                    .replace("#s5", list[4])
                    .replace("#s6", list[5])
                    .replace("#s7", list[6])
                    .replace("#s8", list[7]);
                }
                // '#b1' and '#b2' take the board's paired ranks, highest first.
                if(s.contains("#b")) {
                    String [] list = listPairRanks(cards);
                    s = s.replace("#b1", list[0])
                         .replace("#b2", list[1]);
                }  
                s = s.replace("#c", tripRankName(cards));

            }                                             
        
            // '?c' and '?b' become a prefix: '*!*:' when the board has no trips or no pair, '*:'
            // otherwise. The == tests compare against the '!*' literal the helpers return when
            // nothing was found.
            if(s.indexOf('?')>=0) {
                s = s.replace("?c", tripRankName(cards)=="!*" ? "*!*:":"*:");
                s = s.replace("?b", listPairRanks(cards)[0]=="!*" ? "*!*:":"*:");
            }            
            int idx = pairedSuitOfFour(cards);
            s = s.replace("~", idx>=0 ? ""+Card.suitChar(idx) : "!*");            
            idx = sharedSuitOfThree(cards);
            s = s.replace("^", idx>=0 ? ""+Card.suitChar(idx) : "!*");
            s = s.replace("\ufffd", getFlushDrawSuit(cards));
            
        }
        return s;
    }

    
    /**
     * Replaces each 'sub_N' with a cached set: the sub-range before '_' is parsed, trimmed toward
     * N percent by trimToPercentage, stored under '|k', and the text from the sub-range start
     * through the digits becomes '|k'. 'aa,kk_50' becomes 'aa,|0', and applyToken later finds '|0'
     * in the cache.
     */
    public String expandPercentSuffix(String s, Card[] cards, int mode) {
        while(s.indexOf('_')>=0) {
            int pos = s.indexOf('_');
            // After ')' the sub-range starts at the last '(' before it, parentheses included;
            // otherwise it starts after the last comma, or at 0 when there is none. An underscore
            // without digits makes parseInt throw, which parseRangeWeights catches.
            int separatorPos = s.charAt(pos-1) == ')' ? s.substring(0,pos).lastIndexOf('(') : 1+s.substring(0,pos).lastIndexOf(',');
            int endPos = 1;
            while(pos+endPos<s.length() && Character.isDigit(s.charAt(pos+endPos))) endPos++;
            int percentage = Integer.parseInt(s.substring(pos+1,pos+endPos));
            byte [] weights = parseToWeights(null, s.substring(separatorPos, pos), mode);
            BitSet selected = new BitSet(weights.length);
            for(int i=0;i<weights.length;i++) if(weights[i]>0) selected.set(i);
            trimToPercentage(cards, selected, percentage);
            int slot=0;
            while(s.contains("|"+slot)) slot++;
            cache.store("|"+slot, selected);
            s = s.substring(0,separatorPos)+"|"+slot+(s.length()>pos+endPos ? s.substring(pos+endPos):"");            
        }
        return s;
    }
    
    /**
     * Rebuilds ranges from whole card groups covering about the requested share. A card whose
     * selected combos alone reach the target contributes every combo holding it, and a card pair
     * whose joint selection reaches it contributes every combo holding both; board cards are
     * skipped. The added combos come from the full reference maps, so the result can include
     * combos outside the original selection.
     */
    public final void trimToPercentage(Card [] cards, BitSet ranges, int percentage) {
    	// Target count with integer division, e.g. 200 selected at 30 percent gives 60; a result
    	// of 0 is raised to 1.
    	int constraint = ranges.cardinality() * percentage / 100;
        if(constraint==0) constraint = 1;
        boolean [] cardsInList = new boolean[52];
        for(Card c : cards) cardsInList[c.ordinal()] = true;
        // size() is the game's hand count rounded up to whole words, and a two-card set never goes
        // past 1344. So a value above 2000 selects the four-card maps.
        BitSet [] currentMap = ranges.size()>2000 ? handsWithCardScratch : pairsWithCardScratch;
        BitSet [] refMap = ranges.size()>2000 ? handsWithCard : pairsWithCard;
    	int mostItems = 0;
        // For each non-board card: its selected combos, their count, and the largest count over
        // all cards.
        for(int i=0;i<52;i++) {
            if(cardsInList[i]) continue;
            currentMap[i].clear();
            currentMap[i].or(refMap[i]);
            currentMap[i].and(ranges);
            cardCounts[i] = currentMap[i].cardinality();
            if(cardCounts[i]>mostItems) mostItems = cardCounts[i];            
        }
        // ranges is refilled from here on; currentMap still holds the original selection split by
        // card.
        ranges.clear();
        for(int i=0;i<52;i++) {
            if(cardsInList[i]) continue;
            // A card that cannot reach the target even with the best card's count added is dropped
            // from the pair search: target 60, count 10 and best 45 give 55, so the card is
            // dropped.
            if(cardCounts[i] + mostItems < constraint) cardsInList[i] = true;
            else if(cardCounts[i] >= constraint) {
            	  ranges.or(refMap[i]);
            	  cardsInList[i] = true;
            }
        }
        // Pair sums are only an upper bound because a combo holding both cards is counted twice,
        // so the real union of the two selections is checked before the pair's shared combos are
        // added.
        BitSet combined = null;
        for(int i=0;i<52;i++) {
            if(cardsInList[i]) continue;
            for(int j=i+1;j<52;j++) {
                if(cardsInList[j]) continue;
                if( (cardCounts[i] + cardCounts[j]) >= constraint) {
                	// Created on the first qualifying pair and cleared for each later one.
                	if(combined == null) combined = new BitSet(ranges.length());
                	else combined.clear();
                	combined.or(currentMap[i]);
                	combined.or(currentMap[j]);
                	if(combined.cardinality()<constraint) continue;
                	combined.clear();
                	combined.or(refMap[i]);
                	combined.and(refMap[j]);
                	ranges.or(combined);
              }
            }
        }
    }

    /**
     * Sets the mode fields, prepares scratchBytes and a zeroed result, expands $ macros and runs
     * parseExpression. A supplied array is reused only when its length matches the combo count.
     * Any exception is printed and an all-zero array of the mode's size is returned.
     */
    private byte[] parseToWeights(byte[] weights, String s, int mode) {

        if(StrategyPanel.isSpecialMode(mode)) {
            comboCount = 1326;
            handSize = 4;
        } else {
            comboCount = 270725;
            handSize = 8;
        }

        // Allocate scratch
        if(scratchBytes==null || scratchBytes.length != comboCount)
            scratchBytes = new byte[comboCount];

        // Use or allocate range
        if(weights!=null && weights.length==comboCount)
            Arrays.fill(weights, (byte)0);
        else
            weights = new byte[comboCount];

        try {
            String str=s.toLowerCase(Locale.ENGLISH).replaceAll("\\s",""); // this replaces whitespace
            
            // Macro file names starting with '$' are read once from the Macros directory and kept
            // for the instance's lifetime.
            if(macroNames==null) {
                macroNames = new HashSet();
                File f = new AppDirectory("Macros");
                if (f.exists()) {
                    for (File s0 : f.listFiles()) {
                        if (s0.getName().startsWith("$")) {
                            macroNames.add(s0.getName());
                        }
                    }
                }
            }            
            
                    // Order matters: longer macros come first so a shorter one cannot consume
                    // their prefix, e.g. '$ss' and '$ds' before '$s', '$np' and '$nt' before '$n',
                    // and '$op' before '$o'.
                    str = str.replaceAll("\\$np","!RR");
                    str = str.replaceAll("\\$op",":RRON");
                    str = str.replaceAll("\\$tp",":RROO");
                    str = str.replaceAll("\\$nt","!RRR");
                    str = str.replaceAll("\\$0g","AKQJ-");
                    str = str.replaceAll("\\$1g","(AKQT-, AKJT-, AQJT-)");
                    str = str.replaceAll("\\$2g","(AKQ9-, AKT9-, AJT9-)");
                    str = str.replaceAll("\\$ss",":xxyz");
                    str = str.replaceAll("\\$ds",":xxyy");
                    str = str.replaceAll("\\$s",":xx");
                    str = str.replaceAll("\\$o",":xy");
                    str = str.replaceAll("\\$b","[a-j]");
                    str = str.replaceAll("\\$m","[t-7]");
                    str = str.replaceAll("\\$z","[6-2]");
                    str = str.replaceAll("\\$l","[a,2,3,4,5,6,7,8]");
                    str = str.replaceAll("\\$n","[k-9]");
                    str = str.replaceAll("\\$f","[k-j]");
                    str = str.replaceAll("\\$r","[a-t]");
                    str = str.replaceAll("\\$w","[a,2,3,4,5]");                                            
            
            // Lowercased again because several expansions above insert capital letters.
            str = str.toLowerCase(Locale.ENGLISH);
            char[] charArray = str.toCharArray();
            parseExpression(weights, charArray, 0);
        } catch(Exception exc) {
        	exc.printStackTrace();
            return new byte[comboCount];
        }
        return weights;
    }

    /**
     * Entry point. Returns a HandRange in two-card mode and an OmahaRange otherwise, with weights
     * as fractions from 0 to 1; on any exception it prints the trace and returns a newly
     * constructed range of the mode's type.
     */
    public final HandRange parseRangeWeights(String s, Card [] cards, int mode) {
        
        HandRange target;
        if(StrategyPanel.isSpecialMode(mode)) {
            comboCount = 1326;
            handSize = 4;
            target = new HandRange();
        } else {
            comboCount = 270725;
            handSize = 8;
            target = new OmahaRange();
        }
        
        // scratchBytes is reallocated when the mode's size changes and zeroed otherwise.
        if(scratchBytes==null || scratchBytes.length != comboCount)
            scratchBytes = new byte[comboCount];        
        else
            Arrays.fill(scratchBytes, (byte)0);
        
        byte[] weights = new byte[comboCount];
        
        try {            
            
            // this replaces whitespace
            String str = s.toLowerCase(Locale.ENGLISH).replaceAll("\\s","");            
            

            // Fast path for four-card text longer than three characters that is only a comma list
            // of exact hand codes with optional '@weight'. isHandCode reads handSize, which was
            // set to 8 above.
            if(!StrategyPanel.isSpecialMode(mode) && str.length()>3) {

                    
                    // Load specific weights
                    boolean cardOnly = true;
                    for(String tk:str.split(",")) {
                        if(tk.length()>0 && !isHandCode(tk)) {
                            cardOnly = false;
                            break;
                        }                        
                    }                                        
                    
                    if(cardOnly) {

                        for(String tk:str.split(",")) {
                            
                            double weight;
                            int sep = tk.indexOf('@');
                            if(sep>=0) {
                                // '@50' gives 0.5; values above 100 are capped at 1.
                                weight = Double.parseDouble(tk.substring(sep+1, tk.length())) / 100;
                                if(weight>1) weight = 1;
                                tk = tk.substring(0, sep);
                            } else {
                                weight = 1;
                            }

                            int j = OmahaRange.lookupHandString(tk,handCards);
                            target.weights[j] = weight;                        
                        }
                        return target;
                    }
            }                                                
                        
            // Placeholder and percent expansion need board cards, so without them such tokens go
            // to the parser as written.
            if(cards!=null && cards.length>0) {
                str = expandPlaceholders(str, cards, mode);
                str = expandPercentSuffix(str, cards, mode);
            }                        
            
            // Byte weights from 0 to 100 are scaled to fractions, so 50 becomes 0.5.
            byte[] b = parseToWeights(weights, str, mode);
            for (int j=0;j<b.length;j++) {
                target.weights[j] = b[j]/100.0;
            }
            
            return target;
        } catch(Exception exc) {
        	exc.printStackTrace();
            return StrategyPanel.isSpecialMode(mode) ? new HandRange() : new OmahaRange();
        }
        
    }

    
    /**
     * Returns a score rather than a position: the smallest negated evaluateSuited value, so the
     * largest raw evaluator value, over the combos in range that share no card with the board, or
     * Integer.MAX_VALUE when none qualifies. cardIndices holds four hole slots followed by the
     * board, and its first four slots are overwritten. handIndexTable must already exist;
     * applyRelativeRange builds it.
     */
    public int findBestIndex(BitSet range, int [] cardIndices) {
        
        int repeatedSuit = HandRankTables.firstRepeatedSuit(cardIndices, 4, new int[4]);                                
        int cardCount = cardIndices.length;
        int [] lookup = handIndexTable;
        
        int best=Integer.MAX_VALUE;
        int slot = 0;
        comboloop:
        for(int i=0;i<comboCount;i++,slot+=4) {
            if(!range.get(i)) continue;
            for(int k=0;k<4;k++) {
                // skip hands that share a card with the board
                for(int card=4;card<cardIndices.length;card++)
                    if(lookup[slot+k]==cardIndices[card]) {
                        continue comboloop;
                    }
                // Hole cards are written one by one; if a later card meets the board the combo is
                // abandoned, and the next combo overwrites the partial values.
                cardIndices[k] = lookup[slot+k];
            }
            int score = -HandRankTables.evaluateSuited(cardIndices,repeatedSuit,cardCount);
            if (score < best)
            {
                best = score;
            }
        }
        
        return best;
    }
    
    /**
     * Handles '>' and '<' tokens: the rest of the token is parsed with parseRangeToSet, its best
     * score on the selected board becomes the reference, and every four-card combo avoiding the
     * board whose score is at least the reference ('>') or below it ('<') is selected. Does
     * nothing for tokens shorter than two characters or when fewer than three board cards are
     * selected.
     */
    private void applyRelativeRange(String s, byte[] weights) {

        if(s.length()<2) return;
        
        Card [] cards = MainTabs.getSelectedCards();
        if(cards==null || cards.length<3) return;

        boolean geq = true;
        if (s.charAt(0) == '<')
        {
            geq = false;
        }

        BitSet result = new BitSet(comboCount);
                        
        // Built once from the full four-card range, four ordinals per combo in combo order, and
        // kept for later calls.
        if (handIndexTable == null)
        {
            OmahaRange fullRange = new OmahaRange();
            fullRange.fillAll();
            int[][] combos = fullRange.toCardArrays();
            handIndexTable = new int[combos.length<<2];
            for (int j = 0; j < combos.length; j++)
            {
                for (int k = 0; k < 4; k++)
                {
                    handIndexTable[(j << 2) + k] = combos[j][k];
                }
            }
        }

        int [] lookup = handIndexTable;
        // Slots 0 to 3 receive each candidate's hole cards; slots from 4 hold the board.
        int [] cardIndices = new int[4+cards.length];
        for(int i=4;i<cardIndices.length;i++) {
            cardIndices[i] = cards[i-4].ordinal();
        }
        
        int repeatedSuit = HandRankTables.firstRepeatedSuit(cardIndices, 4, new int[4]);                                
        int cardCount = cardIndices.length;
            
        int refValue = findBestIndex(parseRangeToSet(s.substring(1)), cardIndices);
        
        int slot = 0;
        comboloop:
        for(int i=0;i<comboCount;i++,slot+=4) {
            for(int k=0;k<4;k++) {
                // skip hands that share a card with the board
                for(int card=4;card<cardIndices.length;card++)
                    if(lookup[slot+k]==cardIndices[card]) {
                        continue comboloop;
                    }
                cardIndices[k] = lookup[slot+k];
            }
            int score = -HandRankTables.evaluateSuited(cardIndices,repeatedSuit,cardCount);
            
            if (geq) {
                if(score>=refValue) 
                    result.set(i);
            } else {
                if(score<refValue)
                    result.set(i);
            }
        }                
                
        // Selected combos get weight 100 regardless of defaultWeight.
        setWeightWhere(weights, result, (byte)100);
    }
    
    /**
     * Per-combo difference floored at 0: 70 minus 30 gives 40, 30 minus 70 gives 0.
     */
    private static void subtractWeights(byte [] a, byte [] b) {
       for(int i=0;i<a.length;i++)
            a[i] = (byte)Math.max(a[i]-b[i],0);            
    }
    
    /**
     * Keeps a combo only where both weights are positive, at the smaller of the two: 70 and 30
     * give 30, 70 and 0 give 0.
     */
    private static void intersectWeights(byte [] a, byte [] b) {
       for(int i=0;i<a.length;i++)
           if(a[i]<=0 || b[i]<=0)
            a[i] = 0;
           else a[i] = (byte)Math.min(a[i],b[i]);         
    }
    
    /**
     * Per-combo sum capped at 100: 60 plus 70 gives 100. With inputs in 0..100 the sum stays
     * within the range the min and the byte cast handle.
     */
    private static void unionWeights(byte [] a, byte [] b) {
       for(int i=0;i<a.length;i++)
           a[i] = (byte)Math.min(100, a[i]+b[i]);
    }
    
    /**
     * Parses from pos up to the closing ')' or the end and returns the index where it stopped.
     * Pieces joined by '!' (subtract) and ':' (intersect) are applied left to right, while a comma
     * unions everything after it, parsed recursively, with what came before, so 'a!b,c' means (a
     * minus b) plus c. The first piece of a run is written straight into weights, and a
     * parenthesised group is parsed into its own buffer and combined with the pending operator.
     */
    private int parseExpression(byte [] weights, char [] str, int pos) {
        int i = pos;
        // Pending operator for the next piece: 0 for union, '!' or ':'.
        char op=0;
        for(;i<str.length && str[i]!=')';i++) {
            
            // Skips a bracketed rank list so commas and operators inside it do not split the
            // piece; the checks below then run on the ']'.
            if(str[i]=='[') {
                while(str[i]!=']') i++;
            }            
            if(str[i]=='(') {
                final byte [] buffer = new byte[comboCount];
                // The nested call returns the index of its ')', so after the continue the loop
                // resumes just past it.
                final int endBracket = parseExpression(buffer, str, i+1);                
                i = endBracket;
                if(op=='!') subtractWeights(weights, buffer);
                else if(op==':') intersectWeights(weights, buffer);
                else unionWeights(weights, buffer);
                pos = i+1;
                continue;
            }
            // For 'aa,kk' the piece 'aa' is written into weights here, then 'kk' is parsed by the
            // recursive call and unioned in.
            if(str[i]==',') {
                int comma = i;
                if(i>pos) {
                    if(op=='!') {
                        Arrays.fill(scratchBytes, (byte)0);
                        parseSegment(scratchBytes, str, pos, comma, (byte)100);
                        subtractWeights(weights, scratchBytes);
                    } else if(op==':') {
                        Arrays.fill(scratchBytes, (byte)0);
                        parseSegment(scratchBytes, str, pos, comma, (byte)100);
                        intersectWeights(weights, scratchBytes);
                    } else {
                        parseSegment(weights, str, pos, comma, (byte)100);
                    }
                }
                // Everything after the comma goes into a fresh buffer and is unioned, which gives
                // commas the lowest precedence.
                byte [] buffer = new byte[comboCount];
                i = parseExpression(buffer, str, i+1);
                unionWeights(weights, buffer);
                // The recursive call stops at the end or at ')'; either way this level is done,
                // and the ')' index is passed up to the enclosing group.
                if(i==str.length || str[i]==')')
                    return i;                
                pos = i+1;
                continue;
            }
            // Applies the piece before the operator with the previous operator, then records the
            // new one.
            if(str[i]=='!' || str[i]==':') {
                int comma = i;
                if(i>pos) {
                    if(op=='!') {
                        Arrays.fill(scratchBytes, (byte)0);
                        parseSegment(scratchBytes, str, pos, comma, (byte)100);
                        subtractWeights(weights, scratchBytes);
                    } else if(op==':') {
                        Arrays.fill(scratchBytes, (byte)0);
                        parseSegment(scratchBytes, str, pos, comma, (byte)100);
                        intersectWeights(weights, scratchBytes);
                    } else {
                        parseSegment(weights, str, pos, comma, (byte)100);
                    }
                }
                op = str[i];
                pos = comma+1;
                continue;
            }
            // The last character of the text or of a group closes the final piece, which is parsed
            // into scratchBytes and combined; returning i+1 points at the ')' when there is one.
            if(i+1==str.length || str[i+1]==')') {
                Arrays.fill(scratchBytes, (byte)0);
                parseSegment(scratchBytes, str, pos, i+1, (byte)100);
                if(op=='!') {
                    subtractWeights(weights, scratchBytes);
                } else if(op==':') {
                    intersectWeights(weights, scratchBytes);
                } else {
                    unionWeights(weights, scratchBytes);
                }            
                return i+1;
            }
        }
        return i;
    }
    
    /**
     * Suit letters as they appear in lowercased range text.
     */
    public boolean isSuitChar(char c){
        switch(c) {
            case 's':
            case 'h':
            case 'd':
            case 'c':
                return true;
            default:
                return false;
        }
    }
    /**
     * Rank letters in lowercased range text, with 't' for ten.
     */
    public boolean isRankChar(char c){
        switch(c) {
            case 'a':
            case 'k':
            case 'q':
            case 'j':
            case 't':
            case '9':
            case '8':
            case '7':
            case '6':
            case '5':
            case '4':
            case '3':
            case '2':
                return true;
            default:
                return false;
        }
    }
    
    
    /**
     * Parses the segment, then repeatedly shifts every rank letter in it one step toward ref and
     * parses again, stopping once the first rank letter reaches ref, when any rank would leave
     * 2..a, or after 20 shifts. The direction is down when the first rank letter is above ref, up
     * otherwise. 'kq' toward 'a' gives kq then ak; 'kq' toward '2' runs qj, jt and so on down to
     * 32.
     */
    private void applyRankSequence(byte[] weights, char[] ranks, char ref) {
        
        int step = 1;
        for(int i=0;i<ranks.length;i++) {
            if(isRankChar(ranks[i])) {
                if(rankValue.get(ranks[i]) > rankValue.get(ref)) {
                    step = -1;
                }
                break;
            }
        }
        
        parseSegment(weights, ranks, 0, ranks.length, defaultWeight);
        
        for(int j=0;j<20;j++) {
            boolean stop = false;
            boolean matchFound = false;
            for(int i=0;i<ranks.length;i++) {
                if(!isRankChar(ranks[i])) continue;
                int rank = rankValue.get(ranks[i]);
                rank += step;
                // A shift past either end stops the sequence before the partly shifted segment is
                // parsed.
                if(rank>=13 || rank<0) {
                    return;
                }
                ranks[i] = rankChars[rank];
                // Only the first rank letter is compared with ref.
                if(!stop) {
                    if( rankChars[rank] == ref) matchFound = true;
                    stop = true;
                }
            }
            parseSegment(weights, ranks, 0, ranks.length, defaultWeight);
            if(matchFound) return;
        }
    }
    
    /**
     * Gives the strongest share of hands weight 100. Two-card mode takes round(percent*1326)
     * combos from pairOrder, so 10 percent gives 133, and only adds to existing weights; four-card
     * mode clears all weights first and fills from the named list.
     */
    private void fillByPercent(byte [] weights, double percent,String listName) {
        
        // Two-card hands follow the fixed strength order
        if(handSize==4) {            
            int targetCount = (int)Math.round(percent * comboCount);
            if(percent>0.999) {
                Arrays.fill(weights, (byte)100);
                return;
            }
            for(int i=0;i<targetCount;i++) weights[pairOrder[i]] = 100;            
            return;
        }

        
        // Four-card hands follow a named ordering
        OmahaRange.loadOmahaList();
        int [] hands = OmahaRange.loadNamedList(listName);
        // An unknown list returns before the clearing below, leaving the weights as they were.
        if(hands==null) return;
        int count = comboCount;
        int targetCount = (int)Math.round(percent * count);
        if(percent>0.999) targetCount = count;        
        for(int i=0;i<comboCount;i++) weights[i] = 0;
        if(targetCount == count) {
            Arrays.fill(weights, (byte)100);
            return;
        }
        
        // A list longer than 20000 entries is read as combo indices in order; a shorter one as
        // group numbers, each expanded through handGroups until the target count is used up.
        if(hands.length>20000) {
            for(int i=0;i<targetCount;i++) weights[hands[i]] = 100;            
            return;
        }
        
        for(int i=0;i<16432;i++) {
            final gnu.trove.list.array.TIntArrayList cards = OmahaRange.handGroups[hands[i]];
            for(int j=0;j<cards.size();j++) {
                weights[cards.get(j)] = 100;
                if(--targetCount == 0) return;
            }
        }
    }
    
    
    /**
     * Expands a class code to its two-card combo indices: 'o' gives 12 (every ordered pair of
     * different suits, first rank first), 's' gives 4 (one shared suit), and anything else is
     * treated as a pair and gives 6 (suit pairs with the first suit lower).
     */
    private static int [] comboIndicesOf(String hand) {
        int i=0;
        char r0 = hand.charAt(0);
        char r1 = hand.charAt(1);
        int [] out;
        if(hand.endsWith("o")) {
            out = new int[4*3];
            for(int s0=0;s0<4;s0++) {
                for(int s1=0;s1<4;s1++) {
                    if(s0==s1) continue;
                    String code = ""+r0+Card.suitChar(s0)+r1+Card.suitChar(s1);
                    out[i++] =  HandRange.parse(code);                    
                }
            }           
        } else if(hand.endsWith("s")) {
            out = new int[4];
            for(int s0=0;s0<4;s0++) {                
                String code = ""+r0+Card.suitChar(s0)+r1+Card.suitChar(s0);
                out[i++] =  HandRange.parse(code);                    
                
            }
        } else {
            out = new int[4*3/2];
            for(int s0=0;s0<4;s0++)
                for(int s1=s0+1;s1<4;s1++) {
                    String code = ""+r0+Card.suitChar(s0)+r1+Card.suitChar(s1);
                    out[i++] =  HandRange.parse(code);                    
            }
        }
        if (i != out.length)
        {
            System.exit(0);
        }
        return out;
    }
    
    private void parseSegment(byte[] weights, char[] str, final int p, int p2, byte defaultWeight0) {

    	if(p2==p) return;
    	defaultWeight = defaultWeight0;

    	int i=p;
    	for (;i<p2;i++) {

        // 'kk@50' sets defaultWeight to 50 and leaves 'kk'. If the number does not parse, the
        // segment is still cut at '@' and the weight passed in stays.
        if(str[i]=='@') {
            try {
            int p1=i;
            defaultWeight = (byte)Math.min(100, Integer.parseInt(new String(str, p1+1,p2-p1-1)));
            p2 = p1;                                
            } catch(Exception exc) {
            	p2 = i;
            }
            break;
        }
    		// A '%' before any '@' takes over the segment, and the list name handed to
    		// fillByPercent starts at the '%' itself.
    		if (str[i] == '%') {
    			int k=p2;
    			for (int j = i + 1; j < p2; j++) {
    				if (str[j] == '-') {
    					k = j;
    					break;
    				}
    			}
    			String perc1 = new String(str, p, i - p);
    			String listName = new String(str, i, k - i);
    			// With '-' and a later '%', the two percentages bound a band: the higher share is
    			// filled and the lower share removed, swapping them if given in reverse. The
    			// closing '%' is searched to the end of the whole text.
    			if (k != p2) {
                        int percentEnd = -1;
                        for(int j=k;j<str.length;j++)
                            if(str[j]=='%') {
                                percentEnd = j; 
                                break;
                            }
                        if(percentEnd>=0) {
                        String perc2 = new String(str, k + 1, percentEnd - (k + 1));
        				byte[] excluded = new byte[weights.length];
            			double high = Integer.parseInt(perc2) / 100.0;
            			double low = Integer.parseInt(perc1) / 100.0;
        				if (low > high) {
        					double temp = low;
        					low = high;
        					high = temp;
        				}
        				fillByPercent(excluded, low, listName);
        				fillByPercent(weights, high, listName);
        				subtractWeights(weights, excluded);
        				return;
        				} 
    			} 
        			// A single percentage, or a '-' with no later '%'.
        			fillByPercent(weights, (double) Integer.parseInt(perc1) / 100.0, listName);
    			return;
    		}
		}

		// A '[' ends the scan, so a '-' inside a rank list is left to parseRangeToSet.
		for (int j = p; j < p2; j++) {
			if (str[j] == '[')
				break;
			if (str[j] == '+') {
				// The part before '+' is copied without it into an array one shorter than the
				// segment, so 'kq+' yields exactly 'kq', and the sequence runs toward 'a'.
				char[] segment = new char[p2 - p - 1];
				for (int k = p; k < j; k++)
					if (str[k] != '+')
						segment[k - p] = str[k];
				applyRankSequence(weights, segment, 'a');
				return;
			} else if (str[j] == '-') {
				char[] segment = new char[j - p];
				for (int k = 0; k < segment.length; k++)
					segment[k] = str[k + p];
				// The first rank letter after '-' is the end rank, '2' when none is given: 'k9-t'
				// gives k9, q8, j7, t6.
				char ref = '2';
				for (int k = j; k < p2; k++) {
					if (isRankChar(str[k])) {
						ref = str[k];
						break;
					}
				}
				applyRankSequence(weights, segment, ref);
				return;
			}
		}

		String s = new String(str, p, p2 - p).trim();

    	try {
    	// A leading '>' or '<' marks a relative-strength token.
    	if(s.charAt(0)=='>'||s.charAt(0)=='<') {
    		applyRelativeRange(s, weights);
    		return;
    	}
    	applyToken(s, weights, defaultWeight);
     	} catch(Exception exc) {
    		exc.printStackTrace();
    		System.out.println(s+" failed.");
    	}
        
    }

    /**
     * True when the text is exactly one hand of the current mode's length, rank then suit per
     * card, optionally followed by '@'. With handSize 4, 'ahkd' and 'ahkd@50' pass, while 'ahk'
     * and 'akhd' do not.
     */
    public boolean isHandCode(String str) {
        if(str.length()!=handSize && (str.length()<=handSize || str.charAt(handSize)!='@'))
            return false;

        for(int i=0;i<handSize;i+=2) {
            if(!isRankChar(str.charAt(i)))
                return false;
        }
        for(int i=1;i<handSize;i+=2) {
            if(!isSuitChar(str.charAt(i)))
                return false;
        }
        return true;
    }

    private void loadWeightsFromClipboard(byte[] weights) {
        try {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            String [] tokens = text.split("\n")[0].split(",");
            
            for (int j=0;j<weights.length;j++) weights[j] = 0;
            
            for(String tk:tokens) {
                
                byte weight;
                int p = tk.indexOf('@');
                if(p>=0) {
                    weight = (byte)Math.min(100, Integer.parseInt(tk.substring(p+1, tk.length())));
                    tk = tk.substring(0, p);
                } else {
                    weight = 100;
                }
                
                int j = OmahaRange.lookupHandString(tk,handCards);
                weights[j] = weight;                        
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resolves one plain token in this order: '$cb' for clipboard weights, a cached set, a single
     * exact hand, then a pattern through parseRangeToSet. Matching combos get the given weight,
     * overwriting what was there; other combos are left unchanged.
     */
    private void applyToken(String s, byte[] weights, byte weight) {
 
        if(s.equals("$cb")) {
            loadWeightsFromClipboard(weights);
            return;            
        } 
        
        if (cache.contains(s, comboCount)) {
            BitSet set = cache.lookup(s, comboCount);
            setWeightWhere(weights, set, weight);
            return;
        }
        
        // single hand 
        if (isHandCode(s)) {
            int i;
            if(handSize==8)
                i = OmahaRange.lookupHandString(s, handCards);
            else
                i = HandRange.parse(s);
            weights[i] = weight;
            return;
        }
        
        BitSet set = parseRangeToSet(s);
        setWeightWhere(weights, set, weight);
        return;
    }
   
    /**
     * Compiles a pattern into handSize slots, rank at even and suit at odd positions, then
     * enumerates every matching combo. A slot holds a concrete letter, 0 for open (any value, or a
     * bracket list), or a code below 30 for a variable: w, x, y and z are suit variables 1 to 4,
     * and other non-rank letters become rank variables numbered in order of first use.
     */
    public BitSet parseRangeToSet(String s) {
        
        if (cache.contains(s, comboCount)) return cache.lookup(s, comboCount);
        
        // single hand code
        if (isHandCode(s)) {
            int i;
            if(handSize==8)
                i = OmahaRange.lookupHandString(s, handCards);
            else
                i = HandRange.parse(s);
            BitSet r = new BitSet(comboCount);
            r.set(i);
            return r;                
        }        
        
                        
        TCharCharHashMap suitFixed = new TCharCharHashMap();
        char lastRankLetter = '\0';
        TCharCharHashMap rankToLetter = new TCharCharHashMap();

        char[] str = s.toCharArray();
        char[] replacementStr = new char[handSize];
        char[][] variation = new char[handSize][];
        
                
        int dst=-1;
        // state is 0 after a rank, 1 after a suit and -1 at the start; it decides whether a slot
        // is skipped. For 'aa' the second 'a' follows a rank, so the suit slot between stays open:
        // slots a,0,a,0, which enumerates every pair of aces.
        int state=-1;
        int i=0;
        while(i<str.length) {
            final char c=str[i];
                      
            switch(c) {
                case '[': {
                        
                        i++;
                        
                        gnu.trove.list.array.TCharArrayList list = new gnu.trove.list.array.TCharArrayList();
                        
                        // Collects the allowed ranks: '+' extends the last rank up to 'a', '-'
                        // down to '2' or to the next letter, commas separate, and '!*' is dropped.
                        // '[k-9]' gives k, 9, q, j, t.
                        while(str[i]!=']') {
                            
                            if(str[i]=='+') {
                                addRankRange(list,list.get(list.size()-1),'a');
                            } else 
                            if(str[i]=='-') {
                                char last = list.get(list.size()-1);
                                if(str[i+1]==']' || str[i+1]==',') {
                                    addRankRange(list,last,'2');
                                } else {
                                    addRankRange(list,last,str[i+1]);
                                    i++;
                                }
                            } else
                            if(str[i]!=',') {
                                if(str[i]=='!') {
                                    if(str[i+1]=='*') i++;
                                }else {
                                    list.add(str[i]);
                                }
                            }
                            i++;
                            
                        }
                        
                        // A list right after a rank first skips that rank's suit slot.
                        if (state == 0) dst++;                         
                        replacementStr[++dst] = '\0';
                        variation[dst] = list.toArray();  
                        state = 0;
                            
                        break;
                    }
                    
                    
                case 's':                
                case 'h':
                case 'd':
                case 'c':
                    
                    // A suit after a suit, or at the start, leaves the rank slot before it open.
                    if (state!=0) {
                            dst++;
                    }
                        
                    replacementStr[++dst] = c;
                    state=1;
                    break;
                case 'w':                    
                    if (state!=0) {
                            dst++;
                    }
                        
                    replacementStr[++dst] = (char)1;
                    state=1;
                    break;
                case 'x':                    
                    if (state!=0) {
                            dst++;
                    }
                        
                    replacementStr[++dst] = (char)2;
                    state=1;
                    break;
                    
                case 'y':                    
                    if (state!=0) {
                            dst++;
                    }
                        
                    replacementStr[++dst] = (char)3;
                    state=1;
                    break;
                case 'z':                    
                    if (state!=0) {
                            dst++;
                    }
                        
                    replacementStr[++dst] = (char)4;
                    state=1;
                    break;
                    
                    
                case '*':
                    // leaves the rank open
                    if(state==0) dst++;                         
                    dst++;
                    break;
                case 'a':
                case 'k':
                case 'q':
                case 'j':
                case 't':
                case '9':
                case '8':
                case '7':
                case '6':
                case '5':
                case '4':
                case '3':
                case '2':
                    if(state==0) dst++;
                    replacementStr[++dst] = c;
                    state=0;
                    break;
                default: {
                    // any other letter stands for a rank variable
                    if(state==0) dst++;
                    char r;                                        
                    // The same letter always maps to the same code, so 'rr' requires two cards of
                    // one rank.
                    if (!rankToLetter.contains(c)) {
                        lastRankLetter++;
                        rankToLetter.put(c, lastRankLetter);
                        r=lastRankLetter;
                    } else 
                        r=rankToLetter.get(c);
                    
                    replacementStr[++dst] = r;                        
                    state=0;
                    break;
                }
            }
            i++;
        }

        // Only sets of more than 100 combos are cached; smaller ones are rebuilt on each use.
        BitSet result = new BitSet(comboCount);
        enumerateAssignments(result, true, 0, replacementStr, suitFixed, rankToLetter, variation);
        if(result.cardinality()>100)
            cache.store(s, result);
        return result;
    }
    
    /**
     * Adds the ranks from start toward end, end first and then the ones strictly between; start is
     * not added because the caller's list already ends with it. Equal ranks add nothing, and 'k'
     * to '9' adds 9, q, j, t.
     */
    public void addRankRange(gnu.trove.list.array.TCharArrayList list, char start, char end) {
        int a = rankValue.get(start);
        int b = rankValue.get(end);
        if(a==b) return;
        int d = b > a ? 1 : -1;        
        list.add(rankChars[b]);
        a+=d;
        while(a!=b) {
            list.add(rankChars[a]);
            a+=d;            
        };
    }
           
    /**
     * True when the card just completed in slots p-2 and p-1 repeats an earlier card in arr.
     * Called at rank positions, so p is even; with p=4 it compares slots 2-3 with slots 0-1, and
     * fewer than two complete cards give false.
     */
    public static boolean endsWithRepeatedPair(char [] arr, int p) {
        if(p<4) return false;
        char r = arr[p-2];
        char s = arr[p-1];
        for(int i=p-3;i>0;i-=2) {
            if(s==arr[i] && r==arr[i-1])
                return true;
        }
        return false;
    }

    /**
     * Enumerates every hand matching the pattern in {@code arr} and sets its index in {@code result}.
     *
     * @param result target bitset
     */
    private void enumerateAssignments(BitSet result, boolean atRank, int pos, char [] arr, TCharCharHashMap suitFixed, TCharCharHashMap rankFixed, char [][] enums) {
        
        // Prunes a branch as soon as a hand would hold the same card twice.
        if(atRank && endsWithRepeatedPair(arr, pos)) return;
        
        // A full hand is mapped to its combo index; reaching the same combo through a different
        // slot order just sets the bit again.
        if(pos==handSize) {
            
            int comboCode;
            if(handSize==8)
                comboCode = OmahaRange.lookupHandCards(arr, handCards);
            else
                comboCode = HandRange.parse(new String(arr));
                                                                        
            result.set(comboCode);
            return;
        }
        
        // Rank slots: 0 tries the bracket list or all 13 ranks, a code below 30 binds a rank
        // variable to each unused rank in turn or reuses its binding, and a concrete letter passes
        // through.
        if (atRank) {
            
            char c=arr[pos];
            
            if(c==0) {
                if(enums[pos]!=null) {
                    for(char val : enums[pos]) {
                        arr[pos] = val;
                        enumerateAssignments(result, false, pos+1, arr, suitFixed, rankFixed, enums);
                    }
                } else {
                    for(int i=0;i<13;i++) {
                        arr[pos] = rankChars[i];
                        enumerateAssignments(result, false, pos+1, arr, suitFixed, rankFixed, enums);
                    }
                }
            } else if (c<30) {
                
                // rank
                if(!rankFixed.contains(c)) {
                    for(char r : rankChars)
                        if(!usedValues.contains(r)) {
                            rankFixed.put(c, r);
                            usedValues.add(r);
                            arr[pos] = r;                            
                            enumerateAssignments(result, false, pos+1, arr, suitFixed, rankFixed, enums);
                            usedValues.remove(r);
                        }
                    rankFixed.remove(c);
                } else {
                    // already fixed
                    arr[pos] = rankFixed.get(c);
                    enumerateAssignments(result, false, pos+1, arr, suitFixed, rankFixed, enums);                
                }
            } else {

                enumerateAssignments(result, false, pos+1, arr, suitFixed, rankFixed, enums);                
            }
            // Restores the slot so sibling branches in the caller see the original pattern.
            arr[pos] = c;
            return;
        } 
        
            
            char c=arr[pos];
            
            // Suit slots follow the same scheme with the four suits, and then the next rank
            // position is visited.
            if(c==0) {
                
                for(char s : SUITS) {
                    arr[pos] = s;
                    enumerateAssignments(result, true, pos+1, arr, suitFixed, rankFixed, enums);
                }                               
                
            } else if (c<30) {
                
                if(!suitFixed.contains(c)) {
                    for(char s : SUITS)
                        if(!usedValues.contains(s)) {
                            suitFixed.put(c, s);
                            usedValues.add(s);
                            arr[pos] = s;
                            enumerateAssignments(result, true, pos+1, arr, suitFixed, rankFixed, enums);
                            usedValues.remove(s);
                        }
                    suitFixed.remove(c);
                } else {
                    arr[pos] = suitFixed.get(c);
                    enumerateAssignments(result, true, pos+1, arr, suitFixed, rankFixed, enums);
                }
                
            } else {
                enumerateAssignments(result, true, pos+1, arr, suitFixed, rankFixed, enums);
            }
            
            arr[pos] = c;
    }

    
    /**
     * range is reused only when its weight count equals set.length(), which is one past the highest set
     * index.
     */
    public static final HandRange toWeightVector(HandRange range, BitSet set) {
        // A new range is built for the current mode when none is given or the lengths differ; each
        // weight is then set to 1 or 0 from the set.
        if (range == null || range.weights.length != set.length()) {
            if(StrategyPanel.isSpecialCurrent())
                range = new HandRange();
            else
                range = new OmahaRange();
        }
        double[] weights = range.weights;
        for (int j = 0; j < weights.length; j++) {
        	if (set.get(j))
        		weights[j] = 1;
        	else
        		weights[j] = 0;
        }
        return range;
    }
           
    /**
     * Overwrites the weight at each selected index and leaves the rest alone, so a later segment
     * can lower an earlier weight.
     */
    private static byte[] setWeightWhere(byte[] weights, BitSet selected,
    		byte weight) {
        for (int j = 0; j < weights.length; j++) {
        	if(selected.get(j))      
                    weights[j] = weight;
        }
        return weights;
    }

    /**
     * Splits every two-card hand that avoids the board into 15 tiers by score and formats each
     * tier as '(c0c1,...)', or '!*' when empty. A hand joins a tier when no card-disjoint hand
     * still in play has a strictly higher negated evaluator score; hands placed in earlier tiers
     * no longer compete, while hands already placed in the current tier still do. Only the last
     * board's result is cached.
     */
    private String [] buildBlockerCombos(int [] blockers) {

        // cache lookup        
        long key = 1;
        // The key is order-independent: one bit per card above bit 0, so cards 0 and 1 give 7. Only
        // the last board's result is kept.
        for(int x: blockers)
            key |= 2L << x;
        if(key==cachedKey) return cachedResult;
        
        // target buffer
        String [] blockerCombos = new String[15];
        Arrays.fill(blockerCombos, "");

        // used hands; the scratch copy is cleared for each batch
        final boolean [] usedHands = new boolean[52*52];
        final boolean [] usedHandsScratch = new boolean[52*52];
            
        // rank every two-card hand against the blockers
        HandRankTables.initTables();
        int repeatedSuit = HandRankTables.firstRepeatedSuit(blockers, 0, new int[4]);

        final boolean [] taken = new boolean[52];
        for(int x:blockers) taken[x] = true;
        final int [] hand = new int[2];            

        // Scores exist only for hands with c0 < c1 off the board, stored as the negated
        // evaluateHand value at c0*52+c1.
        int [] scores = new int[52*52];
        for(int c0=0;c0<52;c0++)
            if(!taken[c0]) {
                taken[c0] = true;
                hand[0]=c0;                
                for(int c1=c0+1;c1<52;c1++)
                    if(!taken[c1]) {
                        int pos = c0*52+c1;
                        hand[1]=c1;
                        scores[pos] = -HandRankTables.evaluateHand(hand, blockers, repeatedSuit);
                    }
                taken[c0] = false;
            }
        
        for(int tier=0;tier<15;tier++) {                
                                                                            
                // The scratch flags mark hands placed in this tier; hands from earlier tiers stay
                // marked only in usedHands.
                Arrays.fill(usedHandsScratch, false);
            for(int c0=0;c0<52;c0++)
                if(!taken[c0]) {
                    taken[c0] = true;

                    for(int c1=c0+1;c1<52;c1++) 
                       if(!taken[c1]) { 
                            int pos0 = c0*52+c1;
                            if(usedHands[pos0]) continue;
                            // Marking c1 as taken keeps hands sharing a card with the candidate
                            // out of the comparison.
                            taken[c1] = true;
                            hand[0]=c0;
                            hand[1]=c1;

                            int rank = scores[pos0];
                            boolean gotBetter = false;
                                
                            for(int d0=0;d0<52;d0++)
                                if(!taken[d0]) {
                                    taken[d0] = true;
                                    hand[0]=d0;
                                    for(int d1=d0+1;d1<52;d1++) {
                                        if(!taken[d1]) {                                     
                                            int pos1 = d0*52+d1;
                                            // A competitor counts when it is not in an earlier
                                            // tier.
                                            if(!usedHands[pos1]|| usedHandsScratch[pos1])
                                            {
                                                hand[1]=d1;
                                                if(rank < scores[pos1]) {
                                                    gotBetter = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    taken[d0] = false;
                                    if(gotBetter) break;
                                }
                            taken[c1] = false;
                            if(gotBetter) continue;
                                
                            usedHands[c0*52+c1] = true;
                            usedHandsScratch[c0*52+c1] = true;
                            blockerCombos[tier] +=(OmahaRange.deck[c0].toString() + OmahaRange.deck[c1])+",";
                        }
                    taken[c0] = false;
                }
            // Drops the trailing comma and wraps the tier in parentheses so the parser reads it as
            // one group.
            if(blockerCombos[tier].length()>0)
                blockerCombos[tier]="("+blockerCombos[tier].substring(0,blockerCombos[tier].length()-1)+")";
            else blockerCombos[tier] = "!*";
        }

        cachedResult = blockerCombos;
        cachedKey = key;
        return blockerCombos;
    }

}
