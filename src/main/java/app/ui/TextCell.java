package app.ui;

/**
 * A cell of the next-card table. It shows its text and sorts by the number the text starts with,
 * or by the text when either has none.
 */
final class TextCell implements Comparable<TextCell> {
	private final String text;

	TextCell(final String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}

	@Override
	public final int compareTo(final TextCell other) {
		final double a = leadingNumber(text);
		final double b = leadingNumber(other.text);
		if (Double.isNaN(a) || Double.isNaN(b)) {
			return String.valueOf(text).compareTo(String.valueOf(other.text));
		}
		return Double.compare(a, b);
	}

	private static double leadingNumber(final String s) {
		if (s == null) {
			return Double.NaN;
		}
		int end = 0;
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.' || end == 0 && s.charAt(end) == '-')) {
			end++;
		}
		try {
			return Double.parseDouble(s.substring(0, end));
		}
		catch (final NumberFormatException e) {
			return Double.NaN;
		}
	}
}
