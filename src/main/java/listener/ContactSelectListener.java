/*
 * Callback that receives the contact a user tapped in a contact list.
 */
package listener;

import model.Contact;

public interface ContactSelectListener {

	void onContactSelected(Contact contact);
}
