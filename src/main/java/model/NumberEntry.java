/*
 * Wraps one SMS number from the settings.
 */
package model;

public class NumberEntry {

	private final String number;

	public NumberEntry(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
