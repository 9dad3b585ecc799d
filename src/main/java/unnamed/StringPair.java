/*
 * Mutable holder for two strings. The no-argument constructor leaves both empty, and the other
 * constructor stores its arguments as given.
 */
package unnamed;

public final class StringPair {
	private String first = "";

	private String second = "";

	public StringPair() {
	}

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public String getFirst() {
		return this.first;
	}

	public void setFirst(String value) {
		this.first = value;
	}

	public String getSecond() {
		return this.second;
	}

	public void setSecond(String value) {
		this.second = value;
	}
}
