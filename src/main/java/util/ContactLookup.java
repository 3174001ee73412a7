/*
 * Finds a stored contact from a phone number by comparing digits only.
 */
package util;

import contacts.ContactRepository;
import model.Contact;

public class ContactLookup {

	/**
	 * The first SIP contact, then phone contact, with a work, cell or home number whose digits are
	 * the number's digits. Null when none has, or when the number has no digits.
	 */
	public static Contact findByNumber(String number) {
		// Only digits count, so "(555) 123-4567" matches a stored "5551234567", but "15551234567"
		// does not.
		String digits = digitsOf(number);
		if (digits.isEmpty()) {
			return null;
		}
		// The loop follows `allContacts` order, which `ContactSyncManager` fills with SIP contacts
		// first.
		for (Contact contact : ContactRepository.getInstance().allContacts) {
			if (digits.equals(digitsOf(contact.getWorkNumber())) || digits.equals(digitsOf(contact.getCellNumber()))
					|| digits.equals(digitsOf(contact.getHomeNumber()))) {
				return contact;
			}
		}
		return null;
	}

	private static String digitsOf(String number) {
		return number == null ? "" : number.replaceAll("\\D", "");
	}
}
