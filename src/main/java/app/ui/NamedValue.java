package app.ui;

/**
 * a name paired with a value; two instances are equal if their names are equal.
 * 
 */
final class NamedValue {
	
	String name;
	double value;
	
	public NamedValue(String name, double value) {
		this.name = name;
		this.value = value;
	}
	
	public final boolean equals(Object o) {
		if (((NamedValue)o).name.equals(this.name)) return true;
		return false;
	}
	
}
