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
    static final CharsetPatternParser INSTANCE2 = new CharsetPatternParser();

    private BitSet scratch = new BitSet();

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
        while (range.indexOf(95) >= 0) {
            int percentIndex = range.indexOf(95);
            
            int start;
            if (range.charAt(percentIndex - 1) == 41) {
                start = range.substring(0, percentIndex).lastIndexOf(40);
            } else {
                start = range.substring(0, percentIndex).lastIndexOf(44) + 1;
            }
            
            int digitLen = 1;
            while ((percentIndex + digitLen < range.length()) && Character.isDigit(range.charAt(percentIndex + digitLen)))
                digitLen++;
            
            int percent = Integer.parseInt(range.substring(percentIndex + 1, percentIndex + digitLen));
            String segment = range.substring(start, percentIndex);
            System.lineSeparator();
            
            BitSet bs = toBitSet(null, segment, cards, gameType);
            trimToPercentage(cards, bs, percent);
            
            int free = 0;
            while (range.contains(FrequencyCounter.unshift1(new char[]{}) + free))
                free++;
            cache.store(FrequencyCounter.unshift2(new char[]{}) + free, bs);
            
            String rest = range.length() > percentIndex + digitLen
                    ? range.substring(percentIndex + digitLen)
                    : FrequencyCounter.unshift3(new char[0]);
            range = range.substring(0, start) + FrequencyCounter.unshift4(new char[]{}) + free + rest;
        }
        return range;
    }

    private BitSet loadIndexes(BitSet outputLists, String range, int gameType)
    {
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
        
        if (outputLists == null) {
            outputLists = new BitSet(comboCount);
        } else {
            outputLists.clear();
        }
        
        try {
            range = range.toLowerCase(Locale.ENGLISH).replaceAll("", "");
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
            
            char[] terms = range.toCharArray();
            parseExpression(outputLists, terms, 0);
            return outputLists;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new BitSet(comboCount);
        }
    }

    @Override
    public final int findBestIndex(BitSet candidateIndices, int[] evalCards)
    {
        int[] suitCounts = new int[4];
        int suitedIdx = HandRankTables.firstRepeatedSuit(evalCards, 4, suitCounts);
        int cardCount = evalCards.length;
        
        int[] handIndexTable = this.handIndexTable;
        int bestRank = Integer.MAX_VALUE;
        
        for (int idx = 0; idx < comboCount; idx++) {
            if (!candidateIndices.get(idx)) {
                continue;
            }
            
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
        if (statement.charAt(0) == 60) {
            strongerFilter = false;
        }
        
        BitSet filteredRange = new BitSet(comboCount);
        
        if (handIndexTable == null) {
            OmahaRange omaha = new OmahaRange();
            omaha.fillAll();
            int[][] table = omaha.toCardArrays();
            handIndexTable = new int[table.length << 2];
            for (int idx2 = 0; idx2 < table.length; idx2++) {
                for (int c = 0; c < 4; c++) {
                    handIndexTable[(idx2 << 2) + c] = table[idx2][c];
                }
            }
        }
        
        int[] handIndexTable = this.handIndexTable;
        int[] evalCards = new int[selectedCards.length + 4];
        for (int i = 4; i < evalCards.length; i++) {
            evalCards[i] = selectedCards[(i - 4)].ordinal();
        }
        int[] suitCounts = new int[4];
        int suitedIdx = HandRankTables.firstRepeatedSuit(evalCards, 4, suitCounts);
        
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
            
            if (strongerFilter) {
                if (effectiveRank >= requiredRank) {
                    filteredRange.set(idx);
                }
            } else if (effectiveRank < requiredRank) {
                filteredRange.set(idx);
            }
        }
        
        outputLists.or(filteredRange);
    }

    private static void subtract(BitSet minuend, BitSet subtrahend)
    {
        subtrahend.and(minuend);
        minuend.xor(subtrahend);
    }

    // '!' subtracts, ':' intersects and ',' unites the following terms; parentheses nest.
    private int parseExpression(BitSet outputLists, char[] terms, int startIdx)
    {
        char textJoin = 0;
        int idx = startIdx;
        
        System.lineSeparator();
        
        while ((idx < terms.length) && (terms[idx] != 41)) {
            if (terms[idx] == 91) {
                idx++;
                while (terms[idx] != 93) {
                    idx++;
                }
            }
            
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
                
                startIdx = idx + 1;
                idx++;
                continue;
            }
            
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
                        parseSegment(outputLists, terms, startIdx, separator);
                    }
                }

                BitSet nestedSet = new BitSet(comboCount);
                int endIdx = parseExpression(nestedSet, terms, idx + 1);
                outputLists.or(nestedSet);
                
                if ((endIdx == terms.length) || (terms[endIdx] == 41)) {
                    return endIdx;
                }
                startIdx = endIdx + 1;
                idx = startIdx;
                continue;
            }
            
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

        parseSegment(outputLists, phrase, 0, phrase.length);
        

        for (int pass = 0; pass < 20; pass++) {
            boolean endNearby = false;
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
                        endNearby = true;
                    }
                }
            }
            
            parseSegment(outputLists, phrase, 0, phrase.length);
            if (endNearby) {
                return;
            }
        }
    }

    private void selectFraction(BitSet outputLists, double percent, String key)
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
        
        OmahaRange.loadOmahaList();
        
        int[] ranking = OmahaRange.loadNamedList(key);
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
        
        if (ranking.length > 20000) {
            for (int idx = 0; idx < needed; idx++) {
                outputLists.set(ranking[idx]);
            }
            return;
        }
        
        for (int idx2 = 0; idx2 < 16432; idx2++) {
            TIntArrayList group = OmahaRange.handGroups[ranking[idx2]];
            
            for (int pos = 0; pos < group.size(); pos++) {
                outputLists.set(group.get(pos));
                needed--;
                
                if (needed == 0)
                    return;
            }
        }
    }

    private void parseSegment(BitSet outputLists, char[] phrase, int startIdx, int endIdx)
    {
        try {
            if (endIdx == startIdx)
                return;
            int idx;
            
            for (idx = startIdx; idx < endIdx; idx++) {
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
                String leftPart = new String(phrase, startIdx, idx - startIdx);
                String rightPart = new String(phrase, idx, pivotIdx - idx);
                
                if (pivotIdx != endIdx) {
                    int rightEnd = -1;
                    for (int p = pivotIdx; p < phrase.length; p++) {
                        if (phrase[p] == 37) {
                            rightEnd = p;
                            break;
                        }
                    }
                    
                    if (rightEnd >= 0) {
                        String lowerBoundText = new String(phrase, pivotIdx + 1, rightEnd - (pivotIdx + 1));
                        BitSet lowerBound = new BitSet(outputLists.size());
                        double lower = Integer.parseInt(lowerBoundText) / 100.0D;
                        double upper = Integer.parseInt(leftPart) / 100.0D;
                        
                        if (upper > lower) {
                            double tmp = upper;
                            upper = lower;
                            lower = tmp;
                        }
                        
                        selectFraction(lowerBound, upper, rightPart);
                        selectFraction(outputLists, lower, rightPart);
                        subtract(outputLists, lowerBound);
                        return;
                    }
                }
                double percent = Integer.parseInt(leftPart) / 100.0D;
                selectFraction(outputLists, percent, rightPart);
                return;
            }
            for (idx = startIdx; idx < endIdx; idx++) {
                if (phrase[idx] == 91) {
                    break;
                }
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
            throw sneakyThrow(thrown);
        }
    }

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

    private void loadClipboard(BitSet target)
    {
        try {
            String clipData = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            String[] lines = clipData.split("\n");
            String[] codes = lines[0].split("");
            target.clear();
            
            String[] codes2 = codes;
            for (int i = 0; i < codes2.length; i++) {
                String code = codes2[i];
                String valuePart = code;
                int atIndex;
                
                if ((atIndex = code.indexOf('@')) >= 0) {
                    valuePart = code.substring(0, atIndex);
                    byte weight = (byte) Integer.parseInt(code.substring(atIndex + 1, code.length()));
                    if (weight > 100) {
                    }
                }
                int key = OmahaRange.lookupHandString(valuePart, suitIndex);
                target.set(key);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addTerm(String label, BitSet leftOuter)
    {
        if (label.equals(FrequencyCounter.unshift7(new char[]{}))) {
            loadClipboard(leftOuter);
            return;
        }
        
        if (cache.contains(label, comboCount)) {
            leftOuter.or(cache.lookup(label, comboCount));
            return;
        }
        
        if (isHandCode(label)) {
            int index;
            
            if (handSize == 8) {
                index = OmahaRange.lookupHandString(label, suitIndex);
            } else {
                index = HandRange.parse(label);
            }
            
            leftOuter.set(index);
        } else {
            leftOuter.or(parseRangeToSet(label));
        }
    }

    @Override
    public final BitSet parseRangeToSet(String label)
    {
        if (cache.contains(label, comboCount)) {
            return cache.lookup(label, comboCount);
        }
        
        if (isHandCode(label)) {
            int index;
            
            if (handSize == 8) {
                index = OmahaRange.lookupHandString(label, suitIndex);
            } else {
                index = HandRange.parse(label);
            }
            
            BitSet innerList = new BitSet(comboCount);
            innerList.set(index);
            return innerList;
        }
        
        char nextSymbol = '\0';
        TCharCharHashMap symbolMap = new TCharCharHashMap();
        TCharCharHashMap rankSymbols = new TCharCharHashMap();
        
        char[] terms = label.toCharArray();
        char[] cards = new char[handSize];
        char[][] variants = new char[handSize][];
        
        // -1 before the first card, 0 after a rank, 1 after a suit
        int prevLetter = -1;
        
        int cardCount = -1;
        
        for (int i = 0; i < terms.length; i++) {
            char letter = terms[i];
            switch (letter) {
                case '*':
                    if (prevLetter == 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    
                    cardCount++;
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
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = letter;
                    prevLetter = 0;
                    break;
                    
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
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    variants[cardCount] = builder.toArray();
                    prevLetter = 0;
                    break;
                    
                case 'c':
                case 'd':
                case 'h':
                case 's':
                    if (prevLetter != 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = letter;
                    prevLetter = 1;
                    break;
                case 'w':
                    if (prevLetter != 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = 1;
                    prevLetter = 1;
                    break;
                case 'x':
                    if (prevLetter != 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = 2;
                    prevLetter = 1;
                    break;
                case 'y':
                    if (prevLetter != 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = 3;
                    prevLetter = 1;
                    break;
                case 'z':
                    if (prevLetter != 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = 4;
                    prevLetter = 1;
                    break;
                default:
                    if (!rankSymbols.contains(letter)) {
                        rankSymbols.put(letter, ++nextSymbol);
                    }
                    char internal = rankSymbols.get(letter);
                    if (prevLetter == 0) {
                        cardCount++;
                        cards[cardCount] = 0;
                    }
                    cardCount++;
                    cards[cardCount] = internal;
                    prevLetter = 0;
            }
        }
        BitSet procList = new BitSet(comboCount);
        enumerateAssignments(procList, true, 0, cards, symbolMap, rankSymbols, variants);
        
        if (procList.cardinality() > 100) {
            cache.store(label, procList);
        }
        return procList;
    }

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

    // Fills rank positions (enumOuter) and suit positions alternately; codes below 30 are
    // placeholders that take one distinct value each.
    private void enumerateAssignments(BitSet outputLists, boolean enumOuter, int task, char[] targetWord, TCharCharHashMap suitSymbols, TCharCharHashMap rankSymbols, char[][] wildcardOptions)
    {
        char letter = 0;
        if (enumOuter) {
            
            if (endsWithRepeatedPair(targetWord, task))
                return;
        }
        if (task == handSize) {
            
            int baseIndex;
            
            if (handSize == 8) {
                baseIndex = OmahaRange.lookupHandCards(targetWord, suitIndex);
            } else {
                baseIndex = HandRange.parse(new String(targetWord));
            }
            
            outputLists.set(baseIndex);
            return;
        }
        
        if (enumOuter) {
            letter = targetWord[task];
            
            if (letter == 0) {
                if (wildcardOptions[task] == null) {
                    for (int idx = 0; idx < 13; idx++) {
                        targetWord[task] = rankChars[idx];
                        enumerateAssignments(outputLists, false, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                    }
                } else {
                    for (char c : wildcardOptions[task]) {
                        targetWord[task] = c;
                        enumerateAssignments(outputLists, false, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                    }
                }
            } else if (letter < 30) {
                if (!rankSymbols.contains(letter)) {
                    char[] localRankChars = rankChars;
                    for (int rank = 0; rank < 13; rank++) {
                        
                        char candidate = localRankChars[rank];
                        if (!usedCards.contains(candidate)) {
                            rankSymbols.put(letter, candidate);
                            usedCards.add(candidate);
                            
                            targetWord[task] = candidate;
                            
                            enumerateAssignments(outputLists, false, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                            usedCards.remove(candidate);
                        }
                    }
                    rankSymbols.remove(letter);
                } else {
                    targetWord[task] = rankSymbols.get(letter);
                    enumerateAssignments(outputLists, false, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                }
            } else {
                enumerateAssignments(outputLists, false, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
            
            targetWord[task] = letter;
            return;
        }
        
        letter = targetWord[task];
        
        if (letter == 0) {
            char[] suits = SUITS;
            for (int idx = 0; idx < 4; idx++) {
                targetWord[task] = suits[idx];
                enumerateAssignments(outputLists, true, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
        } else if (letter < 30) {
            if (!suitSymbols.contains(letter)) {
                char[] suits = SUITS;
                for (int idx = 0; idx < 4; idx++) {
                    char candidate = suits[idx];
                    if (!usedCards.contains(candidate)) {
                        suitSymbols.put(letter, candidate);
                        usedCards.add(candidate);
                        
                        targetWord[task] = candidate;
                        
                        enumerateAssignments(outputLists, true, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
                        usedCards.remove(candidate);
                    }
                }
                suitSymbols.remove(letter);
            } else {
                targetWord[task] = suitSymbols.get(letter);
                enumerateAssignments(outputLists, true, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
            }
        } else {
            enumerateAssignments(outputLists, true, task + 1, targetWord, suitSymbols, rankSymbols, wildcardOptions);
        }
        
        targetWord[task] = letter;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
