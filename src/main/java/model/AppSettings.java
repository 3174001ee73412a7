/*
 * Holds the user's settings, read once from SharedPreferences. `LinphoneActivity.onCreate` stores
 * them in the static `instance`, which the static getters read.
 */
package model;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {

	public static AppSettings instance;

	public boolean myContactsOnly;
	private final String domain;
	private final String username;
	private final boolean chatEnabled;
	private final List<NumberEntry> smsNumbers = new ArrayList<>();

	/** Reads the user's settings: "sms_numbers" holds the SMS numbers, comma-separated. */
	public AppSettings(SharedPreferences prefs) {
		domain = prefs.getString("domain", "");
		username = prefs.getString("username", "");
		chatEnabled = prefs.getBoolean("chat_enabled", false);
		myContactsOnly = prefs.getBoolean("my_contacts_only", false);
		// For example, "5550001111, ,5550002222" gives two entries, and the default "" gives an
		// empty list, because blank pieces are skipped after trimming.
		for (String number : prefs.getString("sms_numbers", "").split(",")) {
			if (!number.trim().isEmpty()) {
				smsNumbers.add(new NumberEntry(number.trim()));
			}
		}
	}

	/**
	 * `instance` must be set before any static getter is called, otherwise these throw
	 * `NullPointerException`.
	 */
	public static String getDomain() {
		return instance.domain;
	}

	public static String getUsername() {
		return instance.username;
	}

	public static boolean isChatEnabled() {
		return instance.chatEnabled;
	}

	public List<NumberEntry> getSmsNumbers() {
		return smsNumbers;
	}
}
