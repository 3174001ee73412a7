/*
 * A `Contact` subtype that adds nothing to it.
 */
package model;

public class PhoneContact extends Contact {

	public PhoneContact(String id, String displayName) {
		super(id, displayName);
	}
}
