/*
 * Turns a textual poker range into a BitSet of combination indexes. It works in a two-card mode of
 * 1326 combinations or a four-card mode of 270725. toBitSet first rewrites placeholders and '_'
 * percentage suffixes; loadIndexes then fixes the mode fields comboCount and handSize, lowercases
 * the text and hands it to parseExpression, which splits on parentheses, '!', ':' and ',' and
 * sends each plain segment to parseSegment. Segments become shares of ranked lists, rank sweeps,
 * board comparisons, or single hands and patterns enumerated by backtracking. The mode fields,
 * scratch and usedValues are shared instance state, so loadIndexes must set the mode before the
 * other steps run.
 */
package app.ui;

import gnu.trove.list.array.TCharArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TCharCharHashMap;

import poker.engine.hand.eval.HandRankTables;
import app.io.AppDirectory;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;

public final class CharsetPatternParser extends PokerRangeParser
{
    /**
     * A single shared instance; comboCount, handSize, scratch and the placeholder state live in
     * fields, so every call made through it reads and rewrites the same state.
     */
    static final CharsetPatternParser INSTANCE2 = new CharsetPatternParser();

    /**
     * Reusable buffer that parseExpression fills with one segment before combining it into the
     * result; loadIndexes replaces it with a new set whenever its size differs from comboCount.
     */
    private BitSet scratch = new BitSet();

    /**
     * The steps run in this order: placeholders first, then '_' suffixes, whose segments are
     * turned into sets by calling back into this method, and last the parse itself. Passing null
     * as set makes loadIndexes allocate a fresh result; otherwise the given set is cleared and
     * reused.
     */
    public final BitSet toBitSet(BitSet set, String range, Card[] cards, int gameType)
    {
        range = expandPlaceholders(range, cards, gameType);
        range = expandPercentSuffix(range, cards, gameType);
        return loadIndexes(set, range, gameType);
    }

    // Each segment followed by '_' and a number is evaluated, trimmed by that number,
    // cached under a fresh key and replaced in the range by that key.
    @Override
    public final String expandPercentSuffix(String range, Card[] cards, int gameType)
    {
        // Loops until no '_' remains, since each pass replaces exactly one suffix with a cache
        // key.
        while (range.indexOf(95) >= 0) {
            int percentIndex = range.indexOf(95);
            
            int start;
            // When the character before '_' is ')', the segment starts at the last '(' before it,
            // so the parenthesised group is included; otherwise it starts just after the last ','
            // or at 0 when there is none, because lastIndexOf returns -1.
            if (range.charAt(percentIndex - 1) == 41) {
                start = range.substring(0, percentIndex).lastIndexOf(40);
            } else {
                start = range.substring(0, percentIndex).lastIndexOf(44) + 1;
            }
            
            // digitLen counts the '_' itself plus the digits after it. For "aa,kk_50",
            // percentIndex is 5, start is 3, digitLen ends at 3, percent is 50 and segment is
            // "kk". A '_' with no digit after it hands parseInt an empty string, which throws
            // NumberFormatException.
            int digitLen = 1;
            while ((percentIndex + digitLen < range.length()) && Character.isDigit(range.charAt(percentIndex + digitLen)))
                digitLen++;
            
            int percent = Integer.parseInt(range.substring(percentIndex + 1, percentIndex + digitLen));
            String segment = range.substring(start, percentIndex);
            System.lineSeparator();
            
            // Passing null gives a newly allocated set, so the trimmed result stored in the cache
            // is not the caller's set.
            BitSet bs = toBitSet(null, segment, cards, gameType);
            trimToPercentage(cards, bs, percent);
            
            // free is the smallest number whose key does not already occur in the range text, so
            // keys from earlier passes are not reused.
            int free = 0;
            while (range.contains(FrequencyCounter.unshift1(new char[]{}) + free))
                free++;
            cache.store(FrequencyCounter.unshift2(new char[]{}) + free, bs);
            
            // Everything after the digits is kept; the segment and its suffix are replaced by the
            // key, which addTerm later resolves through the cache.
            String rest = range.length() > percentIndex + digitLen
                    ? range.substring(percentIndex + digitLen)
                    : FrequencyCounter.unshift3(new char[0]);
            range = range.substring(0, start) + FrequencyCounter.unshift4(new char[]{}) + free + rest;
        }
        return range;
    }

    private BitSet loadIndexes(BitSet outputLists, String range, int gameType)
    {
        // These two fields set the mode for the whole parse: 1326 two-card combinations with
        // four-character hand codes, or 270725 four-card combinations with eight-character codes.
        // Every later method reads them, so this must run before any parsing.
        if (StrategyPanel.isSpecialMode(gameType)) {
            comboCount = 1326;
            handSize = 4;
        } else {
            comboCount = 270725;
            handSize = 8;
        }
        
        if (scratch.size() != comboCount) {
            scratch = new BitSet(comboCount);
        }
        
        // With no target the result is a new set; a passed-in set is emptied so nothing from an
        // earlier call carries over.
        if (outputLists == null) {
            outputLists = new BitSet(comboCount);
        } else {
            outputLists.clear();
        }
        
        try {
            range = range.toLowerCase(Locale.ENGLISH).replaceAll("", "");
            // Macro file names are gathered once, on the first parse, from the application
            // directory and kept for later calls; a missing directory leaves the set empty.
            if (macroNames == null) {
                macroNames = new HashSet<>();
                File macroDir = new AppDirectory(FrequencyCounter.unshift5(new char[]{}));
                if (macroDir.exists()) {
                    File[] files = macroDir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().startsWith(FrequencyCounter.unshift6(new char[]{}))) {
                            macroNames.add(files[i].getName());
                        }
                    }
                }
            }
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.replaceAll("", "");
            range = range.toLowerCase(Locale.ENGLISH);
            
            System.lineSeparator();
            
            // Parsing starts at index 0; the index parseExpression returns is not needed at the
            // top level.
            char[] terms = range.toCharArray();
            parseExpression(outputLists, terms, 0);
            return outputLists;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new BitSet(comboCount);
        }
    }

    /**
     * Writes each candidate's four cards into evalCards[0..3] beside the board in evalCards[4..],
     * evaluates, negates the score and keeps the minimum, which is the negated highest raw score.
     * With no usable candidate it returns Integer.MAX_VALUE. evalCards is changed in place, so
     * callers cannot rely on its first four slots afterwards.
     */
    @Override
    public final int findBestIndex(BitSet candidateIndices, int[] evalCards)
    {
        int[] suitCounts = new int[4];
        // The suit index is computed once before the loop and reused for every candidate.
        int suitedIdx = HandRankTables.firstRepeatedSuit(evalCards, 4, suitCounts);
        int cardCount = evalCards.length;
        
        int bestRank = Integer.MAX_VALUE;
        
        for (int idx = 0; idx < comboCount; idx++) {
            if (!candidateIndices.get(idx)) {
                continue;
            }
            
            // handIndexTable stores four card ordinals per combination, so combination 3 occupies
            // entries 12 to 15.
            int prior = idx << 2;
            boolean conflict = false;
            
            // hands sharing a card with the board are skipped
            for (int p = 0; p < 4; p++) {
                int card = handIndexTable[prior + p];
                for (int c = 4; c < evalCards.length; c++) {
                    if (card == evalCards[c]) {
                        conflict = true;
                        break;
                    }
                }
                if (conflict) {
                    break;
                }
                // Cards are copied only until a conflict is found; a conflicting hand is skipped
                // and its partly written slots are overwritten by the next candidate.
                evalCards[p] = card;
            }
            
            if (conflict) {
                continue;
            }
            
            int score = HandRankTables.evaluateSuited(evalCards, suitedIdx, cardCount);
            score = -score;
            
            if (score < bestRank) {
                bestRank = score;
            }
        }
        
        return bestRank;
    }

    /**
     * Handles segments that begin with '>' or '<': the rest is a range whose best board-relative
     * score sets the bar, and every combination on the chosen side of that bar is added. It does
     * nothing unless at least three board cards are selected.
     */
    private void addMatching(String statement, BitSet outputLists)
    {
        if (statement.length() < 2) {
            return;
        }
        Card[] selectedCards = MainTabs.getSelectedCards();
        if ((selectedCards == null) || (selectedCards.length < 3)) {
            return;
        }
        
        boolean strongerFilter = true;
        // Any first character other than '<' selects the stronger side.
        if (statement.charAt(0) == 60) {
            strongerFilter = false;
        }
        
        BitSet filteredRange = new BitSet(comboCount);
        
        // The card table is built once, from a fully filled OmahaRange, as four ordinals per
        // combination laid out at index combo << 2.
        if (handIndexTable == null) {
            OmahaRange omaha = new OmahaRange();
            omaha.fillAll();
            int[][] table = omaha.toCardArrays();
            handIndexTable = new int[table.length << 2];
            for (int combo = 0; combo < table.length; combo++) {
                for (int c = 0; c < 4; c++) {
                    handIndexTable[(combo << 2) + c] = table[combo][c];
                }
            }
        }
        
        // Board ordinals start at slot 4; slots 0 to 3 are filled with each candidate hand in
        // turn, here and in findBestIndex.
        int[] evalCards = new int[selectedCards.length + 4];
        for (int i = 4; i < evalCards.length; i++) {
            evalCards[i] = selectedCards[(i - 4)].ordinal();
        }
        int[] suitCounts = new int[4];
        int suitedIdx = HandRankTables.firstRepeatedSuit(evalCards, 4, suitCounts);
        
        // The comparison range goes through parseRangeToSet, so it may be a hand code, a cached
        // label or a pattern.
        BitSet comparisonRange = parseRangeToSet(statement.substring(1));
        int requiredRank = findBestIndex(comparisonRange, evalCards);
        int cardCount = evalCards.length;
        
        for (int idx = 0; idx < comboCount; idx++) {
            int prior = idx << 2;
            boolean conflict = false;
            
            for (int p = 0; p < 4; p++) {
                int card = handIndexTable[prior + p];
                for (int c = 4; c < evalCards.length; c++) {
                    if (card == evalCards[c]) {
                        conflict = true;
                        break;
                    }
                }
                if (conflict) {
                    break;
                }
                evalCards[p] = card;
            }
            
            if (conflict) {
                continue;
            }
            
            int effectiveRank = HandRankTables.evaluateSuited(evalCards, suitedIdx, cardCount);
            effectiveRank = -effectiveRank;
            
            // Scores are negated, so if the comparison range has raw scores 10 and 40,
            // requiredRank is -40. A combination with raw score 25 gives -25, which is at least
            // -40 and is kept for '>'; one with raw score 50 gives -50 and is kept only for '<'.
            if (strongerFilter) {
                if (effectiveRank >= requiredRank) {
                    filteredRange.set(idx);
                }
            } else if (effectiveRank < requiredRank) {
                filteredRange.set(idx);
            }
        }
        
        // The matches are added to whatever the target already holds.
        outputLists.or(filteredRange);
    }

    /**
     * Removes from minuend every index in subtrahend, and leaves subtrahend reduced to the
     * intersection. For minuend {1, 2, 3} and subtrahend {2, 5}, subtrahend becomes {2} and
     * minuend becomes {1, 3}.
     */
    private static void subtract(BitSet minuend, BitSet subtrahend)
    {
        subtrahend.and(minuend);
        minuend.xor(subtrahend);
    }

    // '!' subtracts, ':' intersects and ',' unites the following terms; parentheses nest.
    private int parseExpression(BitSet outputLists, char[] terms, int startIdx)
    {
        // textJoin holds the last '!' or ':' seen at this level, and zero means union; it applies
        // to the next segment or group, and each ',' starts a new level where it is zero again.
        char textJoin = 0;
        int idx = startIdx;
        
        System.lineSeparator();
        
        // Stops at the end of the input or at the ')' closing the group this call was started for,
        // and returns that index so the caller can resume after it.
        while ((idx < terms.length) && (terms[idx] != 41)) {
            // Bracketed text is skipped as a unit so characters inside it are not taken as
            // separators; parseRangeToSet reads it later.
            if (terms[idx] == 91) {
                idx++;
                while (terms[idx] != 93) {
                    idx++;
                }
            }
            
            // A parenthesised group is parsed into its own set by a recursive call, then combined
            // with the current result using the pending operator.
            if (terms[idx] == 40) {
                BitSet nestedSet = new BitSet(comboCount);
                int endIdx = parseExpression(nestedSet, terms, idx + 1);
                idx = endIdx;
                
                if (textJoin == 33) {
                    subtract(outputLists, nestedSet);
                } else if (textJoin == 58) {
                    outputLists.and(nestedSet);
                } else {
                    outputLists.or(nestedSet);
                }
                
                // endIdx points at the group's ')', so both markers move past it.
                startIdx = idx + 1;
                idx++;
                continue;
            }
            
            // A comma has the lowest precedence: the pending segment is combined under the current
            // operator, then everything after the comma is parsed by a recursive call and unioned
            // in. For "aa!kk,qq", "aa" is added, "kk" removed, and only then "qq" added.
            if (terms[idx] == 44) {
                int separator = idx;
                
                if (separator > startIdx) {
                    if (textJoin == 33) {
                        scratch.clear();
                        parseSegment(scratch, terms, startIdx, separator);
                        subtract(outputLists, scratch);
                    } else if (textJoin == 58) {
                        scratch.clear();
                        parseSegment(scratch, terms, startIdx, separator);
                        outputLists.and(scratch);
                    } else {
                        // With no pending operator the segment is parsed straight into the result,
                        // since a union needs no temporary set.
                        parseSegment(outputLists, terms, startIdx, separator);
                    }
                }

                BitSet nestedSet = new BitSet(comboCount);
                int endIdx = parseExpression(nestedSet, terms, idx + 1);
                outputLists.or(nestedSet);
                
                // The recursive call has consumed the rest of this level, so this call returns
                // once it reaches the end or a ')'.
                if ((endIdx == terms.length) || (terms[endIdx] == 41)) {
                    return endIdx;
                }
                startIdx = endIdx + 1;
                idx = startIdx;
                continue;
            }
            
            // '!' and ':' close the pending segment under the previous operator and become the
            // operator for the next one, so "aa:kk!qq" is read left to right as (aa and kk) minus
            // qq.
            if ((terms[idx] == 33) || (terms[idx] == 58)){
                int separator = idx;
                
                if (separator > startIdx) {
                    if (textJoin == 33) {
                        
                        scratch.clear();
                        parseSegment(scratch, terms, startIdx, separator);
                        subtract(outputLists, scratch);
                    } else if (textJoin == 58) {
                        scratch.clear();
                        parseSegment(scratch, terms, startIdx, separator);
                        outputLists.and(scratch);
                    } else {
                        parseSegment(outputLists, terms, startIdx, separator);
                    }
                }

                startIdx = separator + 1;
                
                textJoin = terms[separator];
                
                idx = startIdx;
                continue;
            }

            // The last character of the input or of a group ends the final segment; its set goes
            // through scratch and is combined under the pending operator.
            if ((idx + 1 == terms.length) || (terms[(idx + 1)] == 41)) {
                scratch.clear();
                parseSegment(scratch, terms, startIdx, idx + 1);
                if (textJoin == 33) {
                    subtract(outputLists, scratch);
                } else if (textJoin == 58) {
                    outputLists.and(scratch);
                } else {
                    outputLists.or(scratch);
                }
                return idx + 1;
            }
            idx++;
        }
        
        return idx;
    }

    /**
     * Lower-case only, matching the text lowercased by loadIndexes.
     */
    @Override
    public final boolean isSuitChar(char letter)
    {
        switch (letter) {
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
     * Accepts the thirteen lower-case rank characters.
     */
    @Override
    public final boolean isRankChar(char letter)
    {
        switch (letter) {
            case 'a':
            case 'k':
            case 'q':
            case 'j':
            case 't':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            default:
                return false;
        }
    }

    // Adds the hand and then shifts all its ranks step by step until the first rank reaches startLetter.
    private void expandPermutations(BitSet outputLists, char[] phrase, char startLetter)
    {
        // The first rank in the phrase decides the direction: -1 when its value is above
        // startLetter's, otherwise +1.
        int direction = 1;
        
        for (int i = 0; i < phrase.length; i++) {
            if (!isRankChar(phrase[i])) {
                continue;
            }
            if (rankValue.get(phrase[i]) > rankValue.get(startLetter)) {
                direction = -1;
            }
            break;
        }

        // The phrase is added unchanged before any shifting, so the starting hand is always
        // included.
        parseSegment(outputLists, phrase, 0, phrase.length);
        

        // At most 20 shifts are made. Each pass moves every rank one step and keeps the gaps
        // between them; it returns without adding once any rank would leave 0 to 12, and returns
        // after adding once the first rank lands on startLetter. With a first rank of value 3 and
        // startLetter of value 5, the phrase is added at 3, 4 and 5.
        for (int pass = 0; pass < 20; pass++) {
            boolean reachedEnd = false;
            boolean first = true;

            
            for (int x = 0; x < phrase.length; x++) {
                if (!isRankChar(phrase[x])) {
                    continue;
                }
                int index;
                
                if ((index = rankValue.get(phrase[x]) + direction) >= 13
                        || index < 0)
                    return;

                phrase[x] = rankChars[index];
                
                if (first) {
                    first = false;
                    if (rankChars[index] == startLetter) {
                        reachedEnd = true;
                    }
                }
            }
            
            parseSegment(outputLists, phrase, 0, phrase.length);
            if (reachedEnd) {
                return;
            }
        }
    }

    /**
     * Adds the top share of a ranked order of combinations. In two-card mode the order is
     * pairOrder: 0.1 gives round(132.6) = 133 entries, and anything above 0.999 takes all 1326. In
     * four-card mode the order comes from the named list and the target is cleared first, so the
     * selection replaces what it held.
     */
    private void selectFraction(BitSet outputLists, double percent, String listName)
    {
        if (handSize == 4) {
            int cutoff = (int) Math.round(percent * comboCount);
            if (percent > 0.999D) {
                outputLists.set(0, comboCount);
            } else {
                for (int idx = 0; idx < cutoff; idx++) {
                    outputLists.set(pairOrder[idx]);
                }
            }
            return;
        }
        
        // The lists are loaded before the lookup; an unknown name returns null and leaves the
        // target untouched.
        OmahaRange.loadOmahaList();
        
        int[] ranking = OmahaRange.loadNamedList(listName);
        if (ranking == null) {
            return;
        }
        
        int totalHands = comboCount;
        int needed = (int) Math.round(percent * totalHands);
        if (percent > 0.999D) {
            needed = totalHands;
        }
        
        outputLists.clear();
        
        if (needed == totalHands) {
            outputLists.set(0, totalHands); 
            return;
        }
        
        // A list longer than 20000 is read as combination indexes in order. A shorter one holds
        // indexes into OmahaRange.handGroups, and whole groups are added one combination at a time
        // until the needed count is reached, reading at most 16432 groups.
        if (ranking.length > 20000) {
            for (int idx = 0; idx < needed; idx++) {
                outputLists.set(ranking[idx]);
            }
            return;
        }
        
        for (int i = 0; i < 16432; i++) {
            TIntArrayList group = OmahaRange.handGroups[ranking[i]];
            
            for (int pos = 0; pos < group.size(); pos++) {
                outputLists.set(group.get(pos));
                needed--;
                
                if (needed == 0)
                    return;
            }
        }
    }

    /**
     * Reads one operator-free segment in this order: a '%' share, then a '+' or '-' rank sweep
     * before any '[', then a comparison or a single term. Exceptions from addMatching and addTerm
     * are printed and dropped, leaving the rest of the range intact; other failures are rethrown
     * unchecked to loadIndexes.
     */
    private void parseSegment(BitSet outputLists, char[] phrase, int startIdx, int endIdx)
    {
        try {
            // An empty segment, as between two adjacent operators, adds nothing.
            if (endIdx == startIdx)
                return;
            int idx;
            
            for (idx = startIdx; idx < endIdx; idx++) {
                // An '@' anywhere in the segment throws; the outer catch rethrows it, so
                // loadIndexes returns an empty set for the whole range.
                if (phrase[idx] == 64) {
                    throw new Exception();
                }
                if (phrase[idx] != 37) {
                    continue;
                }
                // "N%list" or "N%list-M%": a share of a ranked hand list
                int pivotIdx = endIdx;
                for (int p = idx + 1; p < endIdx; p++) {
                    if (phrase[p] == 45) {
                        pivotIdx = p;
                        break;
                    }
                }
                // The number before '%' is the percentage, and the list name runs from the '%'
                // itself to a '-' or the segment end, so the name passed on includes the '%'.
                String percentText = new String(phrase, startIdx, idx - startIdx);
                String listName = new String(phrase, idx, pivotIdx - idx);
                
                // With a '-', the digits between it and the next '%' are a second bound. For
                // "20%name-50%", low is 0.2 and high 0.5; reversed bounds are swapped, the top 50%
                // is selected and the top 20% removed, leaving the band between them.
                if (pivotIdx != endIdx) {
                    int rightEnd = -1;
                    for (int p = pivotIdx; p < phrase.length; p++) {
                        if (phrase[p] == 37) {
                            rightEnd = p;
                            break;
                        }
                    }
                    
                    if (rightEnd >= 0) {
                        String highText = new String(phrase, pivotIdx + 1, rightEnd - (pivotIdx + 1));
                        BitSet excluded = new BitSet(outputLists.size());
                        double high = Integer.parseInt(highText) / 100.0D;
                        double low = Integer.parseInt(percentText) / 100.0D;
                        
                        if (low > high) {
                            double tmp = low;
                            low = high;
                            high = tmp;
                        }
                        
                        selectFraction(excluded, low, listName);
                        selectFraction(outputLists, high, listName);
                        subtract(outputLists, excluded);
                        return;
                    }
                }
                // Without a second bound, the single percentage selects the top share of the list.
                double percent = Integer.parseInt(percentText) / 100.0D;
                selectFraction(outputLists, percent, listName);
                return;
            }
            // Scanning stops at '[' so a '+' or '-' inside brackets is left to parseRangeToSet.
            for (idx = startIdx; idx < endIdx; idx++) {
                if (phrase[idx] == 91) {
                    break;
                }
                // A '+' sweeps the ranks before it toward 'a'; the buffer keeps the characters
                // before the '+' at their own positions and leaves other slots at zero.
                if (phrase[idx] == 43) {
				int len = endIdx - startIdx - 1;
				char[] charBuf = new char[len];
				for (int x = startIdx; x < idx; x++) {
					if (phrase[x] == '+') {
						continue;
					} else {
						charBuf[x - startIdx] = phrase[x];
				    }
				}
                expandPermutations(outputLists, charBuf, 'a');
                return;
                }
                
                // For "kk-99", charBuf is "kk" and startLetter is '9', the first rank after '-';
                // with no rank after it the sweep runs toward '2' (char 50).
                if (phrase[idx] == 45) {
                    char[] charBuf = new char[idx - startIdx];
                    
                    for (int q = 0; q < charBuf.length; q++) {
                        charBuf[q] = phrase[(q + startIdx)];
                    }
                    char startLetter = 50;
                    
                    for (int z = idx; z < endIdx; z++) {
                        if (!isRankChar(phrase[z])) {
                            continue;
                        }
                        startLetter = phrase[z];
                        break;
                    }
                    expandPermutations(outputLists, charBuf, startLetter);
                    return;
                }
            }
            
            // On the trimmed text, a leading '>' or '<' makes a board comparison; anything else is
            // a cache key, hand code or pattern.
            String chunk = new String(phrase, startIdx, endIdx - startIdx).trim();
            try {
                if ((chunk.charAt(0) == 62) || (chunk.charAt(0) == 60)) {
                    addMatching(chunk, outputLists);
                } else {
                    addTerm(chunk, outputLists);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.lineSeparator();
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions, such as the one for '@', leave this method
            // without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A hand code is exactly handSize characters, or longer with '@' right after them, with ranks
     * at even positions and suits at odd ones. In two-card mode "ahks" and "ahks@50" pass, while
     * "akhs" fails because 'k' is not a suit.
     */
    @Override
    public final boolean isHandCode(String label)
    {
        if ((label.length() == handSize) || ((label.length() > handSize) && (label.charAt(handSize) == '@'))) {
            int idx;
            for (idx = 0; idx < handSize; idx += 2) {
                if (!isRankChar(label.charAt(idx))) {
                    return false;
                }
            }
            for (idx = 1; idx < handSize; idx += 2) {
                if (!isSuitChar(label.charAt(idx))) {
                    return false;
                }
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Reads the system clipboard as text and marks one combination per code on its first line,
     * after clearing the target. An '@' suffix is cut off before lookup; a suffix that is not an
     * integer throws, is printed, and leaves the codes read so far in place.
     */
    private void loadClipboard(BitSet target)
    {
        try {
            String clipData = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            String[] lines = clipData.split("\n");
            String[] codes = lines[0].split("");
            target.clear();
            
            for (int i = 0; i < codes.length; i++) {
                String code = codes[i];
                String handCode = code;
                int atIndex;
                
                if ((atIndex = code.indexOf('@')) >= 0) {
                    handCode = code.substring(0, atIndex);
                    byte weight = (byte) Integer.parseInt(code.substring(atIndex + 1, code.length()));
                    if (weight > 100) {
                    }
                }
                // Codes are looked up through OmahaRange in either mode.
                int index = OmahaRange.lookupHandString(handCode, handCards);
                target.set(index);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addTerm(String label, BitSet outputLists)
    {
        // One reserved label reads from the clipboard instead of the text.
        if (label.equals(FrequencyCounter.unshift7(new char[]{}))) {
            loadClipboard(outputLists);
            return;
        }
        
        // Cached sets, including those stored by expandPercentSuffix under generated keys, are
        // keyed by label and comboCount and are unioned in.
        if (cache.contains(label, comboCount)) {
            outputLists.or(cache.lookup(label, comboCount));
            return;
        }
        
        // A single hand code maps to one index, through OmahaRange in four-card mode and HandRange
        // otherwise; anything else is expanded as a pattern.
        if (isHandCode(label)) {
            int index;
            
            if (handSize == 8) {
                index = OmahaRange.lookupHandString(label, handCards);
            } else {
                index = HandRange.parse(label);
            }
            
            outputLists.set(index);
        } else {
            outputLists.or(parseRangeToSet(label));
        }
    }

    /**
     * Builds a pattern of handSize characters, ranks at even and suits at odd positions, and
     * enumerates it. A 0 means any value, 'w' to 'z' give suit placeholders 1 to 4, and other
     * unknown characters become rank placeholders numbered from 1. For "aa" in two-card mode the
     * pattern is a, 0, a, 0, so every suit pair of aces is tried.
     */
    @Override
    public final BitSet parseRangeToSet(String label)
    {
        if (cache.contains(label, comboCount)) {
            return cache.lookup(label, comboCount);
        }
        
        if (isHandCode(label)) {
            int index;
            
            if (handSize == 8) {
                index = OmahaRange.lookupHandString(label, handCards);
            } else {
                index = HandRange.parse(label);
            }
            
            BitSet innerList = new BitSet(comboCount);
            innerList.set(index);
            return innerList;
        }
        
        // nextSymbol numbers new placeholder characters 1, 2, 3 in order of first appearance.
        char nextSymbol = '\0';
        TCharCharHashMap suitSymbols = new TCharCharHashMap();
        TCharCharHashMap rankSymbols = new TCharCharHashMap();
        
        char[] terms = label.toCharArray();
        char[] cards = new char[handSize];
        char[][] variants = new char[handSize][];
        
        // -1 before the first card, 0 after a rank, 1 after a suit
        int prevLetter = -1;
        
        // slot is the last position written; each case first pads with a 0 where the previous item
        // leaves a gap, such as a rank following a rank, which leaves that rank's suit open.
        int slot = -1;
        
        for (int i = 0; i < terms.length; i++) {
            char letter = terms[i];
            switch (letter) {
                // '*' leaves the next position at its initial 0, so it is enumerated freely.
                case '*':
                    if (prevLetter == 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    
                    slot++;
                    break;
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'a':
                case 'j':
                case 'k':
                case 'q':
                case 't':
                    if (prevLetter == 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = letter;
                    prevLetter = 0;
                    break;
                    
                // Brackets list the ranks allowed at one rank position. '+' adds ranks from the
                // last listed one toward 'a'; '-' before ']' or ',' adds them toward '2', and
                // before a rank adds them toward that rank and consumes it. '!' is dropped with
                // any following '*'; other characters except ',' are added as ranks.
                case '[':
                    i++;
                    TCharArrayList builder = new TCharArrayList();
                    
                    while (terms[i] != ']') {
                        if (terms[i] == '+') {
                            char seedRank = builder.get(builder.size() - 1);
                            addRankRange(builder, seedRank, 'a');
                        } else if (terms[i] == '-') {
                            char seedRank = builder.get(builder.size() - 1);
                            if ((terms[(i + 1)] == ']') || (terms[(i + 1)] == ',')) {
                                addRankRange(builder, seedRank, '2');
                            }
                            else {
                                addRankRange(builder, seedRank, terms[(i + 1)]);
                                
                                i++;
                            }
                        } else if (terms[i] != ',') {
                            if (terms[i] == '!') {
                                if (terms[(i + 1)] == '*') {
                                    i++;
                                }
                            } else {
                                builder.add(terms[i]);
                            }
                        }
                        i++;
                    }
                    
                    if (prevLetter == 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    // The position keeps its 0 in cards, which tells enumerateAssignments to draw
                    // from this list instead of all thirteen ranks.
                    variants[slot] = builder.toArray();
                    prevLetter = 0;
                    break;
                    
                case 'c':
                case 'd':
                case 'h':
                case 's':
                    // A suit at the start or after another suit pads the missing rank in front of
                    // it with 0.
                    if (prevLetter != 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = letter;
                    prevLetter = 1;
                    break;
                // 'w' to 'z' store codes 1 to 4, and enumerateAssignments gives each distinct code
                // a suit no other placeholder holds. "axay" in two-card mode becomes a, 2, a, 3,
                // giving 4 × 3 = 12 suit choices before pruning.
                case 'w':
                    if (prevLetter != 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = 1;
                    prevLetter = 1;
                    break;
                case 'x':
                    if (prevLetter != 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = 2;
                    prevLetter = 1;
                    break;
                case 'y':
                    if (prevLetter != 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = 3;
                    prevLetter = 1;
                    break;
                case 'z':
                    if (prevLetter != 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = 4;
                    prevLetter = 1;
                    break;
                default:
                    // Unknown characters become rank placeholders with codes from 1 upward,
                    // recorded in rankSymbols by character.
                    if (!rankSymbols.contains(letter)) {
                        rankSymbols.put(letter, ++nextSymbol);
                    }
                    char internal = rankSymbols.get(letter);
                    if (prevLetter == 0) {
                        slot++;
                        cards[slot] = 0;
                    }
                    slot++;
                    cards[slot] = internal;
                    prevLetter = 0;
            }
        }
        BitSet result = new BitSet(comboCount);
        enumerateAssignments(result, true, 0, cards, suitSymbols, rankSymbols, variants);
        
        // Only sets with more than 100 members are cached, so small patterns are rebuilt each
        // time.
        if (result.cardinality() > 100) {
            cache.store(label, result);
        }
        return result;
    }

    /**
     * Adds the ranks from startLetter toward endLetter: endLetter first, then those strictly
     * between, walking from the start; startLetter, already in the list as the seed, is not added
     * again. With values 3 and 6 it adds rankChars[6], rankChars[4] and rankChars[5]; equal values
     * add nothing.
     */
    @Override
    public final void addRankRange(TCharArrayList rankCharsBuilder, char startLetter, char endLetter)
    {
        int start = rankValue.get(startLetter);
        int end = rankValue.get(endLetter);
        if (start == end)
            return;
        
        int direction = end > start ? 1 : -1;
        
        rankCharsBuilder.add(rankChars[end]);
        
        for (int index = start + direction; index != end; index += direction) {
            rankCharsBuilder.add(rankChars[index]);
        }
    }

    // Fills rank positions (atRank) and suit positions alternately; codes below 30 are
    // placeholders that take one distinct value each.
    private void enumerateAssignments(BitSet outputLists, boolean atRank, int pos, char[] targetWord, TCharCharHashMap suitSymbols, TCharCharHashMap rankSymbols, char[][] wildcardOptions)
    {
        // letter keeps this position's pattern value so it can be restored after all branches,
        // leaving targetWord as the caller gave it.
        char letter = 0;
        if (atRank) {
            
            // Checked before every rank position, including the final one at pos == handSize, so a
            // finished word is tested before it is recorded.
            if (endsWithRepeatedPair(targetWord, pos))
                return;
        }
        // A fully assigned word is turned into an index, through OmahaRange in four-card mode and
        // HandRange otherwise, and marked.
        if (pos == handSize) {
            
            int baseIndex;
            
            if (handSize == 8) {
                baseIndex = OmahaRange.lookupHandCards(targetWord, handCards);
            } else {
                baseIndex = HandRange.parse(new String(targetWord));
            }
            
            outputLists.set(baseIndex);
            return;
        }
        
        if (atRank) {
            letter = targetWord[pos];
            
            // A 0 rank takes every rank, or only the bracket list stored for this position when
            // there is one.
            if (letter == 0) {
                if (wildcardOptions[pos] == null) {
                    for (int idx = 0; idx < 13; idx++) {
                        targetWord[pos] = rankChars[idx];
                        enumerateAssignments(outputLists, false, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                    }
                } else {
                    for (char c : wildcardOptions[pos]) {
                        targetWord[pos] = c;
                        enumerateAssignments(outputLists, false, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                    }
                }
            } else if (letter < 30) {
                if (!rankSymbols.contains(letter)) {
                    for (int rank = 0; rank < 13; rank++) {
                        
                        char candidate = rankChars[rank];
                        if (!usedValues.contains(candidate)) {
                            rankSymbols.put(letter, candidate);
                            usedValues.add(candidate);
                            
                            targetWord[pos] = candidate;
                            
                            enumerateAssignments(outputLists, false, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                            usedValues.remove(candidate);
                        }
                    }
                    // The binding is removed only after all candidates, so sibling branches see
                    // the placeholder unbound.
                    rankSymbols.remove(letter);
                } else {
                    targetWord[pos] = rankSymbols.get(letter);
                    enumerateAssignments(outputLists, false, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                }
            } else {
                // Values of 30 and above are literal characters and stay as written.
                enumerateAssignments(outputLists, false, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
            
            targetWord[pos] = letter;
            return;
        }
        
        letter = targetWord[pos];
        
        // Suit positions follow the same three cases as ranks, with the four SUITS in place of
        // thirteen ranks.
        if (letter == 0) {
            for (int idx = 0; idx < 4; idx++) {
                targetWord[pos] = SUITS[idx];
                enumerateAssignments(outputLists, true, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
        } else if (letter < 30) {
            if (!suitSymbols.contains(letter)) {
                for (int idx = 0; idx < 4; idx++) {
                    char candidate = SUITS[idx];
                    if (!usedValues.contains(candidate)) {
                        suitSymbols.put(letter, candidate);
                        usedValues.add(candidate);
                        
                        targetWord[pos] = candidate;
                        
                        enumerateAssignments(outputLists, true, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                        usedValues.remove(candidate);
                    }
                }
                suitSymbols.remove(letter);
            } else {
                targetWord[pos] = suitSymbols.get(letter);
                enumerateAssignments(outputLists, true, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
        } else {
            enumerateAssignments(outputLists, true, pos + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
        }
        
        // Restoring the pattern value lets the caller reuse targetWord for its next candidate.
        targetWord[pos] = letter;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // statement ends the branch.
        throw (T) thrown;
    }
}
