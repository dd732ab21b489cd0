/*
 * Models one node in a tree of betting states for a poker-style hand: per-seat committed chips,
 * per-seat limits, a shared base amount, a folded mask, a streak mask and a link to the parent
 * node. The action constructor copies its parent, applies one numbered action to the seat on turn,
 * moves the turn or phase on, then clamps the actor's commitment. shouldTake, isAcceptable and
 * sameState test actions by building throwaway child states. The limits and baseChips arrays are
 * shared by reference between a node and all its descendants, so writing to them changes every
 * related node. distributePot and distributeShares split committed chips into side pots ordered by
 * caller-supplied values.
 */
package app.ui;

import java.util.Stack;

public final class GameState {

	/**
	 * Chips each seat has committed so far, indexed by seat.
	 */
	int chips[];
	/**
	 * Seat whose action produced this node; -1 on roots.
	 */
	int lastPlayer = -1;
	int phase = 0; // 1 = flop, 2 = turn, 3 = river, 4 = hand over
	int playerCount = 2;
	/**
	 * Counts actions other than 0, 1 and 3 in the current phase and is reset to 0 when the phase
	 * advances; shouldTake allows action 6 only while it is below 4.
	 */
	int actionCount;
	/**
	 * Node this one was derived from; null on roots built by the non-copy constructors.
	 */
	GameState parent;
	int turn;
	/**
	 * Mask of folded seats, written with HoldemEquity.setBit and read with isBitSet.
	 */
	int folded;
	/**
	 * Mask of seats that have acted since the last phase change; allMatched counts a seat as done
	 * once its bit is set, and it is cleared on each phase change.
	 */
	private int streak;
	/**
	 * Action code that produced this node, -1 on roots; isDealing, isPlayerNode and rootState read
	 * it.
	 */
	int lastAction;
	int limits[]; // max chip amounts per player
	/**
	 * Rolling key mixed with every action in the action constructor; sameHistory compares it and
	 * hashCode folds it to 32 bits.
	 */
	private long hashKey = 274572457L;
	int baseChips[]; // shared pot
	int raiseCount;
	int nodeId;
	/**
	 * Highest commitment when the current phase began, set by resetRound and 0 on roots;
	 * chipsAbove and potSize measure against it.
	 */
	private int startChips;

	private static int initialCap;

	static final String[] streetNames = { FrequencyCounter.unshift1(new char[] {}), "FLOP", "TURN", "RIVER" };

	static {
		// Default per-seat limit that every constructor writes into limits unless it is -1.
		initialCap = 100000;
	}

	/**
	 * Copies the first players entries of chips, so chips needs at least that many; the base
	 * amount is boxed in a one-element array that child states share.
	 */
	public GameState(int chips[], int players, int phase, int amount, int turn) {
		this.chips = new int[players];
		folded = 0;
		streak = 0;
		limits = new int[players];
		if (initialCap != -1) {
			fillArray(limits, initialCap);
		}
		System.arraycopy(chips, 0, this.chips, 0, players);
		this.baseChips = new int[] { amount };
		this.turn = turn;
		playerCount = players;
		lastAction = -1; // no action yet
		this.phase = phase;
	}

	/**
	 * The byte parameter only selects this overload. Input chips are scaled by 100.
	 */
	public GameState(int chips[], int players, int phase, int amount, int turn, byte r) {
		this.chips = new int[players];
		folded = 0;
		streak = 0;
		limits = new int[players];
		if (initialCap != -1) {
			fillArray(limits, initialCap);
		}
		this.baseChips = new int[] { amount };
		this.playerCount = players;

		System.lineSeparator();
		// With no turn given preflop, seats are rotated by one. With three players and input
		// {0,10,20}, seats become {2000,0,1000} and turn ends as (2+2)%3 = 1, two seats after the
		// last nonzero input. Heads-up, the seat with the smaller commitment acts first.
		if (turn < 0) {
			if (phase > 0) {
				this.turn = 1;
			} else {
				if (players != 2) {
					for (int i = 0; i < chips.length; i++) {
						this.chips[(i + 1) % players] = chips[i] * 100;
						if (chips[i] != 0) {
							this.turn = (i + 1 + 1) % players;
						}
					}
				} else {
					this.chips[0] = chips[0] * 100;
					this.chips[1] = chips[1] * 100;
					if (this.chips[1] > this.chips[0]) {
						this.turn = 0;
					} else {
						this.turn = 1;
					}
				}
			}
		} else {
			this.turn = turn;
			if (players != 2) {
				for (int i = 0; i < chips.length; i++) {
					this.chips[(i + 1) % players] = chips[i] * 100;
				}
			} else {
				this.chips[0] = chips[0] * 100;
				this.chips[1] = chips[1] * 100;
			}
		}
		this.lastAction = -1; // no action yet
		this.phase = phase;
	}

	/**
	 * In phase 0 this posts 1000 and 2000 on seats 0 and 1 heads-up, or on seats 1 and 2
	 * otherwise.
	 */
	public GameState(int players, int phase, int amount) {
		this.chips = new int[players];
		folded = 0;
		streak = 0;
		limits = new int[players];
		if (initialCap != -1) {
			fillArray(limits, initialCap);
		}
		if (phase == 0) {
			if (players > 2) {
				this.chips[2] = 2000;
				this.chips[1] = 1000;
			} else {
				this.chips[1] = 2000;
				this.chips[0] = 1000;
			}
		}
		this.baseChips = new int[] { amount };
		this.playerCount = players;
		// The seat after the 2000 poster acts first preflop (3 % 3 = 0 with three players); after
		// phase 0, seat 1 opens.
		this.turn = players == 2 ? 0 : 3 % players;
		if (phase > 0) {
			this.turn = 1;
		}

		lastAction = -1; // no action yet
		this.phase = phase;
	}

	/**
	 * chips is copied and the parent chain is deep-copied recursively, while limits and baseChips
	 * stay shared.
	 */
	public GameState(GameState s) {
		limits = s.limits;
		startChips = s.startChips;
		baseChips = s.baseChips;
		lastAction = s.lastAction;
		phase = s.phase;
		if (s.parent != null)
			parent = new GameState(s.parent);
		hashKey = s.hashKey;
		chips = copyArray(s.chips);
		actionCount = s.actionCount;
		playerCount = s.playerCount;
		turn = s.turn;
		folded = s.folded;
		streak = s.streak;
		lastPlayer = s.lastPlayer;
	}

	public GameState(GameState s, Bid c) {
		this(s, c.getValue());
	}

	public GameState(GameState s, int action) {
		baseChips = s.baseChips;
		startChips = s.startChips;
		limits = s.limits;
		playerCount = s.playerCount;
		parent = s;
		hashKey = s.hashKey;
		lastPlayer = s.turn;
		phase = s.phase;
		actionCount = s.actionCount;
		turn = s.turn;
		chips = copyArray(s.chips);
		folded = s.folded;
		streak = s.streak;

		lastPlayer = turn;
		// the acting player, kept because the turn moves on during the action
		int current = turn;
		streak = HoldemEquity.setBit(streak, turn);
		lastAction = action;
		// Each action mixes the key in order, so the same actions in another order usually give a
		// different key.
		hashKey = hashKey * 27001L + 1L + action;
		hashKey = ((long) 120007) * (1 + action) ^ hashKey;
		// Actions 6, 7, 4, 9, 2 and 8 raise to the highest commitment plus a size. Action 6 adds
		// one minimum bet in phases 0 and 1 and two afterwards. Actions 7, 4, 9, 2 and 8 add a
		// quarter, half, three quarters, all or double of totalChips. For example, with chips
		// {1000,2000} and base 0, action 4 gives 2000 + 1500 = 3500 before clamping.
		switch (action) {
		case 6:
			chips[turn] = maxChips();
			if (phase <= 1)
				chips[turn] += minimumBet();
			else
				chips[turn] += 2 * minimumBet();
			advanceTurn();
			break;
		case 7:
			chips[turn] = maxChips();
			chips[turn] += totalChips() / 4;
			advanceTurn();
			break;
		case 4:
			chips[turn] = maxChips();
			chips[turn] += totalChips() / 2;
			advanceTurn();
			break;
		case 8:
			chips[turn] = maxChips();
			// The compound assignment converts the double sum back to int, dropping any fraction.
			chips[turn] += 2.0 * totalChips();
			advanceTurn();
			break;
		case 9:
			chips[turn] = maxChips();
			chips[turn] += (3.0 * totalChips()) / 4;
			advanceTurn();
			break;
		// Call: match the highest commitment, up to the seat's own limit, then end the hand, open
		// the next phase, or pass the turn.
		case 1:
			chips[turn] = Math.min(limits[turn], maxChips());
			if (isRoundOver()) {
				phase = 4;
			} else if (isShowdownReady()) {
				resetRound();
				phase++;
				streak = 0;
				actionCount = 0;

			} else {
				advanceTurn();
			}
			break;
		case 2:
			chips[turn] = maxChips();
			chips[turn] += totalChips();
			advanceTurn();
			break;
		case 3:
			// Puts the seat at its own limit.
			chips[turn] = limits[turn];

			if (isRoundOver())
				phase = 4;
			else
				advanceTurn();
			break;
		case 5:

			// After a call or at the start, raise by one minimum bet. Otherwise raise by the gap
			// to the highest commitment, at least a minimum bet preflop. Highest 6000 and own 2000
			// give a bet of 4000 and a commitment of 10000.
			if (s.lastAction == 1 || s.lastAction == -1) {
				chips[turn] = maxChips();
				chips[turn] += minimumBet();
			} else {
				int bet = maxChips() - chips[turn];
				if (phase == 0)
					bet = Math.max(bet, minimumBet());
				chips[turn] = maxChips();
				chips[turn] += bet;
			}
			advanceTurn();

			break;
		case 10:

			if (s.lastAction == 1 || s.lastAction == -1) {
				chips[turn] = maxChips();
				chips[turn] += minimumBet();
			} else {
				int bet = maxChips() - chips[turn];
				if (phase == 0)
					bet = Math.max(bet, minimumBet());
				chips[turn] = maxChips();
				chips[turn] += bet;
			}
			advanceTurn();

			break;
		case 0:
			// Fold; the hand ends once only one unfolded seat remains.
			folded = HoldemEquity.setBit(folded, turn);

			if (isOneLeft() || isRoundOver()) {
				phase = 4;
			} else if (isShowdownReady()) {
				resetRound();
				phase++;
				streak = 0;
				actionCount = 0;

			} else
				advanceTurn();
			break;
		default:
			// Codes above 40000 hold a percentage of totalChips: 40050 adds 50%. Other codes are
			// an offset from Bid.threshold in units of 1000 chips, so threshold+3 adds 3000.
			if (action > 40000) {
				int amount = action - 40000;
				chips[turn] = maxChips();
				chips[turn] += (amount * totalChips()) / 100.0;
				advanceTurn();

			} else {
				int amount = action - Bid.threshold;
				chips[turn] = maxChips();
				chips[turn] += amount * 2000 / 2;
				advanceTurn();
			}
			break;
		}

		// The actor never ends above the largest limit among the other unfolded seats, nor above
		// its own limit.
		int maxChips = maxOtherBet(current);

		if (chips[current] > maxChips)
			chips[current] = maxChips;
		if (chips[current] > limits[current])
			chips[current] = limits[current];

		// Only sizing actions count toward the per-phase limit on action 6.
		if (action != 0 && action != 1 && action != 3)
			actionCount++;
	}

	public final double totalChips() {
		double out = 0;
		for (int i : chips)
			out += i;
		out += baseChips[0];
		return out;
	}

	/**
	 * Total minus the uncalled part of the largest commitment: {5000,2000} with base 0 gives 7000
	 * - 3000 = 4000.
	 */
	private double totalMinusLead() {
		int maxOne = -1, maxTwo = -1;
		for (int i : chips) {
			if (i > maxOne) {
				maxTwo = maxOne;
				maxOne = i;

			} else if (i > maxTwo) {
				maxTwo = i;
			}
		}
		if (maxTwo < 0)
			System.exit(0);
		return totalChips() - (maxOne - maxTwo);

	}

	public final double expectedValue() {
		if (parent.phase == 0 && isOneLeft() && !HoldemEquity.isBitSet(4, 0))
			return 0;
		if (HoldemEquity.isBitSet(4, 1))
			return totalChips();
		if (HoldemEquity.isBitSet(4, 2))
			return totalMinusLead();
		// Each commitment counts only up to the highest commitment in rootState.
		double cap = rootState().maxChips();
		double out = 0;
		for (int i : chips)
			if (i > cap) {
				out += cap;
			} else
				out += i;
		out += baseChips[0];
		return out;
	}

	/**
	 * True when index is nonzero and the seat on turn is 0 or comes after index.
	 */
	public final boolean canBeat(int index) {
		if (index == 0)
			return false;
		if (turn == 0)
			return true;
		if (turn > index)
			return true;
		return false;
	}

	/**
	 * Returns the seat behind the nearest node, this one included, whose action is neither 0 nor
	 * 1. Without such a node it returns the default opener used by the three-int constructor.
	 */
	public final int nextActor() {
		GameState state = this;

		while (state != null) {
			if (!state.isDealing() && !state.isPlayerNode())
				return state.lastPlayer;
			state = state.parent;
		}
		if (playerCount == 2) {
			return 0;
		} else {
			return 3 % playerCount;

		}
	}

	public final int chipsAbove(int index) {
		return chips[index] - startChips;
	}

	/**
	 * Counts each seat only up to startChips, which is what it had committed before this phase,
	 * plus the base.
	 */
	public final int potSize() {
		int out = 0;
		for (int i = 0; i < playerCount; ++i) {
			out += Math.min(startChips, chips[i]);
		}
		out += baseChips[0];
		return out;
	}

	private static void fillArray(int array[], int value) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = value;
		}
	}

	/**
	 * Ends the hand when isRoundOver holds, otherwise moves to the next seat, recursing past
	 * folded seats and seats at their limit. isRoundOver reads only chips, limits and folded,
	 * which this method leaves alone, so once it is false some seat can act and the search reaches
	 * it.
	 */
	private void advanceTurn() {

		if (isRoundOver()) {

			phase = 4;

			return;
		}
		turn++;
		turn %= playerCount;

		while (HoldemEquity.isBitSet(folded, turn) || chips[turn] >= limits[turn]) {
			advanceTurn();
		}

	}

	/**
	 * The first seat from 1 onward that is neither folded nor at its limit opens the new phase.
	 * Callers check isRoundOver first, so such a seat exists.
	 */
	private void resetRound() {
		turn = 1;
		while (HoldemEquity.isBitSet(folded, turn) || chips[turn] >= limits[turn]) {
			turn++;
			turn %= playerCount;
		}
		startChips = maxChips();

	}

	/**
	 * Returns 0 when no seat has committed anything.
	 */
	public final int maxChips() {
		int maxChip = 0;
		for (int k = 0; k < chips.length; ++k) {
			if (chips[k] > maxChip)
				maxChip = chips[k];
		}
		return maxChip;
	}

	/**
	 * Nearest node, this one included, reached by action 1, or the topmost node if there is none.
	 */
	public final GameState rootState() {
		GameState state = this;
		while (state.lastAction != 1) {
			if (state.parent == null)
				return state;
			state = state.parent;
		}

		return state;
	}

	public final boolean isDealing() {

		if (lastAction == 0)
			return true;

		return false;
	}

	public final boolean isPlayerNode() {
		if (lastAction == 1)
			return true;
		return false;
	}

	/**
	 * Returns the largest limit, not the largest commitment, among the other unfolded seats, or 0
	 * if there are none.
	 */
	public final int maxOtherBet(int index) {
		int out = 0;
		for (int i = 0; i < playerCount; ++i) {
			if (i == index)
				continue;
			if (!HoldemEquity.isBitSet(folded, i) && limits[i] > out)
				out = limits[i];
		}
		return out;
	}

	public final int activeCount() {
		int count = playerCount;
		for (int i = 0; i < playerCount; ++i) {
			if (HoldemEquity.isBitSet(folded, i))
				count--;
		}
		return count;
	}

	public final int firstActive() {
		for (int i = 0; i < playerCount; ++i) {
			if (!HoldemEquity.isBitSet(folded, i))
				return i;
		}
		return -1;
	}

	public final int[] activePlayers() {
		int out[] = new int[activeCount()];
		int index = 0;
		for (int i = 0; i < playerCount; ++i) {
			if (!HoldemEquity.isBitSet(folded, i))
				out[index++] = i;
		}
		return out;
	}

	/**
	 * Decides whether an action is worth taking here. Calls are always taken before the hand ends.
	 * Folds are taken only when facing a larger commitment without being at the limit.
	 */
	public final boolean shouldTake(int action) {
		if (phase == 4)
			return false;
		if (action == 1) {
			return true;
		}
		int maxChip = maxChips();
		if (action == 0 && chips[turn] < maxChip && chips[turn] < limits[turn])
			return true;
		else if (action == 0)
			return false; // Fold
		GameState state = findBestAncestor();

		// Rejects the action if an earlier raise, in this or a later phase, already brought its
		// raiser to at least this seat's commitment.
		if (state.lastPlayer >= 0 && state.parent.phase >= phase
				&& state.chips[state.lastPlayer] <= chips[turn])
			return false;

		// When traps is nonzero, all-in is taken only if it commits no more than Bid.bid2 would,
		// and at least two unfolded seats have limits above the highest commitment.
		if (action == 3) {
			if (CustomConstants.traps == 0) {
				if (maxChips() < limits[turn])
					return true;
				return false;
			}
			GameState allIn = new GameState(this, action);
			GameState reference = new GameState(this, Bid.bid2);
			if (allIn.chips[turn] <= reference.chips[turn] && maxChips() < limits[turn]) {
				// count players still able to go above the current bet
				int count = 0;
				int max = maxChips();
				for (int i = 0; i < playerCount; ++i) {
					if (!HoldemEquity.isBitSet(folded, i) && limits[i] > max)
						count++;
				}
				if (count > 1)
					return true;
				return false;
			}
			return false;
		}
		if (action == 6) {
			if (actionCount < 4)
				return true;
			return false;
		}
		// Rejects raises smaller than the last raise gap. With {2000,6000} the gap is 4000, so
		// raising to 8000 (+2000) is rejected. Also rejects raises that reach the seat's own
		// limit, since all-in is action 3.
		int index = turn;
		GameState next = new GameState(this, action);
		int first = 0;
		int second = 0;
		for (int i = 0; i < chips.length; ++i) {
			if (chips[i] > first) {
				second = first;
				first = chips[i];
			} else if (chips[i] > second) {
				second = chips[i];
			}
		}
		if (next.chips[turn] - maxChip < first - second)
			return false;
		if (next.chips[index] >= limits[index])
			return false;
		return true;

	}

	/**
	 * Walks up through folds and calls in the same phase. It stops at a sizing action, at a node
	 * whose parent is in another phase, or at a root.
	 */
	private GameState sameRoundAncestor(int phase) {
		GameState state = this;
		while (state.lastAction >= 0) {
			if (state.parent.phase != phase)
				return state;
			if (state.lastAction != 0 && state.lastAction != 1)
				return state;
			state = state.parent;
		}

		return state;

	}

	/**
	 * Steps back through earlier raises in the phase while each earlier raise increment is larger
	 * than the later one. It stops at the first raise whose increment is not positive or is not
	 * smaller than the one before it. At the root, minimumBet stands in for the earlier increment.
	 */
	private GameState findBestAncestor() {
		GameState start = this;
		GameState state = sameRoundAncestor(start.phase);
		while (state.parent != null) {

			int startFunds = state.chips[state.parent.turn] - state.parent.maxChips();

			if (startFunds <= 0)
				return state;

			GameState newState = state.parent.sameRoundAncestor(start.phase);
			int newFunds;
			if (newState.parent == null) {
				newFunds = start.minimumBet();
			} else
				newFunds = newState.chips[newState.parent.turn] - newState.parent.maxChips();
			if (newFunds <= startFunds)
				return state;
			start = newState;
			state = start.sameRoundAncestor(start.phase);
		}
		return state;
	}

	public final boolean isAcceptable(double frac, int action) {
		// For example, frac 0.5 with a limit of 100000 requires a commitment of at least 50000.
		int maxChip = (int) (frac * limits[turn]);
		int index = turn;

		GameState next = new GameState(this, action);
		// A call that lands exactly on the seat's limit is not accepted here.
		if (action == 1 && next.chips[index] == next.limits[index])
			return false;
		if (next.chips[index] >= maxChip) {

			if (CustomConstants.traps != 0) {
				if (Bid.isContract(action))
					if (!shouldTake(3))
						return false;
			}
			return true;

		} else
			return false;

	}

	public final boolean isAcceptable(double frac, Bid c) {
		return isAcceptable(frac, c.getValue());
	}

	/**
	 * foldCount actually counts unfolded seats and checkCount those at their limit. The result is
	 * true when no seat is unfolded, when every unfolded seat is at its limit, or when a single
	 * unfolded seat below its limit already matches the highest commitment. For example, A all-in
	 * for 10000 and B calling 10000 below its limit ends betting.
	 */
	private boolean isRoundOver() {
		int count = playerCount;
		int foldCount = 0;
		int checkCount = 0;
		int lastIndex = -1;
		for (int i = 0; i < playerCount; ++i) {
			if (HoldemEquity.isBitSet(folded, i)) {
				count--;
				continue;
			}
			foldCount++;
			if (chips[i] >= limits[i]) {
				checkCount++;
			} else {
				lastIndex = i;
			}
		}

		if (count <= 0)
			return true;
		if (lastIndex == -1)
			return true; // if everyone has gone allin
		if (foldCount > 1 && foldCount - checkCount == 1 && chips[lastIndex] >= maxChips()) {
			return true;
		}

		return false;

	}

	/**
	 * True when every unfolded seat below its limit has acted this phase.
	 */
	private boolean allMatched() {
		for (int i = 0; i < playerCount; ++i) {
			if (HoldemEquity.isBitSet(folded, i))
				continue;
			if (chips[i] == limits[i])
				continue;
			if (HoldemEquity.isBitSet(streak, i))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Also requires every such seat to equal the highest commitment before the phase can advance.
	 */
	private boolean isShowdownReady() {
		if (!allMatched())
			return false;
		int m = maxChips();
		for (int i = 0; i < chips.length; ++i) {
			if (HoldemEquity.isBitSet(folded, i))
				continue;
			if (chips[i] == limits[i])
				continue;
			if (chips[i] != m)
				return false;
		}
		return true;
	}

	public final boolean isOneLeft() {
		int out = 0;
		for (int i = 0; i < playerCount; ++i) {
			if (!HoldemEquity.isBitSet(folded, i))
				out++;
		}
		if (out <= 1)
			return true;
		return false;
	}

	private static int[] copyArray(int src[]) {
		int out[] = new int[src.length];
		for (int i = 0; i < src.length; ++i) {
			out[i] = src[i];
		}
		return out;
	}

	/**
	 * Needs lastPlayer >= 0, so it must not be called on a root.
	 */
	public final int negatedLastChips() {

		return -chips[lastPlayer];
	}

	/**
	 * Seats are taken in ascending order of the values passed as limits, with folded seats last at
	 * 999999 and ties broken by smaller commitment. Each taken seat collects, from every untaken
	 * seat with a different value, the smaller of the two amounts divided by the tie count, plus
	 * that share of the remaining base. With two seats tied and a base of 3000, the first gets
	 * 1500 and the next, now alone at that value, gets the other 1500.
	 */
	public final double[] distributePot(int playerCap, double rake, double out[], int order[], int limits[],
			boolean used[]) {
		for (int i = 0; i < order.length; i++) {
			used[i] = false;
			out[i] = chips[i];
			if (HoldemEquity.isBitSet(this.folded, i)) {
				order[i] = 999999;
			} else
				order[i] = limits[i];
		}
		double d = 0;
		d = baseChips[0];
		for (int index = findMinIndex(order, used); index != -1; index = findMinIndex(order, used)) {
			int minValue = findMinValue(order, used);
			int sameValueCount = countAtValue(order, used, minValue);

			used[index] = true;

			double collected = 0;
			for (int i = 0; i < order.length; i++) {
				if (used[i] || order[i] == minValue)
					continue;
				double shared = Math.min(out[index], out[i]) / sameValueCount;
				out[i] -= shared;
				collected += shared;
			}
			collected += d / sameValueCount;
			d -= d / sameValueCount;
			out[index] += collected;
		}

		// remove rake
		for (int i = 0; i < out.length; ++i) {
			if (chips[i] > playerCap) {
				out[i] -= chips[i] - playerCap;
				out[i] -= out[i] * rake;
				out[i] -= playerCap;
			} else {
				out[i] -= out[i] * rake;
				out[i] -= chips[i];
			}
		}
		return out;
	}

	/**
	 * Same split as distributePot with folded seats at 9999, but it returns final stacks instead
	 * of net results.
	 */
	final double[] distributeShares(double out[], int order[], int limits[], boolean used[]) {
		for (int i = 0; i < order.length; i++) {
			used[i] = false;
			out[i] = chips[i];
			if (HoldemEquity.isBitSet(folded, i)) {
				order[i] = 9999;
			} else
				order[i] = limits[i];
		}
		double d = 0;
		d = baseChips[0];
		for (int index = findMinIndex(order, used); index != -1; index = findMinIndex(order, used)) {
			int minValue = findMinValue(order, used);
			int sameValueCount = countAtValue(order, used, minValue);
			used[index] = true;

			double collected = 0;
			for (int i = 0; i < order.length; i++) {
				if (used[i] || order[i] == minValue)
					continue;
				double shared = Math.min(out[index], out[i]) / sameValueCount;
				out[i] -= shared;
				collected += shared;
			}
			collected += d / sameValueCount;
			d -= d / sameValueCount;
			out[index] += collected;
		}

		// add back each player's uncommitted chips
		for (int i = 0; i < out.length; ++i) {
			out[i] += this.limits[i] - chips[i];
		}
		return out;
	}

	/**
	 * Scales value by frac and caps it.
	 */
	public final double cappedValue(double frac, double value, double cap) {
		if (parent.phase == 0 && isOneLeft() && !HoldemEquity.isBitSet(4, 0))
			return 0;
		value *= frac;
		if (value > cap) {
			value = cap;
		}

		return value;
	}

	/**
	 * Very small frac returns 0 before any division. When frac*value exceeds cap, it returns
	 * cap/frac so that multiplying by frac gives exactly cap.
	 */
	public static double cappedShare(double frac, double value, double cap) {
		if (frac < 0.00000001) {
			return 0;
		}
		double out = frac * value;
		if (out > cap)
			return cap / frac;
		return value;

	}

	/**
	 * Returns -1 once every seat is used, which ends the split loops.
	 */
	private int findMinIndex(int array[], boolean used[]) {
		int index = -1;
		for (int i = 0; i < array.length; ++i) {
			if (used[i])
				continue;
			if (index == -1)
				index = i;
			else if (array[i] < array[index])
				index = i;
			else if (array[i] == array[index] && chips[i] < chips[index])
				index = i;

		}
		return index;
	}

	private static int findMinValue(int array[], boolean used[]) {
		// The start value lies above both folded markers (999999 and 9999), so folded seats still
		// get found.
		int min = 9999990;
		for (int i = 0; i < array.length; ++i) {
			if (used[i])
				continue;
			if (array[i] < min)
				min = array[i];
		}
		return min;
	}

	private static int countAtValue(int array[], boolean used[], int value) {
		int count = 0;
		for (int j = 0; j < array.length; ++j) {
			if (used[j])
				continue;
			if (array[j] == value)
				count++;
		}
		return count;
	}

	/**
	 * Folds match only folds. Other actions match when they leave the acting seat with the same
	 * commitment, for example two raise sizes both clamped to the same limit.
	 */
	public final boolean sameState(int firstAction, int secondAction) {
		if (firstAction == 0 || secondAction == 0) {
			if (firstAction == secondAction)
				return true;
			return false;
		}

		if (firstAction == secondAction)
			return true;
		GameState s1 = new GameState(this, firstAction);
		GameState s2 = new GameState(this, secondAction);
		if (s1.chips[turn] == s2.chips[turn])
			return true;

		return false;
	}

	@Override
	public final boolean equals(Object o) {

		return sameHistory((GameState) o);

	}

	/**
	 * Walks both parent chains in step, comparing action and hashKey at each level. When either
	 * chain runs out, they match only if the last parents are the same, which includes both being
	 * null.
	 */
	public final boolean sameHistory(GameState s1) {

		GameState s2 = this;
		while (true) {
			if (s2 == s1)
				return true;
			if (s1 == null || s2.lastAction != s1.lastAction)
				return false;
			if (s2.hashKey != s1.hashKey)
				return false;
			if (s2.parent != null && s1.parent != null) {
				s2 = s2.parent;
				s1 = s1.parent;
			} else
				break;

		}
		if (s2.parent == s1.parent)
			return true;
		return false;
	}

	@Override
	public final int hashCode() {
		return (int) (hashKey ^ (hashKey >>> 32));
	}

	/**
	 * Pushes actions from this node up to the root, root excluded, so the earliest action ends on
	 * top.
	 */
	public final void pushHistory(Stack stack) {
		GameState state = this;
		while (state.parent != null) {
			stack.push(state.lastAction);
			state = state.parent;
		}
	}

	/**
	 * Uses the topmost node: after phase 0 the bet is 2000. Preflop it is the second-smallest
	 * nonzero commitment: blinds {1000,2000} give 2000, and a single nonzero entry gives that
	 * entry.
	 */
	public final int minimumBet() {
		GameState state = this;
		while (true) {
			if (state.parent != null)
				state = state.parent;
			else
				break;
		}
		if (state.phase > 0)
			return 2000;
		int min = Integer.MAX_VALUE;
		int secondMin = Integer.MAX_VALUE;
		for (int i : state.chips) {
			if (i == 0)
				continue;
			if (i < min) {
				secondMin = min;
				min = i;
			} else if (i < secondMin) {
				secondMin = i;
			}
		}
		if (secondMin == Integer.MAX_VALUE)
			secondMin = min;
		return secondMin;
	}

}
