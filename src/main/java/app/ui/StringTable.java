/*
 * Supplies fixed entry names, so the writer and reader of a saved solve agree. MainTabs also uses
 * the cards, start-counter, operation-count and game-type names to preview a file in the open
 * dialog. Renaming an entry would stop solves saved under the old name from opening. The prefix
 * methods give only the stem; callers append the index.
 */
package app.ui;

/**
 * Entry names of a saved solve (a zip written by {@link SaveTask} and read by
 * {@link ArchiveLoader}), and the texts shown while saving.  Numbered entries
 * add the street, matrix or player index to their prefix.
 */
final class StringTable {
	static String treeEntryName(char[] chars) {
		return "tree";
	}

	static String cardsEntryName(char[] chars) {
		return "cards";
	}

	static String tableEntryPrefix(char[] chars) {
		return "table";
	}

	static String strategyEntryName(char[] chars) {
		return "strategy";
	}

	static String regretsEntryPrefix(char[] chars) {
		return "regrets";
	}

	static String nodeValuesEntryName(char[] chars) {
		return "nodevalues";
	}

	static String extraSlotsEntryName(char[] chars) {
		return "extraslots";
	}

	static String playerValuesEntryName(char[] chars) {
		return "playervalues";
	}

	static String playerKeysEntryName(char[] chars) {
		return "playerkeys";
	}

	static String minStreetEntryName(char[] chars) {
		return "minstreet";
	}

	static String precomputeDepthEntryName(char[] chars) {
		return "precomputedepth";
	}

	static String solverModeEntryName(char[] chars) {
		return "solvermode";
	}

	static String treeSourceEntryName(char[] chars) {
		return "treesource";
	}

	static String startCounterEntryName(char[] chars) {
		return "startcounter";
	}

	static String operationCountEntryName(char[] chars) {
		return "operationcount";
	}

	static String gameTypeEntryName(char[] chars) {
		return "gametype";
	}

	static String iterationSeedEntryName(char[] chars) {
		return "iterationseed";
	}

	static String bestValueEntryName(char[] chars) {
		return "bestvalue";
	}

	static String maxIterationsEntryName(char[] chars) {
		return "maxiterations";
	}

	static String bestValueFormatEntryName(char[] chars) {
		return "bestvalueformat";
	}

	static String opponentFrequenciesEntryName(char[] chars) {
		return "opponentfrequencies";
	}

	static String firstMapEntryName(char[] chars) {
		return "firstmap";
	}

	static String secondMapEntryName(char[] chars) {
		return "secondmap";
	}

	static String statsEntryPrefix(char[] chars) {
		return "stats";
	}

	/**
	 * The three message texts go through FrequencyCounter.unshift1 with the caller's chars, unlike
	 * the entry names, which are fixed strings.
	 */
	static String strategyProgressLabel(char[] chars) {
		return FrequencyCounter.unshift1(chars);
	}

	static String saveFailedMessage(char[] chars) {
		return FrequencyCounter.unshift1(chars);
	}

	static String saveFinishedStatus(char[] chars) {
		return FrequencyCounter.unshift1(chars);
	}
}
