package app.ui;

/**
 * File names of the equity and variance tables that {@link HoldemEquity}
 * builds, one table per street, in the program's folder or in one folder per
 * kind.
 */
final class TableNames {
	static String varianceDir(char[] chars) {
		return "variance";
	}

	static String varianceRiver(char[] chars) {
		return "varianceriver";
	}

	static String varianceTurn(char[] chars) {
		return "varianceturn";
	}

	static String varianceFlop(char[] chars) {
		return "varianceflop";
	}

	static String variancePreFlop(char[] chars) {
		return "variancepreflop";
	}

	static String equityDir(char[] chars) {
		return "equity";
	}

	static String equityRiver(char[] chars) {
		return "equityriver";
	}

	static String equityTurn(char[] chars) {
		return "equityturn";
	}

	static String equityFlop(char[] chars) {
		return "equityflop";
	}

	static String equityPreFlop(char[] chars) {
		return "equitypreflop";
	}
}
