package app.ui;

/**
 * Sums, over the combos of one hand class, the reach per action and the EV per action, and turns
 * them into the frequency and EV of the class's Result in each action column.
 */
final class ComboAccumulator {
	Result[] results;
	private final double[] weights;
	private final double[] evs;
	private final double[] evWeights;

	ComboAccumulator(final int actions) {
		results = new Result[actions];
		weights = new double[actions];
		evs = new double[actions];
		evWeights = new double[actions];
	}

	final void addWeight(final int action, final double weight) {
		weights[action] += weight;
	}

	final void addEv(final int action, final double ev) {
		evs[action] += ev;
	}

	final void addEvWeight(final int action, final double weight) {
		evWeights[action] += weight;
	}

	/**
	 * Each Result gets the class's whole reach as weight, its action's share of it in 1/100 of a
	 * percent, and the EV averaged over the weights given with it.
	 */
	final void finish() {
		double total = 0;
		for (final double w : weights) {
			total += w;
		}
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null) {
				continue;
			}
			results[i].weight = total;
			results[i].percent = total > 0 ? (int) Math.round(10000 * weights[i] / total) : 0;
			if (evWeights[i] > 0) {
				results[i].equity = evs[i] / evWeights[i];
			}
		}
	}
}
