/*
 * A contact with a SIP flag and a presence status. It also owns the app's contact store.
 * `readStore` returns the whole stored list, and `syncContact` reads that list, replaces or
 * appends one contact and writes the whole list back. Both methods are static synchronized on the
 * class, so a read never runs while an update is writing. `ContactSyncManager.refresh` fills the
 * two static lists.
 */
package model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class PresenceContact extends Contact {

	public static ArrayList<PresenceContact> sipContactList = new ArrayList<>();
	public static ArrayList<PresenceContact> phoneContactList = new ArrayList<>();

	/** The app's contact store: one file in its private storage, holding the serialized contact list. */
	private static final String STORE_FILE = "contacts.ser";

	private final boolean sipContact;
	// 0 online, 1 offline, 2 busy
	private int presenceStatus = 1;

	public PresenceContact(String id, String displayName, boolean sipContact) {
		super(id, displayName);
		this.sipContact = sipContact;
	}

	public boolean isSipContact() {
		return sipContact;
	}

	public int getPresenceStatus() {
		return presenceStatus;
	}

	public void setPresenceStatus(int presenceStatus) {
		this.presenceStatus = presenceStatus;
	}

	/**
	 * "update" writes the contact into the store, in place of the stored contact with the same id,
	 * or after the others when there is none. Other actions change nothing.
	 */
	public static synchronized void syncContact(Context context, String action, PresenceContact contact, String extra) {
		if (!"update".equals(action)) {
			return;
		}
		// The stored list is read fresh on every call, so the update works on the latest file
		// contents. Calling `readStore` here reuses the class lock this method already holds.
		ArrayList<PresenceContact> contacts = readStore(context);
		int i = 0;
		// Linear search by id. With stored ids [1, 2], a contact with id 2 replaces the entry at
		// index 1, while id 3 ends the loop at size 2 and is appended.
		while (i < contacts.size() && !contacts.get(i).getId().equals(contact.getId())) {
			i++;
		}
		if (i < contacts.size()) {
			contacts.set(i, contact);
		} else {
			contacts.add(contact);
		}
		// `FileOutputStream` truncates the file, so the whole list is rewritten. A write error
		// surfaces as `IllegalStateException`.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), STORE_FILE)))) {
			out.writeObject(contacts);
		} catch (IOException e) {
			throw new IllegalStateException("contact store not written", e);
		}
	}

	/**
	 * The cast is unchecked; the file is expected to hold only what `syncContact` wrote.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized ArrayList<PresenceContact> readStore(Context context) {
		File file = new File(context.getFilesDir(), STORE_FILE);
		// A missing file means no contacts yet; each call returns a new list.
		if (!file.exists()) {
			return new ArrayList<>();
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (ArrayList<PresenceContact>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("contact store not read", e);
		}
	}
}
