/*
 * A contact: an id, a display name, up to three phone numbers, a photo URL and a chat flag. It is
 * `Serializable` so it can be written to the contact store and put in a Bundle under "contact".
 */
package model;

import java.io.Serializable;

public class Contact implements Serializable {

	private final String id;
	private final String displayName;
	/**
	 * Empty strings rather than null mark a missing value; the adapter and the contact details
	 * dialog compare with "".
	 */
	private String workNumber = "", cellNumber = "", homeNumber = "", photoUrl = "";
	private boolean chatAvailable;

	public Contact(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getWorkNumber() {
		return workNumber;
	}

	public void setWorkNumber(String workNumber) {
		this.workNumber = workNumber;
	}

	public String getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}

	public String getHomeNumber() {
		return homeNumber;
	}

	public void setHomeNumber(String homeNumber) {
		this.homeNumber = homeNumber;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public boolean isChatAvailable() {
		return chatAvailable;
	}

	public void setChatAvailable(boolean chatAvailable) {
		this.chatAvailable = chatAvailable;
	}

	/** The first letters of the first and last words of the name, upper-cased: "Ann Lee" gives "AL". */
	public String getInitials() {
		// Trimming and splitting on runs of whitespace means " ann  mary lee " gives "AL", a
		// single word "Ann" gives "A", and an empty or blank name gives "" because the split
		// returns one empty word.
		String[] words = displayName == null ? new String[0] : displayName.trim().split("\\s+");
		String initials = "";
		if (words.length > 0 && !words[0].isEmpty()) {
			initials += words[0].charAt(0);
			if (words.length > 1) {
				initials += words[words.length - 1].charAt(0);
			}
		}
		return initials.toUpperCase();
	}
}
