/*
 * Builds and queries a poker strategy solver whose whole state lives in static fields. startSolve
 * resets that state and calls initializeRanges, which trims each player's range by the board and
 * maps every hand to a bucket per street in handTables. It then numbers the tree in preorder with
 * assignNodeIds, and prepareTree sizes the per-node arrays and the regret tables in nodeRegrets.
 * runSimulation deals random hands, picks buckets and showdown masks, and passes them to a
 * TreeSearch. The query methods (solveNode, computeNodeRange and the strategy helpers) read
 * regrets, fixed strategies and accumulated averages back into ranges, tables and percentages, and
 * need a finished startSolve.
 */
package app.ui;

import app.io.AppDirectory;
import collections.longmap.LongToIntMap;
import gnu.trove.map.hash.TLongDoubleHashMap;
import lombok.SneakyThrows;
import poker.hand.eval.holdem.HandRanker;
import poker.engine.hand.eval.HandRankTables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SplittableRandom;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

/**
 * All members are static, so there is one solve state at a time and every thread using this class
 * shares the arrays below.
 */
public final class SolverEngine {

  /**
   * When non-null, lookupValue, tryGetValueRow, getActionProbability and fillNormalizedRow answer
   * from this table instead of the local regret arrays; startSolve drops it unless usesPrecomputed
   * is set.
   */
  static ValueTable externalSolver;

  static long iterationSeed = MainTabs.buildId;
  /**
   * Caches each state's child action list for getChildIndices; startSolve clears it so a new tree
   * is not answered from the previous one.
   */
  private static HashMap indexCache = new HashMap();

  /**
   * Per player, the Hold'em hands left after board removal as card pairs; filled only in the
   * Hold'em branch of initializeRanges and read by runSimulation, enumerateHandCombos and
   * buildRangesForNode.
   */
  private static Card[][][] rangeHands;
  /**
   * Per player, hole-card codes packed back to back: two image indices per hand in the Hold'em
   * branch, four card codes per combo in the other, so hand k starts at 2k or 4k.
   */
  static byte[][] rangeCodes;
  /**
   * Per player, weights of the nonzero hands, parallel to rangeCodes; runSimulation samples deals
   * from these.
   */
  private static double[][] rangeWeights;
  /**
   * Per player, the whole weight vector after board removal, indexed like the range's weights
   * rather than compacted.
   */
  private static double[][] rangeStartWeights;

  static Card[] boardCards;
  private static int nodeCount;
  private static int leafCount;

  /**
   * Mode passed to HandEvaluator.rankCards; startSolve sets it to 1 when a grouping is configured,
   * else from Settings.
   */
  static int solverMode;
  static HandGrouping treeSource;
  static boolean usesPrecomputed = false;
  static File currentFile;
  static double[] opponentFrequencies;

  /**
   * Maps each non-terminal GameState to its preorder id; assignNodeIds uses the same numbering
   * that fillNodeTable writes into gs.nodeId, so both index the same per-node arrays.
   */
  private static HashMap nodeIds = new HashMap();

  /**
   * Per player, a hand key (hole cards with board) to its bucket number; callers in this class
   * treat a negative result as no bucket.
   */
  static LongToIntMap[] handTables;

  static boolean exactMode = true;
  /**
   * Regret storage indexed [(player << 2) + street][bucket][offset + child]; offset is the node's
   * second slot, and nodes whose id has hasExtraSlots reserve two more doubles after their
   * children.
   */
  static double[][][] nodeRegrets;
  /**
   * Accumulated strategy per node id, laid out as bucket * childCount + child; null for nodes
   * outside precomputeDepth, in which case queries fall back to the regret-based strategy.
   */
  static double[][] nodeValues;
  /**
   * Per packed player/street id, whether node rows carry the two trailing value slots read by
   * lookupValue and tryGetValueRow.
   */
  static boolean[] hasExtraSlots;
  static double[] playerValues;
  static long[] playerKeys;
  /**
   * Number of children for each node id; index 0 is unused because ids start at 1.
   */
  static int[] childCounts;
  static Combiner resultSolver;

  /**
   * Bucket number at which each next card's buckets begin, written by enumerateSequences in the
   * order Deck.cardsExcluding returns the cards.
   */
  private static int[] childOffsets;
  private static int nodeCounter;
  /**
   * Holds the number of hand buckets for each packed player/street id; it sizes the first
   * dimension of nodeRegrets and each node's fixed-strategy table.
   */
  static int[] actionCounts;

  static long startCounter = 0;
  static boolean skipThreads = false;
  static long operationCount = 0;
  static long startMillis;

  static GameState rootNode;
  /**
   * One less than the processor count, kept between 2 and 20: 8 processors give 7, 1 gives 2, 32
   * give 20.
   */
  static int threadCount = Math.min(20, Math.max(Runtime.getRuntime()
      .availableProcessors() - 1, 2));
  /**
   * Streets below rootNode.phase + precomputeDepth get a nodeValues array; depthLimit caps how
   * many streets are enumerated and, at 4 or more, makes prepareTree keep the leaves.
   */
  static int precomputeDepth = 1;
  static int minStreet = 1;
  static int depthLimit = 5;
  private static int terminalCounter = 0;
  private static int[] nodeSizes;
  static long memoryBytes = 0;

  /**
   * Scratch buffers shared by all callers of lookupBucket, which touches them only while holding
   * the scratchCards lock.
   */
  private static int[] cardBuffer = new int[4];
  private static int[] cardIds = new int[9];
  private static int[] cardKinds = new int[9];
  private static Card[] scratchCards = Card.blankCards(9);

  /**
   * Trove map in which absent keys and values read as -1, set by the last two constructor
   * arguments; cleared at the start of each grouping-free pass of solveNodeParallel.
   */
  private static TLongDoubleHashMap scratchSums = new TLongDoubleHashMap(
      1000, 0.75f, -1L, -1d);
  /**
   * Sums reach times weight per evaluateHand key during the first pass of solveNodeParallel; the
   * second pass reads these totals back.
   */
  private static TLongDoubleHashMap handTotals = new TLongDoubleHashMap();
  /**
   * Keys already reported in the second pass of solveNodeParallel, so each equivalent hand class
   * yields one row.
   */
  private static gnu.trove.set.hash.TLongHashSet seenKeys = new gnu.trove.set.hash.TLongHashSet();

  private static File cacheDir;

  /**
   * Returns a new array holding the first two cards of cards followed by the board, six cards for
   * a four-card board; any cards past index 1 are ignored.
   */
  private static Card[] prependHoleCards(Card[] cards, Card[] board) {
    Card[] out = new Card[2 + board.length];
    out[0] = cards[0];
    out[1] = cards[1];
    for (int i = 0; i < board.length; ++i) {
      out[2 + i] = board[i];
    }
    return out;
  }

  /**
   * Trims a new range built from range by the board, enumerates bucket ids into a fresh map, and
   * returns the bucket counts per street. When a matcher is given, a copy of it is used and the
   * mode passed on is forced to 1.
   */
  public static int[] evaluateNode(HandGrouping matcher, OmahaRange range, int rounds,
      Card[] board, int legacyFlag) {
    OmahaRange trimmed = new OmahaRange(range);
    trimmed.removeCards(board);
    byte[] codes = trimmed.toBytes();
    int[] combos = trimmed.nonZeroIndices();
    return enumerateSequences(matcher == null ? null : matcher.copy(), codes, combos,
        rounds, new LongToIntMap(), board, matcher == null ? legacyFlag : 1);
  }

  /**
   * Assigns bucket ids to every four-card combo in codes on the current board and, when depth
   * allows, on each possible next card. Keys come from HandEvaluator.rankCards over hole cards at
   * indexes[0..3] and board cards from index 4, and equal keys share an id. Without a grouping,
   * ids are given out in order of first appearance. With one, the id is the grouping's count for
   * the combo and the street total is one more than the largest id. Rounds 1 returns {current,
   * next, 0}, rounds 2 {0, current, next}, anything else {0, 0, current}.
   */
  public static int[] enumerateSequences(HandGrouping grouping, byte[] codes,
      int[] combos, int rounds, LongToIntMap idMap, Card[] board, int legacyFlag) {
    int nodeIndex = 0;
    int basicIndex = 0;
    int[] handBuffer = new int[9];
    int[] indexes = new int[9];
    int[] cardBuffer = new int[4];
    CharsetPatternParser evaluator = null;
    FrequencyCounter counter = null;
    if (grouping != null) {
      evaluator = new CharsetPatternParser();
      grouping.evaluateAll(evaluator, board);
      counter = HandGrouping.newCounter();
    }
    // Zero when there is no grouping or it has no combos on this street, which selects the
    // sequential-id branch below.
    int nonEmptyCount = (grouping == null ? 0 : grouping.countCombos(rounds));
    // Board cards follow the four hole-card slots, so a four-card board fills indexes[4..7].
    for (int i = 0; i < board.length; ++i) {
      indexes[i + 4] = board[i].ordinal();
    }
    for (int m = 0; m < codes.length; m += 4) {
      indexes[0] = codes[m];
      indexes[1] = codes[m + 1];
      indexes[2] = codes[m + 2];
      indexes[3] = codes[m + 3];
      // Combo m/4 is the one whose four codes start at m, so combos must be parallel to codes for
      // the grouping lookup.
      long key = HandEvaluator.rankCards(indexes, handBuffer, 4 + board.length, cardBuffer, legacyFlag);
      // Only the first combo with a given key sets its id; later combos with the same key keep it.
      if (!idMap.containsKey(key)) {
        if (nonEmptyCount > 0) {
          int intKey = grouping.countMatching(combos[m / 4], rounds, counter);
          idMap.put(key, intKey);
          nodeIndex = Math.max(intKey + 1, nodeIndex);
        } else {
          idMap.put(key, nodeIndex++);
        }
      }
    }
    // Next-street depth is 4 - rounds capped by depthLimit: rounds 2 with depthLimit 5 gives 2, so
    // one more card is enumerated, while rounds 3 gives 1 and skips it.
    int limit = 4 - rounds;
    if (depthLimit < 4 - rounds) {
      limit = depthLimit;
    }
    if (limit >= 2) {
      int baseOffset = 4 + board.length;
      List nextCards = Deck.cardsExcluding(board);
      childOffsets = new int[nextCards.size()];
      int idx = 0;
      int nextRound = rounds + 1;
      int nextNonEmptyCount = 0;
      if (grouping != null) {
        counter = HandGrouping.newCounter();
        nextNonEmptyCount = grouping.countCombos(nextRound);
      }
      Card[] cards = Arrays.copyOf(board, board.length + 1);
      for (Iterator it = nextCards.iterator(); it.hasNext();) {
        Card cc = (Card) it.next();
        cards[board.length] = cc;
        // Records where this next card's ids begin; all next cards share one counter, so ids of
        // different cards stay apart unless their keys match.
        childOffsets[idx++] = basicIndex;
        indexes[baseOffset] = cc.ordinal();
        boolean evaluatePending = true;
        // Combos that hold the next card are skipped, since that card cannot also be on the board.
        for (int j = 0; j < codes.length; j += 4) {
          if (codes[j] != indexes[baseOffset] &&
              codes[j + 1] != indexes[baseOffset] &&
              codes[j + 2] != indexes[baseOffset] &&
              codes[j + 3] != indexes[baseOffset]) {
            indexes[0] = codes[j];
            indexes[1] = codes[j + 1];
            indexes[2] = codes[j + 2];
            indexes[3] = codes[j + 3];
            // Key over hole cards, board and the next card, one position more than in the first
            // pass.
            long key = HandEvaluator.rankCards(indexes, handBuffer, 1 + baseOffset, cardBuffer, legacyFlag);
            if (!idMap.containsKey(key)) {
              if (nextNonEmptyCount > 0) {
                // The grouping is evaluated against the extended board once per next card, and
                // only when a new key first needs it.
                if (evaluatePending) {
                  grouping.evaluateAll(evaluator, cards);
                  HandGrouping.resetCounter(counter);
                }
                int intKey = grouping.countMatching(combos[j / 4], nextRound, counter);
                idMap.put(key, intKey);
                basicIndex = Math.max(intKey + 1, basicIndex);
                evaluatePending = false;
              } else {
                idMap.put(key, basicIndex++);
              }
            }
          }
        }
      }
    }
    System.lineSeparator();
    idMap.trim();
    if (rounds == 1) {
      return new int[] { nodeIndex, basicIndex, 0 };
    } else if (rounds == 2) {
      return new int[] { 0, nodeIndex, basicIndex };
    } else {
      return new int[] { 0, 0, nodeIndex };
    }
  }

  /**
   * Hold'em counterpart of enumerateSequences using PokerHand.canonicalKey over two hole cards and
   * the board. Current-street ids count from 0 in order of first appearance. Next-street ids,
   * shared by all next cards, count from a second counter that also starts at 0. The counts are
   * returned in the same street layout as enumerateSequences.
   */
  public static int[] enumerateHands(Card[][] hands, int rounds, Card[] board,
      LongToIntMap idMap) {
    int nodeIndex = 0;
    int basicIndex = 0;
    Card[] scratch = Card.blankCards(7);
    for (Card[] cs : hands) {
      long key = PokerHand.canonicalKey(prependHoleCards(cs, board), scratch, new int[4]);
      if (!idMap.containsKey(key)) {
        idMap.put(key, nodeIndex);
        nodeIndex++;
      }
    }
    // Same depth rule as enumerateSequences: min(4 - rounds, depthLimit).
    int limit = 4 - rounds;
    if (depthLimit < limit) {
      limit = depthLimit;
    }
    if (limit >= 2) {
      int[] cardKinds = new int[4];
      for (Card cc : (List<Card>) Deck.cardsExcluding(board)) {
        for (Card[] cs : hands) {
          // A next card equal to either hole card cannot be dealt, so that hand is skipped for
          // that card.
          if (!cc.sameAs(cs[0]) && !cc.sameAs(cs[1])) {
            Card[] cards = new Card[board.length + 1 + 2];
            cards[0] = cs[0];
            cards[1] = cs[1];
            for (int i = 0; i < board.length; ++i) {
              cards[i + 2] = board[i];
            }
            cards[board.length + 2] = cc;
            long key = PokerHand.canonicalKey(cards, scratch, cardKinds);
            if (!idMap.containsKey(key)) {
              idMap.put(key, basicIndex);
              basicIndex++;
            }
          }
        }
      }
      Card[] seven = new Card[7];
      for (int i = 0; i < board.length; ++i) {
        seven[i + 2] = board[i];
      }
    }
    if (rounds == 1) {
      return new int[] { nodeIndex, basicIndex, 0 };
    } else if (rounds == 2) {
      return new int[] { 0, nodeIndex, basicIndex };
    } else {
      return new int[] { 0, 0, nodeIndex };
    }
  }

  /**
   * Available heap is maximum heap minus used heap, so memory the JVM has not yet claimed counts
   * as free. threshold is in MiB, because * binds tighter than <<: 400 means 400 << 20 = 419430400
   * bytes.
   */
  public static boolean isMemoryLow(long threshold) {
    long used = Runtime.getRuntime().totalMemory() -
        Runtime.getRuntime().freeMemory();
    long available = Runtime.getRuntime().maxMemory() - used;
    return available < (threshold * 1 << 20);
  }

  /**
   * Builds the flat node tables under rootNode in two walks: countLeaves sizes the arrays, then
   * fillNodeTable fills them in the same preorder. Ids start at 1, so arrays get nodeCounter + 1
   * entries. actionCounts and hasExtraSlots must already be set, because fillNodeTable reads them
   * and the regret rows are sized from them. Leaves are kept only when depthLimit is 4 or more,
   * and then the showdown data or the Combiner is prepared from them.
   */
  private static void prepareTree() throws InterruptedException {
    nodeCounter = terminalCounter = 0;
    // The count pass walks a new GameState built from the root; both counters are reset afterwards
    // so fillNodeTable numbers from 1 again.
    countLeaves(new GameState(rootNode));
    leafCount = terminalCounter;
    nodeCount = nodeCounter + 1;
    NativeStore.flags = new boolean[nodeCounter + 1];
    nodeValues = new double[nodeCounter + 1][];
    childCounts = new int[nodeCounter + 1];
    GameState[] leaves = null;
    if (depthLimit >= 4) {
      leaves = new GameState[leafCount];
    }
    nodeCounter = 0;
    terminalCounter = 0;
    // Per packed player/street id, the running length of that id's regret row; fillNodeTable
    // advances it node by node, so afterwards it holds each row's full length.
    nodeSizes = new int[4 * rootNode.playerCount];
    Arrays.fill(nodeSizes, 0);
    System.lineSeparator();
    NativeStore.freeFirstValues();
    NativeStore.allocate(nodeCount);
    operationCount = 0;
    fillNodeTable(rootNode, nodeSizes, leaves);
    System.lineSeparator();
    System.lineSeparator();
    System.gc();
    Thread.sleep(10);
    // With a precomputed solution the regret tables are not allocated here; otherwise every player
    // and street gets [bucket count][row length] doubles.
    if (!usesPrecomputed) {
      nodeRegrets = new double[4 * rootNode.playerCount][][];
      for (int j = 0; j < 4; j++) {
        Thread.sleep(10);
        for (int i = 0; i < rootNode.playerCount; i++) {
          // For example 500 buckets with rows of 40 take 500 * 40 * 8 = 160000 bytes, which is how
          // computeMemoryUsage counts them.
          nodeRegrets[(i << 2) + j] = new double[actionCounts[(i << 2) + j]][nodeSizes[(i << 2) + j]];
        }
      }
      computeMemoryUsage();
    }
    System.lineSeparator();
    System.lineSeparator();
    if (depthLimit >= 4) {
      if (exactMode) {
        // Exact mode stores per leaf two payout values and a bit mask of the players still active;
        // a leaf with players 0 and 2 active gets counter 1 | 4 = 5.
        NativeStore.allocateCounters(leafCount);
        for (int j = 0; j < leaves.length; j++) {
          GameState gs = leaves[j];
          // The first value is totalChips minus what cappedValue returns for the expected value
          // under Settings.rakeRate and Settings.rakeCap; the second is minus the first active
          // player's chips.
          NativeStore.setFirstValue(j, gs.totalChips() -
              gs.cappedValue(gs.expectedValue(), Settings.rakeRate, Settings.rakeCap));
          int[] active = gs.activePlayers();
          NativeStore.setSecondValue(j, -gs.chips[active[0]]);
          NativeStore.setCounter(j, 0);
          for (int pid : active) {
            NativeStore.setCounter(j, NativeStore.getCounter(j) | (1 << pid));
          }
        }
        resultSolver = new Combiner(1, 1);
      }
      else {
        // Outside exact mode a Combiner is built from the root, the opponent frequencies and the
        // player count, then initialised with the leaves.
        resultSolver = new Combiner(rootNode, opponentFrequencies, rootNode.playerCount);
        resultSolver.init(leaves);
      }
    }
    System.lineSeparator();
  }

  /**
   * Recursively numbers gs and its subtree in preorder and fills the NativeStore slots. The first
   * slot gets the packed id (turn << 2) + phase, or -1 at a terminal. The second gets the node's
   * offset in its regret row, or a terminal's leaf index. The third gets the id of the last node
   * in the subtree. The return value counts the subtree's nodes including gs: with two terminal
   * children it returns 3 and stores index + 2 as the third slot.
   */
  private static final int fillNodeTable(GameState gs, int[] offsets, GameState[] fringe)
      throws InterruptedException {
    // Heap is checked every 100 nodes; with under 400 MiB free the build stops with
    // OutOfMemoryError instead of failing partway through an allocation.
    if (nodeCounter % 100 == 0 && isMemoryLow(400)) {
      System.lineSeparator();
      throw new OutOfMemoryError();
    }
    // A cancel from Coordinator unwinds the whole recursion through this exception.
    if (Coordinator.interrupted)
      throw new InterruptedException();
    ++nodeCounter;
    gs.nodeId = nodeCounter;
    int index = nodeCounter;
    int ret = 0;
    // Packs turn and street into one id, e.g. turn 1 on street 2 gives 6; it indexes actionCounts,
    // hasExtraSlots, nodeSizes and nodeRegrets.
    int id = (gs.turn << 2) + gs.phase;
    NativeStore.setFirstSlot(nodeCounter, id);
    // When leaves are kept and no opponent frequencies are set, dealing nodes also store
    // gs.negatedLastChips() in the fourth slot.
    if (depthLimit >= 4 && opponentFrequencies == null && gs.isDealing()) {
      NativeStore.setFourthSlot(nodeCounter, gs.negatedLastChips());
    }
    // Phase 4 or more is terminal: the node is its own last descendant and gets a leaf index only
    // when leaves are being kept.
    if (gs.phase >= 4) {
      NativeStore.setFirstSlot(nodeCounter, -1);
      NativeStore.setThirdSlot(nodeCounter, nodeCounter);
      if (depthLimit >= 4) {
        NativeStore.setSecondSlot(nodeCounter, terminalCounter);
        fringe[terminalCounter] = gs;
        ++terminalCounter;
      }
      return 1;
    } else {
      List nextLevel = getChildren(gs);
      childCounts[nodeCounter] = nextLevel.size();
      // The node takes the next childCount positions of its id's row, plus two value slots when
      // hasExtraSlots is set: a three-child node at offset 10 with extra slots moves the row
      // length to 15.
      NativeStore.setSecondSlot(nodeCounter, offsets[id]);
      offsets[id] += childCounts[nodeCounter];
      if (hasExtraSlots[id]) {
        offsets[id] += 2;
      }
      // Only nodes within depthLimit streets of the root add to operationCount or can get an
      // accumulated-strategy array.
      if (depthLimit > gs.phase - rootNode.phase) {
        int nbActions = actionCounts[id];
        if (gs.phase < precomputeDepth + rootNode.phase && !usesPrecomputed) {
          nodeValues[nodeCounter] = new double[nbActions * childCounts[nodeCounter]];
        }
        operationCount += nbActions;
      }
      // Child order must match countLeaves and assignNodeIds, which both use getChildren, so ids
      // and sizes agree across the passes.
      for (Iterator it = nextLevel.iterator(); it.hasNext();) {
        GameState child = (GameState) it.next();
        ret += fillNodeTable(child, offsets, fringe);
      }
    }
    // At this point ret counts descendants only; the increment on return adds gs itself.
    NativeStore.setThirdSlot(index, index + ret);
    return ++ret;
  }

  /**
   * Depth-first search for target starting at src over preorder ids; every node on the path, src
   * included, is marked in NativeStore.flags and true is returned when found. After a child's
   * subtree fails, the third slot moves src to that subtree's last node, so ++src reaches the next
   * sibling.
   */
  final static boolean markReachable(int target, int src) {
    int h;
    if (src == target) {
      NativeStore.flags[src] = true;
      return true;
    } else {
      int saved = src;
      h = childCounts[src];
      for (int i = 0; i < h; ++i) {
        if (markReachable(target, ++src)) {
          NativeStore.flags[saved] = true;
          return true;
        }
        src = NativeStore.getThirdSlot(src);
      }
      return false;
    }
  }

  /**
   * Totals only the regret arrays, at 8 bytes per double; nodeValues and NativeStore data are not
   * counted.
   */
  public static void computeMemoryUsage() {
    memoryBytes = 0;
    if (nodeRegrets != null) {
      for (int i = 0; i < nodeRegrets.length; ++i) {
        if (nodeRegrets[i] != null) {
          for (int j = 0; j < nodeRegrets[i].length; ++j) {
            if (nodeRegrets[i][j] != null) {
              memoryBytes += (8L * nodeRegrets[i][j].length);
            }
          }
        }
      }
    }
  }

  /**
   * Counts every node, terminals included, into nodeCounter and terminals into terminalCounter,
   * visiting children in the same order as fillNodeTable.
   */
  private static void countLeaves(GameState gs) {
    ++nodeCounter;
    if (gs.phase >= 4) {
      ++terminalCounter;
    } else {
      for (Iterator it = getChildren(gs).iterator(); it.hasNext();) {
        GameState child = (GameState) it.next();
        countLeaves(child);
      }
    }
  }

  /**
   * Unfixes every fixed entry of one bucket at node index by setting it to -1. Only when something
   * was fixed does it also zero that bucket's accumulated strategy and regrets, trailing value
   * slots included, so the bucket is solved again from nothing. A node with no fixed table is left
   * as it is.
   */
  public static void clearStrategy(int index, int bucket) {
    double[] strat = NativeStore.getFirstValues(index);
    if (strat == null)
      return;
    int nid = NativeStore.getFirstSlot(index);
    double[] regrets = nodeRegrets[nid][bucket];
    int nc = childCounts[index];
    int offset = NativeStore.getSecondSlot(index);
    // The regret row is the lock also taken by setActionValue and getActionProbability, so edits
    // and reads of one bucket do not interleave.
    synchronized (regrets) {
      boolean found = false;
      for (int i = 0; i < childCounts[index]; ++i) {
        if (strat[bucket * nc + i] >= 0) {
          found = true;
          strat[bucket * nc + i] = -1;
        }
      }
      if (found) {
        for (int i = 0; i < nc; ++i) {
          if (nodeValues[index] != null) {
            nodeValues[index][bucket * nc + i] = 0;
          }
          regrets[offset + i] = 0;
        }
        if (hasExtraSlots[nid]) {
          regrets[offset + nc] = 0;
          regrets[offset + nc + 1] = 0;
        }
      }
    }
  }

  /**
   * Fixed probability for bucket action and child at node index, or -1 when the node has no fixed
   * table; -1 is also what unfixed entries hold.
   */
  public static double getStrategyValue(int index, int action, int child) {
    if (NativeStore.getFirstValues(index) == null)
      return -1;
    int h = childCounts[index];
    return NativeStore.getFirstValues(index)[action * h + child];
  }

  /**
   * For every hand of range, finds its bucket at node index and either fixes the probability of
   * child action to the hand's weight or, for a negative action, clears the bucket's fixed
   * entries. Hole cards are decoded into the first roundIndex slots, ahead of the board.
   */
  public static void applyToRange(int index, HandRange range, Card[] board, int action,
      boolean skipEmpty) {
    // Clearing always skips hands of weight 1e-7 or less, whatever the caller passed.
    if (action < 0) {
      skipEmpty = true;
    }
    int roundIndex = StrategyPanel.getRoundIndex();
    Card[] cards = Card.blankCards(roundIndex + board.length);
    System.lineSeparator();
    for (int i = 0; i < board.length; ++i) {
      cards[roundIndex + i] = board[i];
    }
    for (int i = 0; i < range.weights.length; ++i) {
      double weight = range.weights[i];
      if (!skipEmpty || !(weight <= 1e-07)) {
        System.lineSeparator();
        range.decodeCards(i, cards);
        System.lineSeparator();
        // The first slot packs player and street as (player << 2) + street
        int bucket = lookupBucket(NativeStore.getFirstSlot(index) / 4, cards,
            NativeStore.getFirstSlot(index) % 4);
        // Hands without a bucket on this node's street are left out.
        if (bucket >= 0) {
          System.lineSeparator();
          if (action >= 0) {
            setActionValue(index, bucket, action, range.weights[i]);
          } else {
            clearStrategy(index, bucket);
          }
        }
      }
    }
  }

  /**
   * Fixes the probability of child in bucket action at node index to value and resets that
   * bucket's regrets and accumulated strategy so solving restarts around it. Negative entries
   * count as unfixed. Fixed entries are rescaled to sum 1 when their sum exceeds 1 or none is
   * unfixed. Fixing 0.6 and 0.7 with one child unfixed gives 0.6/1.3 ≈ 0.46 and 0.7/1.3 ≈ 0.54.
   * Fixing 0.5 and 0.3 keeps them and leaves 0.2 for the rest.
   */
  public static void setActionValue(int index, int action, int child,
      double value) {
    double[] regrets = nodeRegrets[NativeStore.getFirstSlot(index)][action];
    int h = childCounts[index];
    int offset = NativeStore.getSecondSlot(index);
    int nid = NativeStore.getFirstSlot(index);
    // The fixed table, buckets times children, is created on first use.
    double[] fixed = NativeStore.getOrCreateFirstValues(index, actionCounts[nid] * childCounts[index]);
    double[] strategySums = nodeValues[index];
    int base = action * h;
    synchronized (regrets) {
      fixed[base + child] = value;
      double sum = 0.0;
      boolean missing = false;
      for (int i = 0; i < h; ++i) {
        regrets[offset + i] = 0.0;
        if (strategySums != null) {
          strategySums[base + i] = 0.0;
        }
        if (fixed[base + i] >= 0) {
          sum += fixed[base + i];
        } else {
          missing = true;
        }
      }
      if (hasExtraSlots[nid]) {
        regrets[offset + h] = 0.0;
        regrets[offset + h + 1] = 0.0;
      }
      if (sum > 1 || !missing) {
        for (int i = 0; i < h; ++i) {
          if (fixed[base + i] > 0) {
            fixed[base + i] /= sum;
          }
        }
      }
    }
  }

  /**
   * Stores value times the state's total chips as that action's value at the state's node; a zero
   * value returns at once, so it neither overwrites an entry nor creates the array.
   */
  public static void setNodeValue(GameState gs, int action, double value) {
    if (value == 0)
      return;
    double amount = gs.totalChips() * value;
    int node = ((Integer) nodeIds.get(gs)).intValue();
    double[] arr = NativeStore.getOrCreateSecondValues(node, childCounts[node]);
    arr[action] = amount;
  }

  /**
   * Like setNodeValue but adds instead of replacing. With opponentFrequencies set, the value is
   * also scaled by sum(frequencies) * 1000 / sum(root limits): limits {100, 100} and frequencies
   * {0.5, 0.5} give 1 * 1000 / 200 = 5.
   */
  public static void addWeightedValue(GameState gs, int action, double value) {
    if (value == 0)
      return;
    double amount = gs.totalChips();
    if (opponentFrequencies == null) {
      amount = amount * value;
    } else {
      double scale = 1.0d;
      if (opponentFrequencies != null) {
        double norm = 0.0;
        double prob = 0.0;
        for (int i = 0; i < rootNode.limits.length; ++i) {
          norm += rootNode.limits[i];
        }
        for (int i = 0; i < opponentFrequencies.length; ++i) {
          prob += opponentFrequencies[i];
        }
        scale = prob * 1_000 / norm;
      }
      amount = amount * scale * value;
    }
    int node = ((Integer) nodeIds.get(gs)).intValue();
    double[] arr = NativeStore.getOrCreateSecondValues(node, childCounts[node]);
    arr[action] += amount;
  }

  /**
   * Zeroes one action's stored value; a node with no value array is left untouched.
   */
  public static void clearNodeValue(GameState gs, int action) {
    int node = ((Integer) nodeIds.get(gs)).intValue();
    if (NativeStore.getSecondValues(node) == null)
      return;
    double[] arr = NativeStore.getSecondValues(node);
    arr[action] = 0.0;
  }

  /**
   * True when bucket action has any entry of zero or more, meaning a fixed entry, since unfixed
   * entries are negative.
   */
  public static boolean hasPositiveWeight(int index, int action) {
    if (NativeStore.getFirstValues(index) == null)
      return false;
    double[] strat = NativeStore.getFirstValues(index);
    int base = action * childCounts[index];
    for (int i = 0; i < childCounts[index]; ++i) {
      if (strat[base + i] >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Bucket of hand for player index on street rounds. The Hold'em branch pads or trims hand to 4 +
   * rounds cards and uses canonicalKey; the other ranks card ordinals with solverMode.
   */
  public static int lookupBucket(int index, Card[] hand, int rounds) {
    // The lock serialises use of the static scratch arrays across threads.
    synchronized (scratchCards) {
      if (StrategyPanel.isSpecialCurrent()) {
        int size = 4 + rounds;
        // Arrays.copyOf pads with nulls or drops trailing cards, so a seven-card array looked up
        // on street 2 becomes six cards.
        if (hand.length != size) {
          hand = Arrays.copyOf(hand, size);
        }
        return handTables[index].get(PokerHand.canonicalKey(hand, scratchCards, cardBuffer));
      } else {
        for (int i = 0; i < hand.length; ++i) {
          cardIds[i] = hand[i].ordinal();
        }
        return handTables[index].get(HandEvaluator.rankCards(cardIds, cardKinds,
          hand.length, cardBuffer, solverMode));
      }
    }
  }

  /**
   * Prepares per-player data for a solve, then numbers and builds the tree. The Hold'em branch
   * fills ranges and bucket tables on this thread. The other branch runs one ComputeTask thread
   * per player and polls until all end. Both then call assignNodeIds and prepareTree with
   * nodeCounter reset to 0 first, since both passes number from it. The board is the first four
   * entries of MainTabs.selectedCards for a street 2 root, otherwise the first five.
   */
  private static void initializeRanges() throws InterruptedException {
    hasExtraSlots = new boolean[rootNode.playerCount << 2];
    for (int i = 0; i < rootNode.playerCount; i++) {
      for (int j = 0; j < 4; j++) {
        // A street gets the two value slots when it lies fewer than minStreet streets past the
        // root: a street 2 root with minStreet 1 marks streets 0 to 2 and leaves street 3 without
        // them.
        if (minStreet > j - rootNode.phase) {
          hasExtraSlots[(i << 2) + j] = true;
        }
      }
    }
    int n_cards;
    if (StrategyPanel.isSpecialCurrent()) {
      n_cards = rootNode.phase == 2 ? 4 : 5;
      boardCards = new Card[n_cards];
      for (int i = 0; i < n_cards; i++) {
        boardCards[i] = Card.parse((String) MainTabs.selectedCards.get(i));
      }
      rangeHands = new Card[rootNode.playerCount][][];
      rangeCodes = new byte[rootNode.playerCount][];
      rangeWeights = new double[rootNode.playerCount][];
      rangeStartWeights = new double[rootNode.playerCount][];
      for (int i = 0; i < rootNode.playerCount; i++) {
        HandRange range = StrategyPanel.getStats(i);
        HandRange trimmed = new HandRange(range);
        trimmed.removeCards(boardCards);
        rangeHands[i] = trimmed.cardGroups();
        rangeWeights[i] = trimmed.nonZeroValues();
        rangeStartWeights[i] = trimmed.weights;
        // Two bytes per hand, each a hole card's image index, hand k at 2k.
        rangeCodes[i] = new byte[2 * rangeWeights[i].length];
        for (int k = 0; k < rangeHands[i].length; k++) {
          rangeCodes[i][k << 1] = (byte) rangeHands[i][k][0].imageIndex();
          rangeCodes[i][(k << 1) + 1] = (byte) rangeHands[i][k][1].imageIndex();
        }
      }
      nodeCounter = 0;
      handTables = new LongToIntMap[rootNode.playerCount];
      actionCounts = new int[rootNode.playerCount << 2];
      for (int i = 0; i < rootNode.playerCount; i++) {
        // Bucket counts land on streets 1 to 3; street 0 gets none here.
        handTables[i] = new LongToIntMap();
        int[] counts = enumerateHands(rangeHands[i], rootNode.phase, boardCards,
            handTables[i]);
        actionCounts[(i << 2) + 1] = counts[0];
        actionCounts[(i << 2) + 2] = counts[1];
        actionCounts[(i << 2) + 3] = counts[2];
      }
      assignNodeIds(rootNode, new int[5]);
      nodeCounter = 0;
      prepareTree();
      nodeCounter = 0;
    } else {
      // The rank tables are initialised before any hand on this path is ranked.
      HandRankTables.initTables();
      n_cards = rootNode.phase == 2 ? 4 : 5;
      boardCards = new Card[n_cards];
      for (int i = 0; i < n_cards; i++) {
        boardCards[i] = Card.parse((String) MainTabs.selectedCards.get(i));
      }
      rangeCodes = new byte[rootNode.playerCount][];
      rangeWeights = new double[rootNode.playerCount][];
      rangeStartWeights = new double[rootNode.playerCount][];
      int[][] comboIndices = new int[rootNode.playerCount][];
      for (int i = 0; i < rootNode.playerCount; ++i) {
        OmahaRange range = (OmahaRange) StrategyPanel.getStats(i);
        OmahaRange trimmed = new OmahaRange(range);
        trimmed.removeCards(boardCards);
        rangeStartWeights[i] = trimmed.weights;
        rangeCodes[i] = trimmed.toBytes();
        rangeWeights[i] = trimmed.nonZeroValues();
        comboIndices[i] = trimmed.nonZeroIndices();
      }
      nodeCounter = 0;
      SeedState.reset();
      // With skipThreads set, the existing handTables and actionCounts are kept as they are.
      if (!skipThreads) {
        handTables = new LongToIntMap[rootNode.playerCount];
        actionCounts = new int[rootNode.playerCount << 2];
        ArrayList jobs = new ArrayList();
        for (int i = 0; i < rootNode.playerCount; i++) {
          Thread job = new Thread(new ComputeTask(i, comboIndices));
          job.start();
          jobs.add(job);
        }
        for (Iterator i = jobs.iterator(); i.hasNext();) {
          Thread job = (Thread) i.next();
          // Polls each worker every 20 ms in turn, so the loop ends only after every worker thread
          // has ended.
          while (job.isAlive()) {
            Thread.sleep(20);
          }
        }
      }
      SeedState.newLine();
      System.lineSeparator();
      // A cancel during table building stops here, before the tree is built.
      if (Coordinator.interrupted)
        throw new InterruptedException();
      assignNodeIds(rootNode, new int[5]);
      nodeCounter = 0;
      prepareTree();
      nodeCounter = 0;
      nodeCounter = 0;
    }
  }

  /**
   * True when gameType is 2, or when no opponent frequencies are set, the current node has more
   * than three players and the panel is uniform; every other case is false. startSolve stores the
   * result in exactMode.
   */
  public static final boolean isSimpleMode() {
    boolean simple;
    if (StrategyPanel.gameType != 2 &&
        (opponentFrequencies != null ||
          StrategyPanel.getCurrentNode().playerCount <= 3 ||
          !StrategyPanel.isUniform())) {
      simple = false;
    } else {
      simple = true;
    }
    return simple;
  }

  @SneakyThrows
  public static void startSolve(long seed) {
    Coordinator.idle = false;
    Coordinator.interrupted = false;
    if (StrategyPanel.gameType == 2 &&
      !StrategyPanel.isUniform()) {
      JOptionPane.showMessageDialog(MainTabs.instance,
          FrequencyCounter.unshift1(new char[] {}));
      throw new InterruptedException();
    }
    if (!usesPrecomputed) {
      setCurrentFile(null);
    }
    iterationSeed = seed;
    currentFile = null;
    rootNode = new GameState(StrategyPanel.getCurrentNode());
    exactMode = isSimpleMode();
    MainTabs.actionStack.clear();
    playerValues = new double[rootNode.playerCount];
    playerKeys = new long[rootNode.playerCount];
    HandRanker.init();
    ResultSet.clearPool();
    indexCache.clear();
    StateTree tree = StrategyPanel.instance.treeView;
    tree.previewNodes.clear();
    tree.previewTarget = null;
    tree.previewState = null;
    tree.commitButton.setEnabled(false);
    tree.applyButton.setEnabled(false);
    if (!usesPrecomputed) {
      externalSolver = null;
    }
    new Deck();
    // A configured grouping becomes treeSource and forces solverMode 1.
    if (Settings.grouping != null) {
      treeSource = Settings.grouping;
      solverMode = 1;
    } else {
      treeSource = null;
      solverMode = Settings.solverMode;
    }
    startCounter = 0;
    resultSolver = null;
    nodeRegrets = null;
    nodeValues = null;
    hasExtraSlots = null;
    System.gc();
    initializeRanges();
    System.lineSeparator();
    startMillis = System.currentTimeMillis();
    System.gc();
    MainTabs.startUpdate();
  }

  /**
   * Child action list of state, from indexCache when present, else from
   * StrategyPanel.getNodeValues. A new list is cached under the state of state's Labels node, so
   * state must be in Labels.nodeCache or the cast result is dereferenced as null.
   */
  public static int[] getChildIndices(GameState state) {
    int[] indices = (int[]) indexCache.get(state);
    if (indices != null)
      return indices;
    indices = StrategyPanel.getNodeValues(state);
    GameState key = ((Labels) Labels.nodeCache.get(state)).state;
    indexCache.put(key, indices);
    return indices;
  }

  /**
   * Resolves each child action to its state through the Labels tree, in getChildIndices order,
   * which every tree walk in this class depends on.
   */
  private static List getChildren(GameState state) {
    ArrayList children = new ArrayList();
    for (int action : getChildIndices(state)) {
      children.add(getChild(state, action));
    }
    return children;
  }

  /**
   * Scans the Labels children of parent for the given action; null when parent is null, has no
   * Labels node, or no child matches.
   */
  public static GameState getChild(GameState parent, int action) {
    if (parent == null)
      return null;
    Labels node = (Labels) Labels.nodeCache.get(parent);
    if (node == null)
      return null;
    for (Enumeration en = node.children(); en.hasMoreElements();) {
      Labels child = (Labels) en.nextElement();
      if (child.action == action)
        return child.state;
    }
    return null;
  }

  /**
   * Numbers the tree in the same preorder as fillNodeTable: every node, terminals included,
   * advances nodeCounter, but only non-terminals go into nodeIds. count tallies non-terminals per
   * street, and nodeCounter must be 0 on entry for ids to start at 1.
   */
  private static void assignNodeIds(GameState gs, int[] count) {
    ++nodeCounter;
    if (gs.phase >= 4) {
      return;
    } else {
      ++count[gs.phase];
      nodeIds.put(gs, nodeCounter);
      for (Iterator it = getChildren(gs).iterator(); it.hasNext();) {
        GameState child = (GameState) it.next();
        assignNodeIds(child, count);
      }
    }
  }

  /**
   * Runs up to 145000 Hold'em or 155000 other sampled deals per call, stopping early on pause or
   * stop. Each deal draws one hand per player from its weighted range without shared cards,
   * completes a four-card board, and selects each player's street 2 and 3 buckets on the
   * traveller. Hands are then ranked, and each player is entered in turn with showdown masks in
   * exact mode or Combiner weights otherwise. Now and then every player is also searched.
   */
  public static final void runSimulation(TreeSearch traveller) {
    if (StrategyPanel.isSpecialCurrent()) {
      int[] codes = new int[7];
      Card[] hand = new Card[7];
      Card[] scratch = new Card[7];
      for (int i = 0; i < 7; i++) {
        scratch[i] = new Card(0, 0);
      }
      int[] strengths = new int[rootNode.playerCount];
      int[] masks = new int[strengths.length];
      int[] buckets = new int[4];
      int[] indices = new int[4];
      SplittableRandom random = traveller.getRandom();
      Card[] firstCards = new Card[rootNode.playerCount];
      Card[] secondCards = new Card[rootNode.playerCount];
      int[] picks = new int[rootNode.playerCount];
      // Bit set of cards already out, starting with the board; in this branch bit positions are
      // card image indices.
      long disabled = 0;
      for (int i = 0; i < boardCards.length; i++) {
        hand[i + 2] = boardCards[i];
        codes[i + 2] = boardCards[i].imageIndex();
        disabled = HoldemEquity.setBit(disabled, codes[i + 2]);
      }
      int[] players = new int[rootNode.playerCount];
      for (int i = 0; i < players.length; i++) {
        players[i] = i;
      }
      int iteration = 0;
      while (iteration < 145000 && !traveller.isPauseRequested() &&
          !traveller.isStopRequested()) {
        long used;
        boolean dealt;
        // Deal one hand per player from its range; start over when two hands share a card
        do {
          used = disabled;
          dealt = true;
          for (int p = 0; p < rootNode.playerCount; p++) {
            double[] weights = rangeWeights[p];
            int pick;
            // Rejection sampling: a uniform index is kept at once if its weight is 1 or more, else
            // with probability equal to its weight, so weight 0.25 is kept about one draw in four.
            for (pick = random.nextInt(weights.length); weights[pick] < 1.0
                && random.nextDouble() > weights[pick]; pick = random.nextInt(weights.length)) {
            }
            byte[] val = rangeCodes[p];
            int at = pick << 1;
            // A clash with an earlier player's hand throws the whole deal away and restarts from
            // the board-only mask.
            if (HoldemEquity.isBitSet(used, val[at]) ||
                HoldemEquity.isBitSet(used, val[at + 1])) {
              dealt = false;
              break;
            }
            used = HoldemEquity.setBit(HoldemEquity.setBit(used, val[at]), val[at + 1]);
            picks[p] = pick;
          }
        } while (!dealt);
        for (int p = 0; p < rootNode.playerCount; p++) {
          firstCards[p] = rangeHands[p][picks[p]][0];
          secondCards[p] = rangeHands[p][picks[p]][1];
        }
        // With the root on street 2 the board has four cards, so a fifth unused card is drawn into
        // slot 6.
        if (rootNode.phase == 2) {
          hand[6] = Deck.randomCardNotIn(used, random);
          codes[6] = hand[6].imageIndex();
        }
        int boardKey = HandRanker.boardKey(codes);
        for (int i = 0; i < rootNode.playerCount; ++i) {
          hand[0] = firstCards[i];
          hand[1] = secondCards[i];
          LongToIntMap table = handTables[i];
          long key = PokerHand.canonicalKey(hand, scratch, indices);
          // The full key gives the street 3 bucket and key / 100 the street 2 bucket; a missing
          // bucket leaves that slot unselected.
          buckets[3] = table.get(key);
          buckets[2] = table.get(key / 100);
          for (int j = 2; j < buckets.length; j++) {
            if (buckets[j] >= 0) {
              traveller.selectSlot((i << 2) + j, buckets[j]);
            }
          }
          strengths[i] = HandRanker.rankWithBoard(boardKey, hand[0].imageIndex(), hand[1].imageIndex());
        }
        int pattern = resultSolver.pickBest(strengths, masks);
        traveller.tick();
        for (int player : players) {
          // rollout reuses masks as scratch, so each player's masks replace the previous player's
          // in the same array.
          if (exactMode) {
            traveller.setPrimaryMasks(rollout(strengths, masks, player));
          } else {
            traveller.setWeights(resultSolver.pickAt(pattern, strengths, player));
          }
          traveller.enter(player);
        }
        // About once in 4·n² deals, 1 in 16 for two players, every player is also searched.
        if (traveller.getRandom().nextInt(4 * rootNode.playerCount * rootNode.playerCount) == 1) {
          for (int p = 0; p < rootNode.playerCount; ++p) {
            traveller.search(p);
          }
        }
        iteration++;
      }
      return;
    }
    // Four hole cards at 0..3, board from 4; slot 8 holds a drawn card when the root is on street
    // 2.
    int[] board = new int[9];
    int[] handBuffer = new int[9];
    int[] indices = new int[4];
    int[] strengths = new int[rootNode.playerCount];
    int[] subsetRanks = null;
    int[] masks = new int[strengths.length];
    SplittableRandom random = traveller.getRandom();
    int[] rankScratch = null;
    // Game type 2 also ranks a subset of each hand for the secondary masks.
    if (StrategyPanel.gameType == 2) {
      rankScratch = new int[13];
      subsetRanks = new int[strengths.length];
    }
    int[] holeCodes = new int[rootNode.playerCount << 2];
    long disabled = 0;
    for (int i = 0; i < boardCards.length; i++) {
      board[i + 4] = boardCards[i].ordinal();
      disabled = HoldemEquity.setBit(disabled, board[i + 4]);
    }
    int[] players = new int[rootNode.playerCount];
    for (int i = 0; i < players.length; i++) {
      players[i] = i;
    }
    int iteration = 0;
    while (iteration < 155000 && !traveller.isPauseRequested() &&
        !traveller.isStopRequested()) {
      long used;
      boolean dealt;
      // Deal one hand per player from its range; start over when two hands share a card
      do {
        used = disabled;
        dealt = true;
        for (int a = 0; a < rangeCodes.length; a++) {
          double[] weights = rangeWeights[a];
          int pick;
          // Same rejection sampling, with a threshold just under 1 so weights rounded slightly
          // below 1 are still kept at once.
          for (pick = random.nextInt(weights.length); weights[pick] < 0.9999999999
              && random.nextDouble() > weights[pick]; pick = random.nextInt(weights.length)) {
          }
          // Four codes per combo, so the pick starts at byte 4·pick; this offset is parked in
          // holeCodes until the deal succeeds.
          int at = pick << 2;
          byte[] val = rangeCodes[a];
          if (HoldemEquity.isBitSet(used, val[at]) ||
              HoldemEquity.isBitSet(used, val[at + 1]) ||
              HoldemEquity.isBitSet(used, val[at + 2]) ||
              HoldemEquity.isBitSet(used, val[at + 3])) {
            dealt = false;
            break;
          }
          used = HoldemEquity.setBit(HoldemEquity.setBit(HoldemEquity.setBit(
              HoldemEquity.setBit(used, val[at]), val[at + 1]),
              val[at + 2]), val[at + 3]);
          holeCodes[a << 2] = at;
        }
      } while (!dealt);
      // Replace each stored code offset by the four cards it points to
      for (int a = 0; a < rangeCodes.length; a++) {
        byte[] val = rangeCodes[a];
        int offset = holeCodes[a << 2];
        holeCodes[a << 2] = val[offset];
        holeCodes[(a << 2) + 1] = val[offset + 1];
        holeCodes[(a << 2) + 2] = val[offset + 2];
        holeCodes[(a << 2) + 3] = val[offset + 3];
      }
      // Cards here are numbered 0..51, and draws repeat until an unused one appears.
      if (rootNode.phase == 2) {
        do {
          board[8] = random.nextInt(52);
        } while (HoldemEquity.isBitSet(used, board[8]));
      }
      int flushSuit = HandRankTables.flushSuit(board);
      for (int i = 0; i < rootNode.playerCount; ++i) {
        board[0] = holeCodes[i << 2];
        board[1] = holeCodes[(i << 2) + 1];
        board[2] = holeCodes[(i << 2) + 2];
        board[3] = holeCodes[(i << 2) + 3];
        // Street 2 buckets use eight cards and exist only for roots before street 3; the street 3
        // bucket uses all nine.
        if (rootNode.phase < 3) {
          long key = HandEvaluator.rankCards(board, handBuffer, 8, indices, solverMode);
          traveller.selectSlot((i << 2) + 2, handTables[i].get(key));
        }
        traveller.selectSlot((i << 2) + 3, handTables[i].get(HandEvaluator.rankCards(board, handBuffer, 9, indices, solverMode)));
        System.lineSeparator();
        strengths[i] = -HandRankTables.evaluateWithSuit(board, flushSuit);
        if (StrategyPanel.gameType == 2) {
          subsetRanks[i] = HandRankTables.bestSubsetRank(board, rankScratch);
        }
      }
      int pattern = resultSolver.pickBest(strengths, masks);
      traveller.tick();
      for (int player : players) {
        if (exactMode) {
          traveller.setPrimaryMasks(rollout(strengths, masks, player));
          // For game type 2 the masks are rebuilt after the primary masks are set. Bit p goes into
          // masks[0] when p's subset rank equals the player's, and into masks[1] when it is lower.
          // Ranks of Short.MAX_VALUE are left out. Ranks {3, 5, 3} for player 0 give masks[0] =
          // 0b101 and masks[1] = 0.
          if (StrategyPanel.gameType == 2) {
            masks[0] = 0;
            masks[1] = 0;
            for (int p = 0; p < subsetRanks.length; p++) {
              if (subsetRanks[p] != Short.MAX_VALUE && subsetRanks[player] >= subsetRanks[p]) {
                if (subsetRanks[player] == subsetRanks[p]) {
                  masks[0] |= 1 << p;
                } else {
                  masks[1] |= 1 << p;
                }
              }
            }
            traveller.setSecondaryMasks(masks);
          }
        } else {
          traveller.setWeights(resultSolver.pickAt(pattern, strengths, player));
        }
        traveller.enter(player);
      }
      // The search happens with probability 1/(2·n²), 1 in 8 for two players.
      if (traveller.getRandom().nextDouble() < 1.0d / (2 * rootNode.playerCount * rootNode.playerCount)) {
        for (int p = 0; p < rootNode.playerCount; ++p) {
          traveller.search(p);
        }
      }
      iteration++;
    }
  }

  /**
   * Sets scratch[0] to the players whose strength equals pid's, pid included, and scratch[1] to
   * those with greater strength; weaker players are left out. Strengths {5, 7, 5} for pid 0 give
   * 0b101 and 0b010. The scratch array itself is returned.
   */
  private static final int[] rollout(int[] strengths, int[] scratch, int pid) {
    scratch[0] = scratch[1] = 0;
    for (int l = 0; l < strengths.length; ++l) {
      if (strengths[pid] > strengths[l])
        continue;
      if (strengths[pid] == strengths[l]) {
        scratch[0] |= 1 << l;
      } else {
        scratch[1] |= 1 << l;
      }
    }
    return scratch;
  }

  /**
   * Cards match when both rank and suit are equal; object identity plays no part.
   */
  public static boolean hasCardOverlap(Card[] hand1, Card[] hand2) {
    for (Card card1 : hand1) {
      for (Card card2 : hand2) {
        if (card1.rank == card2.rank && card1.suit == card2.suit)
          return true;
      }
    }
    return false;
  }

  /**
   * Rescales params in place to sum 1 and returns the same array; a zero or negative sum makes it
   * uniform. {2, 6} becomes {0.25, 0.75}.
   */
  private static double[] normalize(double[] params) {
    double sum = 0.0;
    for (int i = 0; i < params.length; ++i) {
      sum += params[i];
    }
    if (sum > 0.0) {
      for (int i = 0; i < params.length; ++i) {
        params[i] /= sum;
      }
    } else {
      for (int i = 0; i < params.length; ++i) {
        params[i] = 1.0 / params.length;
      }
      return params;
    }
    return params;
  }

  /**
   * Multiplies prior by the player's average probability of each action taken from the root, using
   * the bucket of each decision's street; other players' decisions leave it unchanged. Prior 0.5
   * with probabilities 0.4 and 0.5 gives 0.1. Once the product falls to 1e-7 or below, 0 is
   * returned at once.
   */
  private static double computeReachProbability(int[] actions,
      double prior, int player, int[] buckets) {
    double reach = prior;
    GameState node = rootNode;
    for (int act : actions) {
      if (node.turn == player) {
        int[] children = getChildIndices(node);
        int childIndex = 0;
        // childIndex is the position of act in the child list, which is how strategy rows are
        // indexed.
        for (int i : children) {
          if (act == i)
            break;
          ++childIndex;
        }
        int bucket = buckets[node.phase];
        reach *= getAverageProbability(((Integer) nodeIds.get(node)).intValue(), bucket,
          childIndex);
        if (reach <= 1e-07) {
          return 0.0;
        }
      }
      node = getChild(node, act);
    }
    return reach;
  }

  /**
   * Returns three ranges for taking action at state: [0] sums each hand's percent, [1] percent
   * times the Result's weight, and [2] is [1] normalised. A null state puts the first player's
   * starting range, or all 1326 hands at weight 1 on a street 0 root, into [0] and [1], which are
   * then the same object, and leaves [2] null.
   */
  public static HandRange[] buildRangesForNode(GameState state,
      ArrayList cardNames, int action) {
    HandRange[] ranges = new HandRange[3];
    ranges[0] = new HandRange();
    ranges[1] = new HandRange();
    if (state == null) {
      ranges[1] = ranges[0];
      if (rootNode.phase > 0) {
        int inc = 0;
        for (Card[] cc : rangeHands[0]) {
          ranges[0].addWeight(cc, rangeWeights[0][inc]);
          inc++;
        }
        return ranges;
      } else {
        for (int i = 0; i < 1326; ++i) {
          ranges[0].weights[i] = 1.0;
        }
        return ranges;
      }
    }
    int childIndex = 0;
    for (int cid : getChildIndices(state)) {
      if (cid == action)
        break;
      ++childIndex;
    }
    ArrayList rows = enumerateHandCombos(state, cardNames);
    for (Iterator it = rows.iterator(); it.hasNext();) {
      Result[] row = (Result[]) it.next();
      // Hands with no row, or whose share of this action was too small to get a Result, add
      // nothing.
      if (row == null || row[childIndex] == null)
        continue;
      ranges[1].addWeight(row[childIndex].cards,
        row[childIndex].getPercent() *
            row[childIndex].weight);
      ranges[0].addWeight(row[childIndex].cards,
        row[childIndex].getPercent());
    }
    ranges[2] = new HandRange(ranges[1]);
    ranges[2].normalize();
    return ranges;
  }

  /**
   * These three factories give a HandRange in the Hold'em case and an OmahaRange otherwise, so
   * ranges match the current game.
   */
  private static HandRange createRangeVector() {
    if (StrategyPanel.isSpecialCurrent()) {
      return new HandRange();
    } else {
      return new OmahaRange();
    }
  }

  public static HandRange copyRange(HandRange reference) {
    if (StrategyPanel.isSpecialCurrent()) {
      return new HandRange(reference);
    } else {
      return new OmahaRange(reference);
    }
  }

  private static HandRange createRange(double[] init) {
    if (StrategyPanel.isSpecialCurrent()) {
      return new HandRange(init);
    } else {
      return new OmahaRange(init);
    }
  }

  /**
   * Builds player's range at gs: all hands in size mode 0 or the starting weights, minus the known
   * cards c2, combined with base. The action history is then replayed from the root, multiplying
   * each hand by its probability of the chosen action at the player's own decisions. With expand,
   * payoffs also gets each hand's value for gs's last action at its parent, through lookupValue.
   */
  public static HandRange computeNodeRange(int player, GameState gs, Card[] c2,
      HandRange base, boolean expand) {
    GameState start = new GameState(rootNode);
    HandRange range;

    // Seed initial range depending on size mode
    if (StrategyPanel.getSizeMode() == 0) {
      range = createRangeVector();
      range.fillAll();
    } else {
      range = createRange(rangeStartWeights[player]);
    }

    range.removeCards(c2);

    // Combine with provided base range if present
    if (base != null) {
      range = range.combine(base);
    }

    Stack action_stack = new Stack();
    gs.pushHistory(action_stack);

    int roundIndex = StrategyPanel.getRoundIndex();
    Card[] knownCards;
    if (c2 != null) {
      // Known cards follow the first round-index slots
      knownCards = new Card[c2.length + roundIndex];
      for (int i = 0; i < c2.length; ++i) {
        knownCards[i + roundIndex] = c2[i];
      }
    } else {
      knownCards = new Card[roundIndex];
    }

    // Scratch cards reused by decodeCards for every hand.
    Card[] scratch = new Card[roundIndex];
    for (int ind = 0; ind < scratch.length; ++ind) {
      scratch[ind] = new Card(1, 1);
    }

    propagateStack(player, action_stack, range, start, knownCards, scratch);

    if (!expand) {
      return range;
    }

    range.payoffs = new double[range.weights.length];
    // Hole-card slots are followed by 3, 4 or 5 board cards for a parent on street 1, 2 or 3;
    // street 0 uses hole cards alone.
    int sizeCombos = roundIndex;
    if (gs.parent.phase == 1) {
      sizeCombos += 3;
    } else if (gs.parent.phase == 2) {
      sizeCombos += 4;
    } else if (gs.parent.phase == 3) {
      sizeCombos += 5;
    }

    Card[] dc = new Card[sizeCombos];
    for (int i = roundIndex; i < sizeCombos; ++i) {
      dc[i] = knownCards[i];
    }

    // childIndex stays -1 when the last action is not among the parent's children.
    int[] children = getChildIndices(gs.parent);
    int childIndex = -1;
    int idx = 0;
    for (int action : children) {
      if (action == gs.lastAction) {
        childIndex = idx;
        break;
      }
      ++idx;
    }

    // Hands without a bucket keep the payoff 0 that the new array starts with.
    for (int i = 0; i < range.payoffs.length; ++i) {
      Card[] cards = range.decodeCards(i, scratch);
      for (int j = 0; j < roundIndex; ++j) {
        dc[j] = cards[j];
      }
      int index = lookupBucket(player, dc, gs.parent.phase);
      if (index >= 0) {
        double value = lookupValue(((Integer) nodeIds.get(gs.parent))
            .intValue(), index, childIndex);
        range.payoffs[i] = value;
      }
    }
    return range;
  }

  /**
   * Returns player's range weighted by the average probability of gs's last action at its parent.
   * Each hand of positive weight gets that probability, or 0 when it has no bucket. Unlike
   * computeNodeRange, the history above the parent is not replayed, and base weights are replaced,
   * not multiplied.
   */
  public static HandRange computeNodeValues(int player, GameState gs, Card[] c,
      HandRange base) {
    new GameState(rootNode);
    HandRange range;
    if (StrategyPanel.getSizeMode() == 0) {
      range = createRangeVector();
      range.fillAll();
    } else {
      range = createRange(rangeStartWeights[player]);
    }
    range.removeCards(c);
    if (base != null) {
      range = range.combine(base);
    }
    int roundIndex = StrategyPanel.getRoundIndex();
    int sizeCombos = roundIndex;
    if (gs.parent.phase == 1) {
      sizeCombos += 3;
    } else if (gs.parent.phase == 2) {
      sizeCombos += 4;
    } else if (gs.parent.phase == 3) {
      sizeCombos += 5;
    }
    Card[] scratch = new Card[roundIndex];
    for (int ind = 0; ind < scratch.length; ++ind)
      scratch[ind] = new Card(1, 1);
    // Here c holds only board cards, copied after the hole-card slots.
    Card[] dc = new Card[sizeCombos];
    for (int i = roundIndex; i < sizeCombos; ++i) {
      dc[i] = c[i - roundIndex];
    }
    int nodeId = getNodeId(gs.parent);
    int[] children = getChildIndices(gs.parent);
    int childIndex = -1;
    int idx = 0;
    for (int action : children) {
      if (action == gs.lastAction) {
        childIndex = idx;
        break;
      }
      ++idx;
    }
    for (int i = 0; i < range.weights.length; ++i) {
      if (range.weights[i] > 0) {
        Card[] cards = range.decodeCards(i, scratch);
        for (int j = 0; j < roundIndex; ++j) {
          dc[j] = cards[j];
        }
        int index = lookupBucket(player, dc, gs.parent.phase);
        if (index < 0) {
          range.weights[i] = 0;
        }
        else {
          double value = getAverageProbability(nodeId, index,
            childIndex);
          range.weights[i] = value;
        }
      }
    }
    return range;
  }

  /**
   * Pops actions from history while walking down from state. Whenever player is to act, each hand
   * of positive weight is scaled by its average probability of the popped action, and hands
   * without a bucket are zeroed. range is changed in place and returned.
   */
  private static HandRange propagateStack(int player, Stack history,
      HandRange range, GameState state, Card[] knownCards, Card[] scratch) {
    while (!history.isEmpty()) {
      int action = (Integer) history.pop();
      int roundIndex = StrategyPanel.getRoundIndex();
      if (state.turn == player) {
        int[] children = getChildIndices(state);
        int childIndex = -1;
        int idx = 0;
        for (int i : children) {
          if (i == action) {
            childIndex = idx;
            break;
          }
          ++idx;
        }
        // Board cards are added only on streets 2 and 3, four or five of them; earlier streets
        // look up hole cards alone.
        int sizeCombos = roundIndex;
        if (state.phase == 2) {
          sizeCombos += 4;
        } else if (state.phase == 3) {
          sizeCombos += 5;
        }
        Card[] dc = new Card[sizeCombos];
        for (int i = roundIndex; i < sizeCombos; ++i) {
          dc[i] = knownCards[i];
        }
        int nodeId = getNodeId(state);
        for (int k = 0; k < range.weights.length; ++k) {
          if (range.weights[k] > 0) {
            Card[] cards = range.decodeCards(k, scratch);
            for (int j = 0; j < roundIndex; ++j) {
              dc[j] = cards[j];
            }
            int index = lookupBucket(player, dc, state.phase);
            if (index < 0) {
              range.weights[k] = 0;
            }
            else {
              double value = getAverageProbability(nodeId, index, childIndex);
              range.weights[k] = (range.weights[k] * value);
            }
          }
        }
      }
      state = getChild(state, action);
    }
    return range;
  }

  /**
   * Share of child summed over every bucket of the node's accumulated strategy, or 1/childCount
   * when nothing has accumulated. Two children with {1, 3, 2, 2} give child 0 (1 + 2) / 8 = 0.375.
   */
  public static double averageStrategyProb(int index,
      int child) {
    double[] strat = nodeValues[index];
    int nc = childCounts[index];
    double sum = 0;
    for (int i = child; i < strat.length; i += nc) {
      sum += strat[i];
    }
    double total = 0;
    for (int i = 0; i < strat.length; i++) {
      total += strat[i];
    }
    if (total > 0) {
      return sum / total;
    } else {
      return 1.0 / nc;
    }
  }

  /**
   * Returns a table with one row per possible next card and a column per action at gs, filled in
   * the background. A worker thread swaps each card in as the last board card, runs solveNode and
   * adds the row on the Swing event thread. The table is sorted ascending by the card column.
   */
  public static JTable buildStrategyTable(GameState gs) {
    int[] children = getChildIndices(gs);
    getNodeId(gs);
    String[] column_names = new String[children.length + 1];
    column_names[0] = FrequencyCounter.unshift3(new char[] {});
    for (int j = 1; j < column_names.length; ++j) {
      column_names[j] = Bid.describeValue(children[j - 1]);
    }
    ColumnClassTableModel model = new ColumnClassTableModel(
        column_names, 0);
    Thread worker = new Thread(() -> {
      int nextRow = 0;
      MainTabs.getActionArray();
      Card.parseAll(MainTabs.getCardString());
      Card[] arr = Card.parseAll(MainTabs.getCardString());
      // Next cards are drawn against the board without its last card, the one being replaced.
      List nextCards = Deck
          .distinctNextCards(Arrays.copyOfRange(arr, 0, arr.length - 1));
      ArrayList cardNames = new ArrayList();
      cardNames.addAll(MainTabs.selectedCards);
      Object[][] rows = new Object[nextCards.size()][column_names.length];
      for (Iterator it = nextCards.iterator(); it.hasNext();) {
        Card card = (Card) it.next();
        cardNames.remove(cardNames.size() - 1);
        cardNames.add(card.toString());
        // The keys of solveNode's table are its formatted action percentages, one per column.
        Object[] results = solveNode(null, gs, cardNames).keys;
        rows[nextRow][0] = new Hand(new Card[] { card });
        for (int l = 1; l < rows[nextRow].length; ++l) {
          rows[nextRow][l] = new TextCell((String) results[l - 1]);
        }
        // A fixed copy of the row number for the lambda, since nextRow keeps changing.
        int row = nextRow++;
        SwingUtilities.invokeLater(() -> model
            .addRow(rows[row]));
      }
    });
    worker.start();
    JTable table = new JTable(model);
    table.setDefaultRenderer(Hand.class, new ValueCellRenderer());
    // Row height scales with Launcher.scale, 25 pixels at scale 1.
    table.setRowHeight((int) (25.0f * Launcher.scale));
    TableRowSorter sorter = new TableRowSorter(model);
    table.setRowSorter(sorter);
    table.setRowSelectionAllowed(true);
    ArrayList sort_keys = new ArrayList();
    sort_keys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
    sorter.setSortKeys(sort_keys);
    sorter.sort();
    return table;
  }

  /**
   * For each of the acting player's hands not clashing with the board, computes its reach from the
   * action history and its strategy at gs. It returns one Result array per hand, with an entry for
   * each action played more than 0.1% of the time. Only streets 2 and 3 under a root past street 0
   * produce rows. Other hands keep reach 0 and are dropped before result, still null, is read.
   */
  private static ArrayList enumerateHandCombos(GameState gs,
      ArrayList cardNames) {
    ArrayList rows = new ArrayList();
    LongToIntMap idMap = handTables[gs.turn];
    double[] initialRange = rangeWeights[gs.turn];
    Card[][] hands = rangeHands[gs.turn];
    Card[] board = new Card[cardNames.size()];
    int count = 0;
    for (Iterator it = cardNames.iterator(); it.hasNext();) {
      String s = (String) it.next();
      board[count++] = Card.parse(s);
    }
    int childCount = getChildIndices(gs).length;
    int comboIndex = -1;
    Card[] fixed = new Card[7];
    for (int i = 0; i < 7; ++i) {
      fixed[i] = new Card(0, 0);
    }
    int[] buckets = new int[4];
    int[] actions = MainTabs.getActionArray();
    for (Card[] combo : hands) {
      ++comboIndex;
      Card[] comboCopy = new Card[] { new Card(combo[0]), new Card(combo[1]) };
      double reach = 0.0;
      double[] result = null;
      if (gs.phase == 2) {
        if (combo[0].sameAs(board[0]) ||
            combo[0].sameAs(board[1]) ||
            combo[0].sameAs(board[2]) ||
            combo[0].sameAs(board[3]) ||
            combo[1].sameAs(board[0]) ||
            combo[1].sameAs(board[1]) ||
            combo[1].sameAs(board[2]) ||
            combo[1].sameAs(board[3])) {
          continue;
        }
        Card[] cards = new Card[] { combo[0], combo[1], board[0],
          board[1], board[2], board[3] };
        if (rootNode.phase > 0) {
          PokerHand hand = new PokerHand(cards);
          long key = hand.handKey();
          // Each division by 100 gives the key of an earlier street: on street 2 key / 100 is the
          // street 1 bucket; on street 3 key / 10000 and key / 100 give streets 1 and 2.
          buckets[1] = idMap.get(key / 100);
          buckets[2] = idMap.get(key);
          double prior = initialRange[comboIndex];
          reach = computeReachProbability(actions, prior, gs.turn, buckets);
          result = getNodeStrategy(new GameState(gs), idMap.get(key));
        }
      } else if (gs.phase == 3) {
        if (combo[0].sameAs(board[0]) ||
            combo[0].sameAs(board[1]) ||
            combo[0].sameAs(board[2]) ||
            combo[0].sameAs(board[3]) ||
            combo[0].sameAs(board[4]) ||
            combo[1].sameAs(board[0]) ||
            combo[1].sameAs(board[1]) ||
            combo[1].sameAs(board[2]) ||
            combo[1].sameAs(board[3]) ||
            combo[1].sameAs(board[4])) {
          continue;
        }
        Card[] cards = new Card[] { combo[0], combo[1], board[0],
          board[1], board[2], board[3], board[4] };
        if (rootNode.phase > 0) {
          PokerHand hand = new PokerHand(cards);
          long key = hand.handKey();
          buckets[1] = idMap.get(key / 100 / 100);
          buckets[2] = idMap.get(key / 100);
          buckets[3] = idMap.get(key);
          double prior = initialRange[comboIndex];
          reach = computeReachProbability(actions, prior, gs.turn, buckets);
          result = getNodeStrategy(new GameState(gs), idMap.get(key));
        }
      }
      if (reach < 0.0001)
        continue;
      Result[] row = new Result[childCount];
      for (int j = 0; j < childCount; ++j) {
        // Probabilities are kept in hundredths of a percent, so 0.2534 becomes 2534.
        if (result[j] > 0.001) {
          row[j] = new Result(reach, comboCopy,
              (int) (10_000.0 * result[j]), 0);
        }
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * Reports how hands reaching state split over the actions of the player to act. The Hold'em path
   * walks 1326 hand indices, taking those with start weight above 1e-7 and no board clash. Each
   * such hand gets its reach and strategy, and hands with the same PokerHand key are merged into
   * one ComboAccumulator that lists one Result per action. Values are weighted by weight + 1e-10
   * so a zero weight never leaves a zero divisor. Other games go to solveNodeParallel, and null is
   * returned once updater is superseded.
   */
  public static KeyValueTable solveNode(TableRefreshTask updater,
      GameState state, ArrayList cardNames) {
    Result.evaluator = state;
    if (!StrategyPanel.isSpecialCurrent()) {
      return solveNodeParallel(updater, state, cardNames);
    }
    int[] actions = MainTabs.getActionArray();
    int num_children = getChildIndices(state).length;
    int[] buckets = new int[4];
    LongToIntMap handMap = handTables[state.turn];
    HandRange startRange = new HandRange(
        rangeStartWeights[state.turn]);
    int index_for_node = getNodeId(state);
    double totalActiveWeight = 0.0;
    int sizeCombos;
    int phase = state.phase;
    if (phase == 2)
      sizeCombos = 6;
    else
      sizeCombos = 7;
    Card[] board = new Card[sizeCombos - 2];
    for (int i = 0; i < sizeCombos - 2; ++i)
      board[i] = Card.parse(((String) cardNames.get(i)));
    Card[] base = new Card[7];
    for (int i = 0; i < 7; ++i)
      base[i] = new Card(1, 1);
    Card[] cards = prependHoleCards(new Card[] { new Card(1, 1),
      new Card(1, 1) }, board);
    double[] overall_enabled = null;
    if (RangeTable.settings != null) {
      System.lineSeparator();
      overall_enabled = RangeTable.settings.weights;
    }
    double[] probs = new double[num_children];
    double[] evs = new double[num_children];
    double[] sums = new double[num_children];
    double total = 0.0;
    ArrayList[] accumulator = new ArrayList[num_children];
    for (int i = 0; i < num_children; ++i) {
      accumulator[i] = new ArrayList();
    }
    HashMap accumulators = new HashMap();
    for (int j = 0; j < 1326; ++j) {
      if (startRange.weights[j] <= 1e-07) {
        continue;
      }
      boolean disabled = false;
      // Hands disabled in the range table still count toward total but not toward the listed
      // actions, so the stats title shows the active share of reach.
      if (overall_enabled != null) {
        if (overall_enabled[j] <= 1e-07) {
          disabled = true;
        }
      }
      if (updater != null && updater.superseded) {
        return null;
      }
      startRange.decodeCards(j, cards);
      if (HoldemEquity.containsCard(cards[0], board) ||
          HoldemEquity.containsCard(cards[1], board)) {
        continue;
      }
      if (updater != null && updater.superseded)
        return null;
      PokerHand hand = new PokerHand(cards);
      long handKey = hand.handKey();
      String text;
      if (phase == 0) {
        text = hand.toString();
      } else {
        text = hand.description;
      }
      Card[] primary_hand = Card.parseAll(text);
      double weight_from_top = startRange.weights[j];
      long key = new PokerHand(cards).handKey();
      if (phase == 2) {
        buckets[2] = handMap.get(key);
      } else {
        buckets[2] = handMap.get(key / 100);
        buckets[3] = handMap.get(key);
      }
      // A street 0 root starts every hand's reach at 1 rather than its start weight.
      probs[0] = computeReachProbability(actions, rootNode.phase == 0 ? 1.0 : weight_from_top,
        state.turn, buckets);
      int bucket = buckets[phase];
      double reach_prob = probs[0];
      // probs is overwritten with the strategy row here, which is why the reach was saved in
      // reach_prob first.
      fillStrategyRow(index_for_node, bucket, probs);
      if (!disabled) {
        totalActiveWeight += reach_prob;
        // Each PokerHand key gets one accumulator and one Result per action, created the first
        // time the key is seen.
        if (!accumulators.containsKey(handKey)) {
          accumulators.put(handKey, new ComboAccumulator(num_children));
        }
        ComboAccumulator acc = (ComboAccumulator) accumulators.get(handKey);
        for (int i = 0; i < num_children; ++i) {
          double weight = reach_prob * probs[i];
          if (acc.results[i] == null) {
            acc.results[i] = new Result(0.0, primary_hand, 0, bucket);
            accumulator[i].add(acc.results[i]);
          }
          if (weight > 0.0) {
            acc.addWeight(i, weight);
            sums[i] += weight;
          }
          if (tryGetValueRow(index_for_node, bucket, evs)) {
            double evWeight = weight + 1e-10;
            acc.addEv(i, evs[i] * evWeight);
            acc.addEvWeight(i, evWeight);
          }
        }
      }
      total += reach_prob;
    }
    // Active reach over all reach becomes the stats title.
    MainTabs.setStatsTitle(totalActiveWeight / total);
    for (ComboAccumulator acc : (Collection<ComboAccumulator>) accumulators.values()) {
      acc.finish();
    }
    // Action weights become shares of their total, e.g. sums {1, 3} give 0.25 and 0.75.
    normalize(sums);
    Object[][] rows = new Object[num_children][];
    String[] titles = new String[num_children];
    for (int i = 0; i < num_children; ++i) {
      titles[i] = formatPercent(sums[i]);
      // With Settings.useCache, Results whose percent is below learningRate on the same
      // hundredths-of-a-percent scale are dropped.
      if (Settings.useCache) {
        accumulator[i]
            .removeIf(r -> ((Result) r).percent < 10_000.0 * Settings.learningRate);
      }
      rows[i] = new Object[accumulator[i].size()];
      Collections.sort(accumulator[i],
        Result.comparator());
      int k = 0;
      for (Iterator it = accumulator[i].iterator(); it.hasNext();) {
        Result r = (Result) it.next();
        rows[i][k++] = r;
      }
    }
    return new KeyValueTable(titles, rows);
  }

  /**
   * Reports the action split at state over all 270725 four-card combination indices. With a
   * selected grouping, each valid combo adds its reach and action weights to its Matchup, and rows
   * are the grouping's sorted matchups. Otherwise two passes group combos by
   * HandEvaluator.evaluateHand key: the first totals reach per key, the second reports each key
   * once with its strategy and value. The method is synchronized because that second path uses the
   * static scratchSums, handTotals and seenKeys.
   */
  private static synchronized KeyValueTable solveNodeParallel(
      TableRefreshTask updater, GameState state, ArrayList cardNames) {
    if (RangeTable.selectedRange != null &&
        RangeTable.selectedRange.countCombos(state.phase) > 0) {
      int num_children = getChildIndices(state).length;
      int[] buckets = new int[4];
      int[] order = new int[4];
      // Full range weights apply unless the root is past street 0, when the player's starting
      // weights and bucket table are used.
      double[] probs = OmahaRange.fullRange.weights;
      LongToIntMap handMap = null;
      if (rootNode.phase > 0) {
        handMap = handTables[state.turn];
        probs = rangeStartWeights[state.turn];
      }
      int index_for_node = getNodeId(state);
      double activeMass = 0;
      int sizeCombos;
      int phase = state.phase;
      // Card count for the node's street: four hole cards plus 0, 3, 4 or 5 board cards.
      if (phase == 0)
        sizeCombos = 4;
      else if (phase == 1)
        sizeCombos = 7;
      else if (phase == 2)
        sizeCombos = 8;
      else
        sizeCombos = 9;
      int static_idx;
      // Clash checks start at this position, so only board cards dealt after the root are
      // compared: a street 2 root checks position 8 on street 3 and nothing earlier.
      if (rootNode.phase == 0)
        static_idx = 4;
      else if (rootNode.phase == 1)
        static_idx = 7;
      else if (rootNode.phase == 2)
        static_idx = 8;
      else
        static_idx = 9;
      Card[] card = new Card[sizeCombos];
      int[] handBuffer = new int[9];
      int[] indexes = new int[sizeCombos];
      for (int i = 0; i < indexes.length; ++i) {
        indexes[i] = -1;
      }
      for (int i = 0; i < 4; ++i)
        card[i] = new Card(1, 1);
      Card[] board = new Card[sizeCombos - 4];
      for (int i = 0; i < sizeCombos - 4; ++i) {
        card[i + 4] = Card.parse(((String) cardNames.get(i)));
        board[i] = Card.parse(((String) cardNames.get(i)));
        indexes[i + 4] = card[i + 4].ordinal();
      }
      double[] overall_enabled = null;
      if (RangeTable.settings != null) {
        System.lineSeparator();
        overall_enabled = RangeTable.settings.weights;
      }
      double[] strategyRow = new double[num_children];
      double[] evs = new double[num_children];
      double[] sums = new double[num_children];
      int[] actions = MainTabs.getActionArray();
      double total = 0;
      HandGrouping grouping = RangeTable.selectedRange;
      // The player's own decisions on the path are collected once as node id and child position,
      // so the combo loop need not walk the tree again.
      int[] reach_nodes = new int[actions.length];
      int[] reach_moves = new int[reach_nodes.length];
      int reachCount = 0;
      GameState node = rootNode;
      for (int action : actions) {
        if (node.turn == state.turn) {
          int childIndex = 0;
          for (int child : getChildIndices(node)) {
            if (action == child)
              break;
            ++childIndex;
          }
          reach_nodes[reachCount] = (Integer) nodeIds.get(node);
          reach_moves[reachCount] = childIndex;
          reachCount++;
        }
        node = getChild(node, action);
      }
      int[] nodes = Arrays.copyOf(reach_nodes, reachCount);
      // Clears the grouping's per-action totals before accumulating.
      grouping.resetAll(num_children);
      for (int j = 0; j < 270725; ++j) {
        if (probs[j] <= 1e-07) {
          continue;
        }
        boolean disabled = false;
        if (overall_enabled != null) {
          if (overall_enabled[j] <= 1e-07) {
            disabled = true;
          }
        }
        if (updater != null && updater.superseded) {
          return null;
        }
        // Combination codes hold four cards in base 52; skip those that clash with dealt cards
        int index_combo = OmahaRange.combos[j];
        // Combo codes are four base-52 digits, lowest first: 1 + 52·2 + 52²·3 + 52³·4 decodes to
        // cards 1, 2, 3, 4. A clash ends decoding early and skips the combo.
        boolean distinct = false;
        for (int i = 0; i < 4; ++i) {
          indexes[i] = index_combo % 52;
          distinct = true;
          for (int h_idx = static_idx; h_idx < sizeCombos; ++h_idx)
            distinct &= indexes[i] != indexes[h_idx];
          if (!distinct)
            break;
          index_combo /= 52;
        }
        if (!distinct)
          continue;
        Matchup matchup = grouping.findMatchup(
          CharsetPatternParser.INSTANCE2, j, board);
        if (phase == 2) {
          buckets[2] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 8, order, solverMode));
        }
        else if (phase == 3) {
          buckets[2] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 8, order, solverMode));
          buckets[3] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 9, order, solverMode));
        }
        double sum = probs[j];
        // Each recorded decision multiplies in the average probability of its move for the bucket
        // of that node's street, taken from the first slot modulo 4; a product of 1e-7 or less
        // becomes 0.
        for (int q = 0; q < nodes.length; ++q) {
          int nodeId = nodes[q];
          sum = sum *
              getAverageProbability(nodeId,
                buckets[NativeStore.getFirstSlot(nodeId) % 4], reach_moves[q]);
          if (sum <= 1e-07) {
            sum = 0.0;
            break;
          }
        }
        strategyRow[0] = sum;
        int bucket = buckets[phase];
        // Combos without a bucket on this street are skipped and not even counted in total.
        if (bucket < 0) {
          System.lineSeparator();
          continue;
        }
        double reach = strategyRow[0];
        // strategyRow[0] carried the reach in; fillStrategyRow then overwrites the row with the
        // strategy.
        fillStrategyRow(index_for_node,
          bucket, strategyRow);
        if (!disabled) {
          matchup.weight += reach;
          activeMass += reach;
          for (int i = 0; i < num_children; ++i) {
            double full_w = reach * strategyRow[i];
            if (full_w > 0.0) {
              matchup.probabilities[i] += full_w;
              sums[i] += full_w;
            }
            if (tryGetValueRow(index_for_node,
              bucket, evs)) {
              double weight = full_w + 1e-10;
              matchup.sums[i] += evs[i] * weight;
              matchup.counts[i] += weight;
            }
          }
        }
        total += reach;
      }
      MainTabs.setStatsTitle(activeMass / total);
      double mass = 0.0;
      for (int i = 0; i < sums.length; ++i) {
        mass += sums[i];
      }
      grouping.normalize();
      Object[][] rows = new Object[num_children][];
      String[] titles = new String[num_children];
      for (int i = 0; i < num_children; ++i) {
        if (updater != null && updater.superseded) {
          return null;
        }
        titles[i] = formatPercent(sums[i] / mass);
        ArrayList contents = grouping.getSortedMatchups(i);
        int count = 0;
        for (Matchup matchup : (ArrayList<Matchup>) contents) {
          // With Settings.useCache only matchups whose weight for this action exceeds 0.01 are
          // kept; they are counted first to size the row array.
          if (Settings.useCache && !(matchup.probabilities[i] > 0.01)) {
            continue;
          }
          ++count;
        }
        rows[i] = new Object[count];
        count = 0;
        for (Matchup matchup : (ArrayList<Matchup>) contents) {
          if (Settings.useCache && !(matchup.probabilities[i] > 0.01)) {
            continue;
          }
          rows[i][count++] = matchup;
        }
      }
      return new KeyValueTable(titles, rows);
    }
    else {
      int[] actions = MainTabs.getActionArray();
      int mode = solverMode;
      int num_children = getChildIndices(state).length;
      int[] buckets = new int[4];
      int[] order = new int[4];
      ResultSet.resetIndex();
      ResultSet[] sets = new ResultSet[num_children];
      for (int i = 0; i < num_children; ++i) {
        sets[i] = new ResultSet();
      }
      double[] probs = OmahaRange.fullRange.weights;
      LongToIntMap handMap = null;
      // Unless the root is past street 1, handMap stays null and probs are the full range weights.
      if (rootNode.phase > 1) {
        handMap = handTables[state.turn];
        probs = rangeStartWeights[state.turn];
      }
      // The static maps are cleared per call; the method lock keeps two calls from mixing their
      // contents.
      scratchSums.clear();
      handTotals.clear();
      int index_for_node = getNodeId(state);
      double total_active = 0;
      int sizeCombos;
      int phase = state.phase;
      if (phase == 0)
        sizeCombos = 4;
      else if (phase == 1)
        sizeCombos = 7;
      else if (phase == 2)
        sizeCombos = 8;
      else
        sizeCombos = 9;
      int static_idx;
      // Clash checks start at position 8 for a street 2 root and at 9 otherwise, so under a street
      // 3 root no board position is checked.
      if (rootNode.phase == 2)
        static_idx = 8;
      else
        static_idx = 9;
      Card[] card = new Card[sizeCombos];
      int[] handBuffer = new int[9];
      int[] indexes = new int[sizeCombos];
      for (int i = 0; i < indexes.length; ++i) {
        indexes[i] = -1;
      }
      for (int i = 0; i < 4; ++i)
        card[i] = new Card(1, 1);
      Card[] board = new Card[sizeCombos - 4];
      for (int i = 0; i < sizeCombos - 4; ++i) {
        card[i + 4] = Card.parse(((String) cardNames.get(i)));
        board[i] = Card.parse(((String) cardNames.get(i)));
        indexes[i + 4] = card[i + 4].ordinal();
      }
      double[] overall_enabled = null;
      if (RangeTable.settings != null) {
        System.lineSeparator();
        overall_enabled = RangeTable.settings.weights;
      }
      double[] strategyRow = new double[num_children];
      double[] sums = new double[num_children];
      double total = 0;
      for (int j = 0; j < 270725; ++j) {
        if (probs[j] <= 1e-07) {
          continue;
        }
        boolean disabled = false;
        if (overall_enabled != null) {
          if (overall_enabled[j] <= 1e-07) {
            disabled = true;
          }
        }
        if (updater != null && updater.superseded) {
          return null;
        }
        int index_combo = OmahaRange.combos[j];
        boolean distinct = false;
        for (int i = 0; i < 4; ++i) {
          indexes[i] = index_combo % 52;
          distinct = true;
          for (int h_idx = static_idx; h_idx < sizeCombos; ++h_idx)
            distinct &= indexes[i] != indexes[h_idx];
          if (!distinct)
            break;
          index_combo /= 52;
        }
        if (!distinct)
          continue;
        if (phase == 2) {
          buckets[2] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 8, order, solverMode));
        }
        else if (phase == 3) {
          buckets[2] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 8, order, solverMode));
          buckets[3] = handMap.get(HandEvaluator.rankCards(indexes, handBuffer, 9, order, solverMode));
        }
        double reach = computeReachProbability(actions, 1.0,
          state.turn, buckets);
        // Settings.verbose counts every combo at weight 1 instead of its range weight.
        double weight = Settings.verbose ? 1.0 : probs[j];
        if (!disabled) {
          total_active += reach * weight;
          long key = HandEvaluator.evaluateHand(indexes, handBuffer, sizeCombos,
              order, mode);
          // Combos with the same evaluateHand key are summed into one total.
          handTotals.adjustOrPutValue(key, reach * weight, reach * weight);
        }
        total += reach * weight;
      }
      System.lineSeparator();
      seenKeys.clear();
      // The second pass applies the same filters and decoding, so it visits the same combos and
      // keys as the first.
      for (int j = 0; j < 270725; ++j) {
        if (probs[j] <= 1e-07) {
          continue;
        }
        if (overall_enabled != null) {
          if (overall_enabled[j] <= 1e-07) {
            continue;
          }
        }
        if (updater != null && updater.superseded) {
          return null;
        }
        int index_combo = OmahaRange.combos[j];
        boolean distinct = false;
        for (int i = 0; i < 4; ++i) {
          indexes[i] = index_combo % 52;
          distinct = true;
          for (int h_idx = static_idx; h_idx < sizeCombos; ++h_idx)
            distinct &= indexes[i] != indexes[h_idx];
          if (!distinct)
            break;
          index_combo /= 52;
        }
        if (!distinct)
          continue;
        long key = HandEvaluator.evaluateHand(indexes, handBuffer, sizeCombos,
            order, mode);
        // In the condition below seenKeys.add runs first, so a key is marked even when its share
        // is below Settings.epsilon or it has no bucket, and later combos with that key are
        // skipped at once.
        double prob;
        int bucket;
        // Each distinct key is reported once
        if (seenKeys.add(key) &&
            !((prob = handTotals.get(key)) / total_active < Settings.epsilon) &&
            (bucket = handMap.get(HandEvaluator.rankCards(indexes, handBuffer,
                sizeCombos, order, solverMode))) >= 0) {
          fillStrategyRow(index_for_node,
            bucket, strategyRow);
          for (int i = 0; i < num_children; ++i) {
            sums[i] += strategyRow[i] * prob;
          }
          // card is reused for every reported key; its four hole cards are rewritten from the key
          // before each add.
          if (phase > 0) {
            // The key stores each hole card as two decimal digits, last card lowest
            long code = key;
            for (int i = 3; i >= 0; --i) {
              // Each digit pair minus 1 gives a value 0..51, split into rank value % 13 + 2 and
              // suit value / 13. Pair 13 gives value 12, rank 14 stored as 1, suit 0; pair 27
              // gives rank 2, suit 2.
              int value = (int) (code % 100L) - 1;
              card[i].rank = value % 13 + 2;
              if (card[i].rank == 14)
                card[i].rank = 1;
              card[i].suit = value / 13;
              code /= 100L;
            }
          }
          // Without Settings.useCache every action lists the hand; with it only actions played at
          // learningRate or more.
          for (int i = 0; i < num_children; ++i) {
            if (!Settings.useCache ||
                strategyRow[i] >= Settings.learningRate) {
              sets[i].add(prob, card,
                (int) (10000.0 * strategyRow[i]),
                bucket,
                lookupValue(index_for_node, bucket, i));
            }
          }
        }
      }
      System.lineSeparator();
      MainTabs.setStatsTitle(total_active / total);
      double mass = 0.0;
      for (int i = 0; i < num_children; ++i) {
        mass += sums[i];
      }
      Object[][] rows = new Object[num_children][];
      String[] titles = new String[num_children];
      for (int i = 0; i < num_children; ++i) {
        if (updater != null && updater.superseded) {
          return null;
        }
        titles[i] = formatPercent(sums[i] / mass);
        rows[i] = new Object[sets[i].size()];
        sets[i].sortResults();
        int k = 0;
        for (Iterator it = sets[i].iterator(); it.hasNext();) {
          Result r = (Result) it.next();
          rows[i][k++] = r;
        }
      }
      return new KeyValueTable(titles, rows);
    }
  }

  /**
   * Formats a fraction as a percentage with one decimal: 0.1234 rounds to 123 tenths, and the
   * FrequencyCounter.unshift8 string is placed before the last digit, followed by %. Negative
   * input returns the FrequencyCounter.unshift5 string. The unshift6 prefix is already part of the
   * string when the length check and split run.
   */
  public static String formatPercent(double percentage) {
    if (percentage < 0)
      return FrequencyCounter.unshift5(new char[] {});
    String str = new StringBuilder().append(
      FrequencyCounter.unshift6(new char[] {})).append(Math.round(percentage * 1000.0))
        .toString();
    if (str.length() == 1) {
      str = new StringBuilder()
          .append(FrequencyCounter.unshift7(new char[] { '7' })).append(str)
          .toString();
    }
    int last = str.length() - 1;
    str = new StringBuilder().append(str.substring(0, last)).append(
      FrequencyCounter.unshift8(new char[] { '6' })).append(str.charAt(last))
        .append("%").toString();
    return str;
  }

  /**
   * Rounds half up from BigDecimal.valueOf, which starts from the double's shortest decimal form,
   * so (2.345, 2) gives "2.35"; trailing zeros are kept.
   */
  public static String formatWithDecimals(double value, int digits) {
    return java.math.BigDecimal.valueOf(value)
        .setScale(digits, java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * Unboxing throws NullPointerException when gs was not numbered by assignNodeIds, as for a
   * terminal state.
   */
  public static int getNodeId(GameState gs) {
    return ((Integer) nodeIds.get(gs)).intValue();
  }

  private static double[] getNodeStrategy(GameState gs, int action) {
    return getStrategyRow(((Integer) nodeIds.get(gs)).intValue(),
      action);
  }

  /**
   * Probability of child for bucket action at node ns from the accumulated strategy: its entry
   * over the row total, so {2, 6} gives 0.75 for child 1, and 1/childCount for an all-zero row.
   * Nodes without accumulation use the current regret-based strategy.
   */
  private static double getAverageProbability(int ns, int action, int child) {
    if (nodeValues[ns] == null) {
      return getActionProbability(ns, action, child);
    }

    double[] strategy = nodeValues[ns];
    int h = childCounts[ns];
    int base = action * h;

    double total = 0.0;
    for (int i = 0; i < h; i++) {
      total += strategy[base + i];
    }

    if (total > 0.0) {
      return strategy[base + child] / total;
    }

    return 1.0 / h;
  }

  /**
   * Same rule as getAverageProbability, returned as a new normalised row.
   */
  private static double[] getStrategyRow(int ns, int action) {
    if (nodeValues[ns] == null) {
      return newStrategyRow(ns, action);
    }

    int childCount = childCounts[ns];
    double[] result = new double[childCount];
    double total = sumStrategyRow(ns, action, result);

    if (total <= 0.0) {
      for (int i = 0; i < childCount; i++) {
        result[i] = 1.0 / childCount;
      }
      return result;
    }

    for (int i = 0; i < childCount; i++) {
      result[i] /= total;
    }

    return result;
  }

  /**
   * Average value of child for bucket action at node ns: (child slot + second trailing slot) /
   * first trailing slot. externalSolver takes precedence; negative infinity comes back when the
   * node's id has no trailing slots or the divisor slot is 0.
   */
  public static double lookupValue(int ns, int action, int child) {
    if (externalSolver != null) {
      return externalSolver.getValue(ns, action, childCounts[ns], child);
    }

    if (!hasExtraSlots[NativeStore.getFirstSlot(ns)]) {
      return Double.NEGATIVE_INFINITY;
    }

    double[] strategy = nodeRegrets[NativeStore.getFirstSlot(ns)][action];
    int childCount = childCounts[ns];
    int offset = NativeStore.getSecondSlot(ns);

    double numerator = strategy[offset + child];
    double denominator = strategy[offset + childCount];
    if (denominator == 0.0) {
      return Double.NEGATIVE_INFINITY;
    }

    double auxiliary = strategy[offset + childCount + 1];

    return (numerator + auxiliary) / denominator;
  }

  /**
   * Fills output with every child's value as lookupValue computes it and returns true, or returns
   * false with output untouched when there are no trailing slots or the divisor is under 1e-11.
   */
  public static boolean tryGetValueRow(int ns, int action, double[] output) {
    if (externalSolver != null) {
      return externalSolver.tryGetRow(ns, action, output);
    }

    if (!hasExtraSlots[NativeStore.getFirstSlot(ns)]) {
      return false;
    }

    double[] strategy = nodeRegrets[NativeStore.getFirstSlot(ns)][action];
    int childCount = childCounts[ns];
    int offset = NativeStore.getSecondSlot(ns);

    double denominator = strategy[offset + childCount];
    if (denominator < 1e-11) {
      return false;
    }

    double auxiliary = strategy[offset + childCount + 1];

    for (int i = 0; i < childCount; i++) {
      output[i] = (strategy[offset + i] + auxiliary) / denominator;
    }

    return true;
  }

  /**
   * Fills output with bucket action's normalised accumulated strategy, uniform when the row total
   * is zero or less; nodes without accumulation go to fillNormalizedRow. output must hold at least
   * childCount entries.
   */
  public static double[] fillStrategyRow(int ns, int action, double[] output) {
    if (nodeValues[ns] == null) {
      fillNormalizedRow(ns, action, output);
      return output;
    }

    double total = sumStrategyRow(ns, action, output);
    int childCount = childCounts[ns];

    if (total <= 0.0) {
      double uniform = 1.0 / childCount;
      for (int i = 0; i < childCount; i++) {
        output[i] = uniform;
      }
      return output;
    }

    for (int i = 0; i < childCount; i++) {
      output[i] /= total;
    }

    return output;
  }

  // ---------------- Value helpers ----------------

  private static double[] newStrategyRow(int ns, int action) {
    int childCount = childCounts[ns];
    double[] result = new double[childCount];
    fillNormalizedRow(ns, action, result);
    return result;
  }

  /**
   * Current probability of child for bucket action at node ns. A fixed entry is returned as it is.
   * Otherwise the mass left by fixed entries goes to unfixed children in proportion to their
   * positive regrets, or evenly when none is positive. Child 0 fixed at 0.4 with regrets 3 and 1
   * for children 1 and 2 gives 0.6 · 3/4 = 0.45 and 0.15.
   */
  private static double getActionProbability(int ns, int action, int child) {
    if (externalSolver != null) {
      return externalSolver.getValue(ns, action, childCounts[ns], child);
    }

    double[] strategy = nodeRegrets[NativeStore.getFirstSlot(ns)][action];
    int childCount = childCounts[ns];
    int offset = NativeStore.getSecondSlot(ns);
    int actionOffset = action * childCount;
    double[] table = NativeStore.getFirstValues(ns);

    if (table != null && table[actionOffset + child] >= 0.0) {
      return table[actionOffset + child];
    }

    double positiveSum = 0.0;
    double remaining = 1.0;
    int unfixed = childCount;

    synchronized (strategy) {
      for (int i = 0; i < childCount; i++) {
        if (table != null && table[actionOffset + i] >= 0.0) {
          --unfixed;
          remaining -= table[actionOffset + i];
        } else if (strategy[offset + i] > 0.0) {
          positiveSum += strategy[offset + i];
        }
      }

      if (positiveSum > 0.0) {
        if (strategy[offset + child] > 0.0) {
          return strategy[offset + child] * remaining / positiveSum;
        }
        return 0.0;
      }

      // The requested child is unfixed on this path, so unfixed is at least 1.
      return remaining / unfixed;
    }
  }

  /**
   * Whole-row form of getActionProbability, with output.length as the child count. Fixed entries
   * are copied from the table, and unfixed ones share the remaining mass by positive regret or
   * evenly. The first loop marks fixed positions with negative infinity so the second can tell
   * them from regrets of zero or less.
   */
  public static final void fillNormalizedRow(int ns, int action, double[] output) {
    if (externalSolver != null) {
      externalSolver.getRow(ns, action, output);
      return;
    }

    int childCount = output.length;
    int offset = NativeStore.getSecondSlot(ns);

    double positiveSum = 0.0;
    double remaining = 1.0;

    double[] strategy = nodeRegrets[NativeStore.getFirstSlot(ns)][action];
    double[] table = NativeStore.getFirstValues(ns);

    int unfixed = childCount;
    int actionOffset = action * childCount;

    for (int i = 0; i < childCount; i++) {
      if (table != null && table[actionOffset + i] >= 0.0) {
        remaining -= table[actionOffset + i];
        --unfixed;
        output[i] = Double.NEGATIVE_INFINITY;
      } else {
        output[i] = strategy[offset + i];
      }

      if (output[i] > 0.0) {
        positiveSum += output[i];
      }
    }

    if (positiveSum > 0.0) {
      double factor = remaining / positiveSum;

      for (int i = 0; i < childCount; i++) {
        if (output[i] > 0.0) {
          output[i] *= factor;
        } else if (output[i] != Double.NEGATIVE_INFINITY) {
          output[i] = 0.0;
        } else {
          output[i] = table[actionOffset + i];
        }
      }

      return;
    }

    // When every child is fixed no slot takes this value, so the division by zero is never used.
    double uniform = remaining / unfixed;

    for (int i = 0; i < childCount; i++) {
      if (output[i] != Double.NEGATIVE_INFINITY) {
        output[i] = uniform;
      } else {
        output[i] = table[actionOffset + i];
      }
    }
  }

  /**
   * Copies bucket action's accumulated row into output and returns its sum; nodeValues[ns] must
   * not be null.
   */
  private static final double sumStrategyRow(
      int ns, int action, double[] output) {
    double[] values = nodeValues[ns];
    double sum = 0.0;

    for (int i = 0; i < output.length; i++) {
      output[i] = values[action * output.length + i];
      sum += output[i];
    }

    return sum;
  }

  // ---------------- Persistence ----------------

  public static File getCacheDir() {
    // Created on first call; missing directories are made on every call, and a failed mkdirs is
    // not reported.
    if (cacheDir == null) {
      cacheDir = new AppDirectory(FrequencyCounter.unshift10(new char[] {}));
    }
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return cacheDir;
  }

  public static void setCacheDir(File dir) {
    cacheDir = dir;
  }

  /**
   * Pauses solving, shows MainTabs.gifIcon on the save button, and runs a SaveTask for file on a
   * new thread. The task gets the precomputed flag and the value returned by Coordinator.pause.
   */
  public static Thread startLoadThread(final File file, int precomputed) {
    MainTabs.saveButton.setIcon(MainTabs.gifIcon);
    final boolean wasSolving = Coordinator.pause();
    Thread loaderThread = new Thread(
        new SaveTask(file, precomputed, wasSolving));

    loaderThread.start();
    return loaderThread;
  }

  /**
   * Records file as current and sets the window title from its absolute path; null selects the
   * no-file title.
   */
  public static void setCurrentFile(File file) {
    SolverEngine.currentFile = file;
    boolean status = MainTabs.loaded;
    if (file == null) {
      StrategyPanel.frame.setTitle(FrequencyCounter.unshift48(new char[] {}));
    } else {
      StrategyPanel.frame.setTitle(new StringBuilder().append(
          FrequencyCounter.unshift49(new char[] {})).append(file.getAbsolutePath())
          .append("]").toString());
    }
  }

  /**
   * For each node with a stored row, sets to -1 every entry whose regret is not negative infinity,
   * or every entry when nodeRegrets is null, then stores the row back. Entry i is bucket i /
   * childCount, child i % childCount. Any exception ends the pass quietly, and rows already stored
   * stay as they are.
   */
  public static void clearInvalidStrategies(double[][] strat_map) {
    try {
      int childCount = 0;
      double[] row = null;
      for (int j = 0; j < strat_map.length; ++j) {
        if (strat_map[j] == null)
          continue;
        childCount = childCounts[j];
        row = strat_map[j];
        for (int i = 0; i < row.length; ++i) {
          int p = i / childCount;
          int z = i % childCount;
          boolean fail = false;
          if (nodeRegrets != null) {
            fail = nodeRegrets[((NativeStore.getFirstSlot(j)))][p][(NativeStore
                .getSecondSlot(j) + z)] == Double.NEGATIVE_INFINITY;
          }
          if (!fail) {
            row[i] = -1;
          }
        }
        NativeStore.putFirstValues(j, row);
      }
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Returns null without starting anything when file does not exist; otherwise runs an
   * ArchiveLoader for it on a new thread and returns that thread.
   */
  public static Thread startExportThread(final File file, int limit) {
    if (!file.exists())
      return null;
    if (MainTabs.openButton != null) {
      MainTabs.openButton.setIcon(MainTabs.gifIcon);
    }
    Thread exporter = new Thread(new ArchiveLoader(file, limit));
    exporter.start();
    return exporter;
  }

}
