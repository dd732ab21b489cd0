/*
 * Runs sampled traversals over a game tree that NativeStore holds in preorder, as a worker thread
 * driven by runLoop. enter walks from root node 1 for one player and computes each node's move
 * probabilities from its selected row. At that player's nodes it adds each move's value minus the
 * node's value into rows shared through SolverEngine, locking each row while writing. search walks
 * again and adds that player's reach-weighted strategy into SolverEngine.nodeValues. Probabilities
 * are cached per node until tick advances generation, and tick also flushes per-player totals;
 * subclasses supply only leafValue.
 */
package app.ui;

import app.io.DoubleArrayPool;
import java.util.Arrays;
import java.util.SplittableRandom;

abstract class TreeSearch {
	/**
	 * Node being visited; since the tree is in preorder, cursor++ steps to a child's first node
	 * and getThirdSlot gives the last node of a subtree.
	 */
	private int cursor = 0;
	protected double[] weights;

	/**
	 * Player, as getFirstSlot(node) / 4, whose nodes get their rows updated during the current
	 * enter pass.
	 */
	private int depth;
	/**
	 * Row chosen by selectSlot for each getFirstSlot key; simulate and expand read it back.
	 */
	private int[] slots;
	private final ValueSource[] nodes;
	private final double[][] values;
	private final double[][] priors = new double[NativeStore.getCapacity()][]; // Probability for choosing each move.
	private final double[][] cached = new double[NativeStore.getCapacity()][];
	/**
	 * Per-player totals from enter, added into SolverEngine.playerValues and cleared by tick.
	 */
	private final double[] accumulated;
	/**
	 * Bit masks over NativeStore counters, read by evaluate and subclasses and set in low/high
	 * pairs.
	 */
	int maskLow;
	int maskHigh;
	private int maskLowAlt;
	private int maskHighAlt;
	/**
	 * Volatile so that stop, pause and resume, called from another thread, and runLoop see each
	 * other's writes.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean stopped = false;
	private volatile boolean pauseRequested = false;
	private volatile boolean paused = false;
	/**
	 * Generation in which each node's priors entry was last filled; a mismatch forces a recompute.
	 */
	private final int[] stamps = new int[NativeStore.getCapacity()];
	private int generation = 0;

	public final boolean isPauseRequested() {
		return pauseRequested;
	}

	public TreeSearch(final SplittableRandom rng) {
		// A null rng is replaced by a stream split from sharedRandom, so workers do not share one
		// generator.
		this.rng = rng == null ? sharedRandom.split() : rng;
		// getFirstSlot(node) / 4 is compared with the depth, so each rootNode.playerCount entry has four
		// slots. For example, count 3 gives 12.
		slots = new int[SolverEngine.rootNode.playerCount<<2];
		// values and nodes are indexed by the same getFirstSlot keys as slots.
		values = new double[SolverEngine.rootNode.playerCount<<2][];
		nodes = new ValueSource[values.length];
		accumulated = new double[SolverEngine.rootNode.playerCount];
		for (int i = 1; i < priors.length; i++) { // Allocate arrays only for nodes - "numbers of children" - of correct size.
			if (NativeStore.getFirstSlot(i) >= 0) {
				priors[i] = new double[SolverEngine.childCounts[i]];
			}
		}
		// Must follow the priors loop, because allocateNode takes each node's child count from
		// priors.
		initBuffers();
	}

	/**
	 * Any exception ends the loop. The worker is removed from Coordinator on both paths.
	 */
	public final void runLoop() {
		try {
			while (true) {
				if (stopRequested) {
					break;
				}
				// Reports paused, then sleeps in 50 ms steps until resume clears the request or stop is asked.
				if (pauseRequested) {
					paused = true;
					while (pauseRequested && !stopRequested) {
						Thread.sleep(50L);
					}
					continue;
				}
				SolverEngine.runSimulation(this);
			}

			// stop spins until this is set.
			stopped = true;
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		Coordinator.removeWorker(this);
	}

	public final boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Blocks the caller until runLoop leaves its loop, then clears the request.
	 */
	public final void stop() {
		stopRequested = true;
		while (!stopped) {
			Thread.yield();
		}
		stopRequested = false;
	}

	/**
	 * Blocks until the worker reaches its pause check, which comes only between runSimulation
	 * calls, so a simulation in progress finishes first.
	 */
	public final void pause() {
		pauseRequested = true;
		while (!paused) {
			Thread.yield();
		}
	}

	/**
	 * Clearing paused here lets a later pause wait for the worker to report again.
	 */
	public final void resume() {
		pauseRequested = false;
		paused = false;
	}

	/**
	 * Regret-matching probabilities for node cursor: negative row entries count as zero and the
	 * rest are scaled to sum 1. Example: row 3, -1, 1 gives 0.75, 0, 0.25; if no entry is
	 * positive, each of n moves gets 1/n. The result is written into priors[cursor] and reused
	 * until generation changes.
	 */
	private final double[] computeProbabilities() {
		final double[] probs = priors[cursor];
		if (stamps[cursor] != generation) {
			stamps[cursor] = generation;
			if (values[NativeStore.getFirstSlot(cursor)] == null) {
				NativeStore.getFirstSlot(cursor);
			}
			final double[] row = values[NativeStore.getFirstSlot(cursor)];
			// The node's moves occupy entries base to base + n - 1 of the selected row.
			final int base = NativeStore.getSecondSlot(cursor);
			double sum = 0.0D;
			final int n = probs.length;
			for (int i = 0; i < n; i++) {
				double value = row[base + i];
				if (value < 0.0D) {
					value = 0.0D;
				}
				sum += value;
				probs[i] = value;
			}
			if (sum > 0.0D) {
				final double invSum = 1.0D / sum;
				for (int i = 0; i < n; i++) {
					probs[i] *= invSum;
				}
			}
			else {
				final double uniform = 1.0D / n;
				for (int i = 0; i < n; i++) {
					probs[i] = uniform;
				}
			}
		}
		return probs;
	}

	/**
	 * Splits the leaf's first value among counter bits picked by the primary and secondary masks
	 * and adds its second value; the branches choose the share.
	 */
	protected final double evaluate(final int idx) {
		final int counter = NativeStore.getCounter(idx);
		int divisor;
		// With a maskHigh bit, the second value stands alone unless there are maskLowAlt bits and
		// no maskHighAlt bit; then first is divided by twice their count.
		if ((counter & maskHigh) > 0) {
			if ((counter & maskHighAlt) > 0) {
				return NativeStore.getSecondValue(idx);
			}
			if ((counter & maskLowAlt) == 0) {
				return NativeStore.getSecondValue(idx);
			}
			divisor = Integer.bitCount(counter & maskLowAlt) << 1;
			return NativeStore.getFirstValue(idx) / divisor + NativeStore.getSecondValue(idx);
		}
		// maskHighAlt alone halves the maskLow share: 3 maskLow bits give first / 6 + second.
		if ((counter & maskHighAlt) > 0) {
			divisor = 2 * Integer.bitCount(counter & maskLow);
			return NativeStore.getFirstValue(idx) / divisor + NativeStore.getSecondValue(idx);
		}
		// Only primary bits: 3 maskLow bits give first / 3 + second.
		if ((counter & maskLowAlt) == 0) {
			divisor = Integer.bitCount(counter & maskLow);
			return NativeStore.getFirstValue(idx) / divisor + NativeStore.getSecondValue(idx);
		}
		// Both low masks: half shares from each, so 2 maskLow and 1 maskLowAlt bits give first / 4
		// + first / 2 + second.
		divisor = 2 * Integer.bitCount(counter & maskLow);
		final int altDivisor = Integer.bitCount(counter & maskLowAlt) << 1;
		return NativeStore.getFirstValue(idx) / divisor + NativeStore.getFirstValue(idx) / altDivisor + NativeStore.getSecondValue(idx);
	}

	/**
	 * Unscaled value of the leaf at store index idx; rollouts multiply it by their scale.
	 */
	protected abstract double leafValue(int idx);

	private static final SplittableRandom sharedRandom = new SplittableRandom();

	/**
	 * Every returned worker is built with a null rng and so draws from a split of sharedRandom.
	 * Outside exact mode leaves come from a weight table; otherwise game type 2 uses evaluate and
	 * the rest the primary-mask formula.
	 */
	public static final TreeSearch create(final SplittableRandom rng) {
		if (!SolverEngine.exactMode) {
			return new TableTreeSearch(null);
		}
		return StrategyPanel.gameType == 2 ? new FormulaTreeSearch(null) : new DirectTreeSearch(null);
	}

	/**
	 * One pass per player over the tree from root node 1, so each player's nodes in turn get their
	 * cached buffers.
	 */
	private final void initBuffers() {
		final DoubleArrayPool pool = new DoubleArrayPool();

		for (int i = 0; i < values.length / 4; i++) {
			allocateNode(pool, 1, i);
		}
	}

	/**
	 * At a node owned by the given player it borrows a buffer of child-count length, walks every
	 * child subtree, then releases it, so a buffer is held only while its subtree is walked and
	 * cached keeps the reference.
	 */
	private final void allocateNode(final DoubleArrayPool pool, final int node, final int stripe) {
		if (NativeStore.getFirstSlot(node) < 0) {
			return;
		}

		final int len = priors[node].length;
		final int block = NativeStore.getFirstSlot(node) / 4;
		if (block == stripe) {
			cached[node] = pool.borrow(len);
		}
		final double[] buf = cached[node];

		int c = node;
		for (int i = 0; i < len; i++) {
			allocateNode(pool, ++c, stripe);
			// Jumps to the last node of that child's subtree so the next ++c lands on the
			// following sibling.
			c = NativeStore.getThirdSlot(c);
		}

		if (block == stripe) {
			pool.release(buf);
		}
	}

	private final SplittableRandom rng;

	public final SplittableRandom getRandom() {
		return rng;
	}

	/**
	 * Points the row for key node at SolverEngine.nodeRegrets[node][slot]; later rollouts read and
	 * add into this shared array.
	 */
	public final void selectSlot(final int node, final int slot) {
		values[node] = SolverEngine.nodeRegrets[node][slot];
		slots[node] = slot;
	}

	/**
	 * Advances generation, which invalidates every cached priors entry. At each nonzero multiple
	 * of 8192, before incrementing, it adds this worker's totals to SolverEngine under a lock on
	 * playerValues, adds 8192 to each playerKeys entry and to startCounter, then clears the
	 * totals; the first flush comes at 8192, the next at 16384.
	 */
	public final void tick() {
		if (generation != 0 && Math.floorMod(generation, 8192) == 0) {
			synchronized (SolverEngine.playerValues) {
				for (int i = 0; i < accumulated.length; i++) {
					SolverEngine.playerValues[i] += accumulated[i];
					SolverEngine.playerKeys[i] += 8192L;
				}
				SolverEngine.startCounter += 8192L;
			}
			Arrays.fill(accumulated, 0.0D);
		}
		generation++;
	}

	/**
	 * Runs one traversal from root node 1 that updates player d's rows. scale grows with
	 * SolverEngine.startCounter and is 1.0 when it is 0. Row updates keep that weight, while
	 * dividing the result by scale again keeps accumulated per traversal.
	 */
	public final void enter(final int d) {
		cursor = 1;
		depth = d;
		final double scale = SolverEngine.startCounter / 20000000L + 1.0D;
		final double rollCost = rollout(scale) / scale;
		accumulated[d] += rollCost;
	}

	/**
	 * Variant for nodes carrying first or second value arrays; probabilities come from
	 * SolverEngine.fillNormalizedRow instead of computeProbabilities.
	 */
	private double simulate(final double scale) {
		final double[] probs = priors[cursor];
		if (stamps[cursor] != generation) {
			stamps[cursor] = generation;
			if (values[NativeStore.getFirstSlot(cursor)] == null) {
				NativeStore.getFirstSlot(cursor);
			}
			SolverEngine.fillNormalizedRow(cursor, slots[NativeStore.getFirstSlot(cursor)], probs);
		}
		// At player depth's own node every child gets the full scale so each move's value is
		// comparable; elsewhere children are weighted by probability.
		if (depth == NativeStore.getFirstSlot(cursor) / 4) {
			double base = 0.0D;
			double positive = 0.0D;
			int node = cursor;
			final double[] target = SolverEngine.nodeRegrets[NativeStore.getFirstSlot(node)][slots[NativeStore.getFirstSlot(node)]];
			final int offset = NativeStore.getSecondSlot(node);
			// zeroRow adds a per-move constant times scale to each child value; posRow, read at
			// the selected row, sorts moves into base (entry negative or absent) or positive.
			final double[] zeroRow = NativeStore.getSecondValues(node);
			final double[] posRow = NativeStore.getFirstValues(node);
			final int row = slots[NativeStore.getFirstSlot(node)] * probs.length;
			double[] buf = cached[cursor];
			for (int i = 0; i < probs.length; i++) {
				cursor++;
				// A non-positive fourth slot is a fixed payoff: that number times scale, with the
				// subtree skipped unvisited.
				if (NativeStore.getFourthSlot(cursor) <= 0) {
					buf[i] = NativeStore.getFourthSlot(cursor) * scale;
					skipSubtree();
				}
				else if (NativeStore.getFirstSlot(cursor) < 0) {
					buf[i] = scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					buf[i] = rollout(scale);
				}
				if (zeroRow != null) {
					buf[i] += scale * zeroRow[i];
				}
				if ((posRow == null) || (posRow[(row + i)] < 0.0D)) {
					base += buf[i] * probs[i];
				}
				else {
					positive += buf[i] * probs[i];
				}
			}
			// Rows with extra slots hold two more entries after the n moves, summing scale and the
			// baseline.
			if (SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(node)]) {
				final int n = buf.length;
				synchronized (target) 
				{
				    for (int i=0; i<n; i++) {
				    	target[offset+i] += buf[i]-base;
				    }
					target[offset+n+0] += scale;
					target[offset+n+1] += base;
				}
			}
			else {
				synchronized (target) {
					for (int i = 0; i < buf.length; i++) {
						target[offset + i] += buf[i] - base;
					}
				}
			}
			// The return includes the positive part, while the update above subtracts only base.
			return base + positive;
		}
		double sum = 0.0D;
		for (int i = 0; i < probs.length; i++) {
			cursor++;
			// Moves with probability at most 0.0000001 contribute nothing, but their subtree is
			// still skipped to keep cursor aligned.
			if (probs[i] > 0.0000001D) {
				if (NativeStore.getFirstSlot(cursor) < 0) {
					sum += probs[i] * scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					sum += rollout(scale * probs[i]);
				}
			}
			else {
				skipSubtree();
			}
		}
		return sum;
	}

	/**
	 * Picks one of four variants by Settings.enabled and the node flag. rolloutDense and
	 * rolloutFlat recurse through rollout and so re-dispatch at every node, while rolloutCached
	 * and rolloutPlain call themselves and keep one variant for the whole subtree.
	 */
	private final double rollout(final double scale) {
		if (Settings.enabled) {
			if (NativeStore.flags[cursor]) {
				return rolloutDense(scale);
			}
			return rolloutCached(scale);
		}
		if (NativeStore.flags[cursor]) {
			return rolloutFlat(scale);
		}
		return rolloutPlain(scale);
	}

	private final double rolloutCached(final double scale) {
		final double[] probs = computeProbabilities();
		if (depth == NativeStore.getFirstSlot(cursor) >> 2) {
			double sum = 0.0D;
			final int node = cursor;
			final double[] buf = cached[node];
			for (int i = 0; i < probs.length; i++) {
				cursor++;
				if (NativeStore.getFourthSlot(cursor) <= 0) {
					buf[i] = NativeStore.getFourthSlot(cursor) * scale;
					cursor = NativeStore.getThirdSlot(cursor);
				}
				else if (NativeStore.getFirstSlot(cursor) < 0) {
					buf[i] = scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					buf[i] = rolloutCached(scale);
				}
				// Example: child values 2 and 0 with probabilities 0.5 each give sum 1, and the
				// update below adds +1 and -1 to the two moves.
				sum += buf[i] * probs[i];
			}
			final double[] target = values[NativeStore.getFirstSlot(node)];
			final int offset = NativeStore.getSecondSlot(node);
			if (SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(node)]) {
				final int n = buf.length;
				// The row comes from SolverEngine.nodeRegrets and is shared by all workers, so the
				// lock keeps concurrent += updates from being lost.
				synchronized (target) 
				{
					for (int i = 0; i < n; i++) {
				    	target[offset + i] += buf[i] - sum;
				    }
					target[offset + n + 0] += scale;
					target[offset + n + 1] += sum;
				}
			}
			else {
				synchronized (target) {
					for (int i = 0; i < buf.length; i++) {
						target[offset + i] += buf[i] - sum;
					}
				}
			}
			return sum;
		}
		double sum = 0.0D;
		for (int i = 0; i < probs.length; i++) {
			cursor++;
			if (probs[i] > 0.0000001D) {
				if (NativeStore.getFirstSlot(cursor) < 0) {
					sum += scale * probs[i] * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					// Scale shrinks by the move's probability, so deeper values come back already
					// weighted by reach.
					sum += rolloutCached(scale * probs[i]);
				}
			}
			else {
				cursor = NativeStore.getThirdSlot(cursor);
			}
		}
		return sum;
	}

	private final double rolloutDense(final double scale) {
		// Nodes with value arrays go through simulate instead.
		if ((NativeStore.getFirstValues(cursor) != null) || (NativeStore.getSecondValues(cursor) != null)) {
			return simulate(scale);
		}
		final double[] probs = computeProbabilities();
		if (depth == NativeStore.getFirstSlot(cursor) >> 2) {
			double sum = 0.0D;
			final int node = cursor;
			final double[] buf = cached[node];
			for (int i = 0; i < buf.length; i++) {
				cursor++;
				if (NativeStore.getFourthSlot(cursor) <= 0) {
					buf[i] = NativeStore.getFourthSlot(cursor) * scale;
					cursor = NativeStore.getThirdSlot(cursor);
				}
				else if (NativeStore.getFirstSlot(cursor) < 0) {
					buf[i] = scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					buf[i] = rollout(scale);
				}
				sum += buf[i] * probs[i];
			}
			final double[] target = values[NativeStore.getFirstSlot(node)];
			final int offset = NativeStore.getSecondSlot(node);
			if (SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(node)]) {
				final int n = buf.length;
				synchronized (target) 
				{
					for (int i=0; i<n; i++) {
				    	target[offset+i] += buf[i]-sum;
				    }
					target[offset+n+0] += scale;
					target[offset+n+1] += sum;
				}
			}
			else {
				synchronized (target) {
					for (int i = 0; i < buf.length; i++) {
						target[offset + i] += buf[i] - sum;
					}
				}
			}
			return sum;
		}
		double sum = 0.0D;
		for (int i = 0; i < probs.length; i++) {
			cursor++;
			if (probs[i] > 0.0000001D) {
				if (NativeStore.getFirstSlot(cursor) < 0) {
					sum += probs[i] * scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					sum += rollout(scale * probs[i]);
				}
			}
			else {
				cursor = NativeStore.getThirdSlot(cursor);
			}
		}
		return sum;
	}

	/**
	 * Reached when Settings.enabled is off and the node flag is set; like rolloutDense it hands
	 * nodes with value arrays to simulate and re-dispatches children through rollout.
	 */
	private final double rolloutFlat(final double scale) {
		if ((NativeStore.getFirstValues(cursor) != null) || (NativeStore.getSecondValues(cursor) != null)) {
			return simulate(scale);
		}
		final double[] probs = computeProbabilities();
		if (depth == NativeStore.getFirstSlot(cursor) >> 2) {
			double sum = 0.0D;
			final int node = cursor;
			final double[] buf = cached[node];
			for (int i = 0; i < probs.length; i++) {
				cursor++;
				if (NativeStore.getFourthSlot(cursor) <= 0) {
					buf[i] = NativeStore.getFourthSlot(cursor) * scale;
					cursor = NativeStore.getThirdSlot(cursor);
				}
				else if (NativeStore.getFirstSlot(cursor) < 0) {
					buf[i] = scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					buf[i] = rollout(scale);
				}
				sum += buf[i] * probs[i];
			}
			final double[] target = values[NativeStore.getFirstSlot(node)];
			final int offset = NativeStore.getSecondSlot(node);
			if (SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(node)]) {
				final int n = buf.length;
				synchronized (target) 
				{
				    for (int i=0; i<n; i++) {
				    	target[offset+i] += buf[i]-sum;
				    }
					target[offset+n+0] += scale;
					target[offset+n+1] += sum;
				}
			}
			else {
				synchronized (target) {
					for (int i = 0; i < probs.length; i++) {
						target[offset + i] += buf[i] - sum;
					}
				}
			}
			return sum;
		}
		double sum = 0.0D;
		for (int i = 0; i < probs.length; i++) {
			cursor++;
			if (probs[i] > 0.0000001D) {
				if (NativeStore.getFirstSlot(cursor) < 0) {
					sum += probs[i] * scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					sum += rollout(scale * probs[i]);
				}
			}
			else {
				cursor = NativeStore.getThirdSlot(cursor);
			}
		}
		return sum;
	}

	/**
	 * Reached when neither Settings.enabled nor the node flag holds; it never calls simulate and
	 * stays in this variant for the whole subtree.
	 */
	private final double rolloutPlain(final double scale) {
		final double[] probs = computeProbabilities();
		if (depth == NativeStore.getFirstSlot(cursor) >> 2) {
			double sum = 0.0D;
			final int node = cursor;
			final double[] buf = cached[node];
			for (int i = 0; i < probs.length; i++) {
				cursor++;
				if (NativeStore.getFourthSlot(cursor) <= 0) {
					buf[i] = NativeStore.getFourthSlot(cursor) * scale;
					cursor = NativeStore.getThirdSlot(cursor);
				}
				else if (NativeStore.getFirstSlot(cursor) < 0) {
					buf[i] = scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					buf[i] = rolloutPlain(scale);
				}
				sum += buf[i] * probs[i];
			}
			final double[] target = values[NativeStore.getFirstSlot(node)];
			final int offset = NativeStore.getSecondSlot(node);
			if (SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(node)]) {
				final int n = buf.length;
				synchronized (target) 
				{
					for (int i=0; i<n; i++) {
				    	target[offset+i] += buf[i]-sum;
				    }
					target[offset+n+0] += scale;
					target[offset+n+1] += sum;
				}
			}
			else {
				synchronized (target) {
					for (int i = 0; i < buf.length; i++) {
						target[offset + i] += buf[i] - sum;
					}
				}
			}
			return sum;
		}
		double sum = 0.0D;
		for (int i = 0; i < probs.length; i++) {
			cursor++;
			if (probs[i] > 0.0000001D) {
				if (NativeStore.getFirstSlot(cursor) < 0) {
					sum += probs[i] * scale * leafValue(NativeStore.getSecondSlot(cursor));
				}
				else {
					sum += rolloutPlain(scale * probs[i]);
				}
			}
			else {
				cursor = NativeStore.getThirdSlot(cursor);
			}
		}
		return sum;
	}

	/**
	 * Moves cursor to the last node of the current subtree so the caller's next ++ lands on the
	 * following sibling.
	 */
	private final void skipSubtree() {
		cursor = NativeStore.getThirdSlot(cursor);
	}

	/**
	 * Second walk that adds player maxDepth's reach-weighted strategy into
	 * SolverEngine.nodeValues. cursor starts at 0 because expand increments first. The starting
	 * weight is scale raised to sqrt(playerCount - 1): scale itself for 2 players, about
	 * scale^1.414 for 3.
	 */
	public final void search(final int maxDepth) {
		cursor = 0;
		final double scale = SolverEngine.startCounter / 2000000L + 1.0D;
		final double remaining = Math.pow(scale, Math.sqrt(values.length / 4 - 1));
		expand(maxDepth, remaining);
	}

	private final void expand(final int maxDepth, final double remaining) {
		cursor++;
		// Nodes without a nodeValues row, and branches whose weight is below 0.0000001, are
		// skipped whole.
		if ((SolverEngine.nodeValues[cursor] == null) || (remaining < 0.0000001D)) {
			skipSubtree();
			return;
		}
		// At maxDepth's nodes the selected row's strategy is added at the current weight, then
		// each child is visited with weight times its probability.
		if (maxDepth == NativeStore.getFirstSlot(cursor) / 4) {
			final double[] probs = priors[cursor];
			final int slot = NativeStore.getFirstSlot(cursor);
			if (values[slot] == null) {
				NativeStore.getFirstSlot(cursor);
			}
			final int sel = slots[slot];
			SolverEngine.fillNormalizedRow(cursor, sel, probs);
			final int offset = sel * probs.length;
			final double[] target = SolverEngine.nodeValues[cursor];
			for (int i = 0; i < probs.length; i++) {
				target[(offset + i)] += remaining * probs[i];
			}
			for (int i = 0; i < probs.length; i++) {
				expand(maxDepth, remaining * probs[i]);
			}
			return;
		}
		// At other nodes only the child count matters: each call advances cursor past one child
		// subtree, and the weight passes on unchanged.
		for (int i = priors[cursor].length - 1; i >= 0; i--) {
			expand(maxDepth, remaining);
		}
	}

	/**
	 * Leaf table read by TableTreeSearch.leafValue.
	 */
	public final void setWeights(final double[] weights) {
		this.weights = weights;
	}

	/**
	 * masks[0] is the low mask and masks[1] the high one, so at least two entries are needed.
	 */
	public final void setPrimaryMasks(final int[] masks) {
		maskLow = masks[0];
		maskHigh = masks[1];
	}

	public final void setSecondaryMasks(final int[] masks) {
		maskLowAlt = masks[0];
		maskHighAlt = masks[1];
	}
}
