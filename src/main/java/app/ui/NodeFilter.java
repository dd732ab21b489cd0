/*
 * Selects game-tree nodes: matches tests a game state and action against street flags, index
 * lists, a count threshold, an active-player count test, a phase-boundary check and a bet-to-pot
 * ratio range, and returns true as soon as any one test passes. Filters form a singly linked chain
 * through next, built with append. The copy constructor deep-copies the arrays, lists, chain and
 * settings panel. toProperties and fromProperties round-trip the settings through Properties,
 * nesting the next filter as its own Properties.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A filter for identifying different nodes in the active game tree.
 */
final class NodeFilter {

	boolean preflop, flop, turn, river, allIn, position;
	/**
	 * Each entry is compared with the index of the player to act.
	 */
	int[] handIndexes = new int[0];

	/**
	 * Each entry is compared with the number of active players.
	 */
	int[] comboIndexes = new int[0];

	/** Filter values. */
	int minStreetCount, seed = 123423;
	NodeFilter next;
	/**
	 * A ratio below minRatio or at or above maxRatio matches; Double.MIN_VALUE is the smallest
	 * positive double, so by default a ratio of zero or less matches.
	 */
	double minRatio = Double.MIN_VALUE, maxRatio = Double.MAX_VALUE;

  /**
   * Turns on the phase-boundary check in matches.
   */
  boolean enabled;

	/** Hand range settings. */

	List[] ranges;
	List exclusions;
	/** Settings panel for options. */
	HandInputPanel settings;

	public NodeFilter() {

	}

	/**
	 * Recursion on next copies the whole chain, so the copy shares no arrays, lists, filters or
	 * settings panel with the source.
	 */
	public NodeFilter(NodeFilter copy) {

		this.enabled = copy.enabled;
		this.preflop = copy.preflop;
		this.flop = copy.flop;
		this.turn = copy.turn;
		this.river = copy.river;
		this.allIn = copy.allIn;
		this.position = copy.position;

		this.seed = copy.seed;
		this.handIndexes = copyArray(copy.handIndexes);
		this.comboIndexes = copyArray(copy.comboIndexes);
		this.minStreetCount = copy.minStreetCount;
		this.next = copy.next == null ? null : new NodeFilter(copy.next);
		this.minRatio = copy.minRatio;
		this.maxRatio = copy.maxRatio;

		if (copy.ranges != null) {
			this.ranges = new List[copy.ranges.length];
			for (int i = 0; i < this.ranges.length; i++)
				this.ranges[i] = new ArrayList(copy.ranges[i]);
		}

		this.exclusions = copy.exclusions == null ? null : new ArrayList(copy.exclusions);
		this.settings = copy.settings == null ? null : new HandInputPanel(copy.settings);

	}

	private static int[] copyArray(int[] array) {
		int[] copy = new int[array.length];
		for (int i = 0;i < copy.length;i ++)
			copy[i] = array[i];
		return copy;
	}

	/**
	 * Requires settings to be set, since its input text is read; handIndexes is stored as the same
	 * array, not a copy.
	 */
	public final Properties toProperties() {

		Properties properties = new Properties();

		properties.put(FrequencyCounter.enabledKey(new char[]{}), enabled);

		properties.put(FrequencyCounter.preflopKey(new char[]{}), preflop);
		properties.put("flop", flop);
		properties.put("turn", turn);
		properties.put("river", river);
		properties.put(FrequencyCounter.allInKey(new char[]{}), allIn);
		properties.put(FrequencyCounter.positionKey(new char[]{}), position);

		properties.put(FrequencyCounter.handsKey(new char[]{}), handIndexes);

		properties.put(FrequencyCounter.minStreetCountKey(new char[]{}), minStreetCount);
		properties.put(FrequencyCounter.minEquityKey(new char[]{}), minRatio);
		properties.put("maxspr", maxRatio);
		properties.put(FrequencyCounter.seedKey(new char[]{}), seed);

		properties.put(FrequencyCounter.inputKey(new char[]{}), settings.input.getText());

		if (next != null)
			properties.put(FrequencyCounter.nextKey(new char[]{}), next.toProperties());

		return properties;
	}

	/**
	 * The enabled, street, minStreetCount and hands keys are read without a containsKey check, so
	 * a missing one makes the unboxing cast throw; the optional keys keep their field defaults
	 * when absent.
	 */
	public static NodeFilter fromProperties(Properties properties) {

		NodeFilter filter = new NodeFilter();
		filter.settings = new HandInputPanel();

		filter.enabled = (Boolean) properties.get(FrequencyCounter.enabledKey(new char[]{}));

		filter.preflop = (Boolean) properties.get(FrequencyCounter.preflopKey(new char[]{}));
		filter.flop = (Boolean) properties.get("flop");
		filter.turn = (Boolean) properties.get("turn");
		filter.river = (Boolean) properties.get("river");

		filter.minStreetCount = (Integer) properties.get(FrequencyCounter.minStreetCountKey(new char[]{}));
		filter.handIndexes = (int[]) properties.get(FrequencyCounter.handsKey(new char[]{}));

		if (properties.containsKey(FrequencyCounter.seedKey(new char[]{})))
			filter.seed = (Integer) properties.get(FrequencyCounter.seedKey(new char[]{}));

		if (properties.containsKey(FrequencyCounter.minEquityKey(new char[]{})))
		filter.minRatio = (Double) properties.get(FrequencyCounter.minEquityKey(new char[]{}));

		if (properties.containsKey("maxspr"))
		filter.maxRatio = (Double) properties.get("maxspr");

		filter.settings.input.setText((String) properties.get(FrequencyCounter.inputKey(new char[]{})));

	 	if (properties.containsKey(FrequencyCounter.allInKey(new char[]{}))) {
	 		filter.allIn = (Boolean) properties.get(FrequencyCounter.allInKey(new char[]{}));
	 	}


	 	if (properties.containsKey(FrequencyCounter.positionKey(new char[]{}))) {
	 		filter.position = (Boolean) properties.get(FrequencyCounter.positionKey(new char[]{}));
	 	}

		if (properties.containsKey(FrequencyCounter.nextKey(new char[]{})))
			filter.next = fromProperties((Properties) properties.get(FrequencyCounter.nextKey(new char[]{})));

		return filter;
	}

	/**
	 * Walks to the tail of the chain, so appending costs one step per existing filter.
	 */
	public final void append(NodeFilter filter) {

		NodeFilter last = this;
		while (last.next != null)
			last = last.next;

		last.next = filter;
	}

	public final boolean matches(GameState gameState, int action) {

		// Action 1 is decided here alone: when minStreetCount is positive, players after the
		// current one are counted while walking round the table. The walk stops at the first
		// player whose chips equal the maximum, and a player counts only if not folded and below
		// the maximum. For example, with minStreetCount 2 and two such players, the result is
		// true.
		if (action == 1) {

		  // count the players after the current one who are still in and have put in less than the maximum
			int allIns = 0;
			if (minStreetCount > 0
					&& gameState.chips[gameState.turn] < gameState.maxChips()
					&& gameState.maxChips() < gameState.limits[gameState.turn]) {
				int playerCount = gameState.playerCount;
				int maxChips = gameState.maxChips();
				int turn = (gameState.turn + 1) % playerCount;
				while (gameState.chips[turn] != maxChips) {
					if (!HoldemEquity.isBitSet(gameState.folded, turn) && gameState.chips[turn] < maxChips)
						allIns++;
					turn = (turn + 1) % playerCount;
				}
			}

		  return minStreetCount <= 0 ? false : allIns >= minStreetCount;
		}

		if (this.preflop && gameState.phase == 0)
			return true;

		if (this.flop && gameState.phase == 1)
			return true;

		if (this.turn && gameState.phase == 2)
			return true;

		if (this.river && gameState.phase == 3)
			return true;

		// Actions 0 and 3 can match only through the street flags above.
		if (action == 0 || action == 3)
			return false;

		for (int i : handIndexes)
			if (gameState.turn == i)
				return true;

		// Here seed serves as a minimum action count for actions that Bid.isContract accepts.
		if (gameState.actionCount >= seed && Bid.isContract(action))
			return true;

		int count = gameState.activeCount();
		for (int i : comboIndexes)
			if (i == count)
				return true;

		// allIn matches more than two active players, while position matches fewer than three.
		if (allIn) {
			if (count > 2)
				return true;
		}
		if (position) {
			if (count < 3)
				return true;
		}
		if (enabled) {

			int chips = gameState.maxChips();

			boolean matched = false;

			if (gameState.chips[gameState.turn] == chips) {
			  int next = gameState.nextActor();
        if (gameState.turn != next) {
          // walk up past dealing and player nodes to the node that decides the phase
          GameState g = gameState;
          // Climbs to the nearest ancestor that is neither dealing nor a player node; the match
          // needs it to be one phase earlier and canBeat(next) to be false.
          while ((g.isDealing() || g.isPlayerNode()) && g.parent != null)
            g = g.parent;

          if (g.phase == gameState.phase - 1
              && !gameState.canBeat(next))
            matched = true;
        }
			}

			if (matched) {
				return true;
			}
		}

		double pot = gameState.totalChips();
		int remaining = gameState.maxOtherBet(gameState.turn);
		if (gameState.limits[gameState.turn] < remaining)
			remaining = gameState.limits[gameState.turn];
		// Example: a pot of 100, remaining 150 and maxChips 50 give a ratio of 1.0; remaining is
		// first capped at the acting player's limit.
		double ratio = (remaining - gameState.maxChips()) / pot;

		if (ratio < minRatio || ratio >= maxRatio)
			return true;

		return false;
	}

}
