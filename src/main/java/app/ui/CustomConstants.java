package app.ui;

/**
 * Switches of the tree rules.  With {@code traps} at 0, an all-in is offered
 * only while it is more than the largest bet, and contract bets are not
 * checked again.
 */
final class CustomConstants {
	static int traps;
}
