/*
 * Checks format on null, a SIP address, 10 digits, 11 digits starting with 1, 11 digits starting
 * otherwise, and a short number.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberFormatterTest {

	@Test
	public void formatsTenAndElevenDigitsAndStripsSipParts() {
		assertEquals("", PhoneNumberFormatter.format(null));
		assertEquals("(555) 123-4567", PhoneNumberFormatter.format("sip:5551234567@example.com"));
		assertEquals("+1 (555) 123-4567", PhoneNumberFormatter.format("15551234567"));
		// Eleven digits not starting with 1 come back unchanged.
		assertEquals("25551234567", PhoneNumberFormatter.format("25551234567"));
		assertEquals("101", PhoneNumberFormatter.format("101"));
	}
}
