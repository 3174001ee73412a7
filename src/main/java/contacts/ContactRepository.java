/*
 * Holds the app's contact lists in one process-wide instance, together with the adapter shown on
 * each contacts tab. `ContactSyncManager.refresh` replaces the list fields with new list objects,
 * so code that kept an older list keeps seeing the old contents.
 */
package contacts;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.Contact;

public class ContactRepository {

	private static final ContactRepository instance = new ContactRepository();

	/**
	 * Public and reassigned whole: read the field again after a refresh instead of keeping the
	 * list.
	 */
	public ArrayList<Contact> allContacts = new ArrayList<>();
	public ArrayList<Contact> sipContacts = new ArrayList<>();
	public ArrayList<Contact> phoneContacts = new ArrayList<>();
	public ArrayList<Contact> groupContacts = new ArrayList<>();
	public ArrayList<Contact> personalContacts = new ArrayList<>();
	public ArrayList<Contact> searchResults = new ArrayList<>();

	/** One slot per contacts tab, for the adapter that a contacts screen shows on it. */
	public final RecyclerView.Adapter<?>[] tabAdapters = new RecyclerView.Adapter<?>[5];

	public static ContactRepository getInstance() {
		return instance;
	}

	/** Tells the adapter shown on the tab that its list changed. */
	public void refreshTab(int tab) {
		// `tab` must be 0 to 4, the size of `tabAdapters`; an empty slot does nothing.
		if (tabAdapters[tab] != null) {
			tabAdapters[tab].notifyDataSetChanged();
		}
	}
}
