/*
 * Reloads the contacts from the stored contact file and spreads them over the `PresenceContact`
 * static lists and the `ContactRepository` lists. `LinphoneActivity.onCreate` creates it, puts it
 * in `instance` and calls `refresh` once. The tests call `refresh` again to see what was saved.
 */
package contacts;

import android.content.Context;

import java.util.ArrayList;

import model.Contact;
import model.PresenceContact;

public class ContactSyncManager {

	public static ContactSyncManager instance;

	private final Context context;

	public ContactSyncManager(Context context) {
		// Keeping the application context instead of the one passed in means the static `instance`
		// never holds an activity alive.
		this.context = context.getApplicationContext();
	}

	/** Reads the contact store and refills the SIP and phone lists, and the repository's lists with them. */
	public void refresh() {
		ArrayList<PresenceContact> sipList = new ArrayList<>();
		ArrayList<PresenceContact> phoneList = new ArrayList<>();
		for (PresenceContact contact : PresenceContact.readStore(context)) {
			(contact.isSipContact() ? sipList : phoneList).add(contact);
		}
		PresenceContact.sipContactList = sipList;
		PresenceContact.phoneContactList = phoneList;

		ContactRepository repository = ContactRepository.getInstance();
		// The repository gets copies, so adding to one list never changes the other. `allContacts`
		// holds the SIP contacts first and then the phone ones, which is why `ContactLookup`
		// prefers a SIP match. A failing store read throws `IllegalStateException` from
		// `readStore`, before any list has been replaced.
		repository.sipContacts = new ArrayList<Contact>(sipList);
		repository.phoneContacts = new ArrayList<Contact>(phoneList);
		ArrayList<Contact> all = new ArrayList<Contact>(sipList);
		all.addAll(phoneList);
		repository.allContacts = all;
	}
}
