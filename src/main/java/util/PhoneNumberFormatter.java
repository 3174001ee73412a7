/*
 * Turns SIP addresses and US-style numbers into display text.
 */
package util;

public class PhoneNumberFormatter {

	/**
	 * Drops a "sip:" prefix and anything from "@", then writes 10 digits as "(555) 123-4567" and 11
	 * digits starting with 1 as "+1 (555) 123-4567". Anything else stays as it is; null gives "".
	 */
	public static String format(String number) {
		if (number == null) {
			return "";
		}
		if (number.startsWith("sip:")) {
			number = number.substring(4);
		}
		if (number.contains("@")) {
			number = number.substring(0, number.indexOf("@"));
		}
		if (number.matches("1\\d{10}")) {
			// "sip:15551234567@host" becomes "15551234567", then "+1 " plus format("5551234567"),
			// which is "+1 (555) 123-4567". The recursion goes only one level, because the
			// remaining ten digits cannot start an 11-digit match.
			return "+1 " + format(number.substring(1));
		}
		if (number.matches("\\d{10}")) {
			return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
		}
		return number;
	}
}
