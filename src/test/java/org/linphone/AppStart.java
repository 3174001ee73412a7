/*
 * Sets up app settings and, if asked, a stored contact, then launches LinphoneActivity through
 * Screens with a call log entry built from system properties and prints a fixed report read from
 * its views. The settings and the contact are written before the launch so that they are in place
 * when the activity is set up. Every value printed comes from a view looked up by id after setup,
 * so a missing view or a non-text view ends the run with an exception.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.uc.softphone.R;

import model.PresenceContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, not a test: shows the details of a call made from the
 * properties number, name, type (0 received, 1 outgoing, 2 missed, 3 missed outgoing), duration
 * (seconds), chat (chat enabled, default true) and contact (a contact's name: a contact with the
 * number is stored first, with presence 0 online, 1 offline or 2 busy), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		String number = System.getProperty("number", "5551234567");
		boolean chat = Boolean.parseBoolean(System.getProperty("chat", "true"));
		// commit() writes synchronously, so the values are saved before the activity is launched.
		Screens.settings().putBoolean("chat_enabled", chat).putString("domain", "example.com").putString("username", "me").commit();
		if (System.getProperty("contact") != null) {
			// The contact's work number is the same number the call entry uses, and its cell
			// number is empty.
			PresenceContact contact = Screens.contact("1", System.getProperty("contact"), true, number, "");
			// A presence value that is not an integer throws NumberFormatException and stops the
			// run.
			contact.setPresenceStatus(Integer.parseInt(System.getProperty("presence", "0")));
			contact.setChatAvailable(chat);
			Screens.store(contact);
		}
		// When no name property is given, the number itself is passed as the name.
		LinphoneActivity activity = Screens.launch(number, System.getProperty("name", number),
				Integer.parseInt(System.getProperty("type", "0")), Integer.parseInt(System.getProperty("duration", "0")));

		System.out.println("Name:    " + Screens.text(activity, R.id.call_history_details_name));
		System.out.println("Number:  " + Screens.text(activity, R.id.call_history_details_number));
		// The initials, presence ring and chat badge are read only while the avatar layout is
		// visible.
		if (activity.findViewById(R.id.call_history_details_circle_image_layout).getVisibility() == View.VISIBLE) {
			ImageView presence = activity.findViewById(R.id.border_circle);
			// The presence ring is reported by the resource entry name that the Robolectric shadow
			// records for its drawable, or as "none" when no drawable is set.
			System.out.println("Avatar:  " + Screens.text(activity, R.id.call_history_details_image_initials)
					+ ", presence " + (presence.getDrawable() == null ? "none" : activity.getResources()
					.getResourceEntryName(shadowOf(presence.getDrawable()).getCreatedFromResId()))
					+ ", chat badge " + (activity.findViewById(R.id.call_history_chat_availability).getVisibility() == View.VISIBLE
					? "shown" : "hidden"));
		} else {
			System.out.println("Avatar:  hidden");
		}
		System.out.println("Call:    " + Screens.text(activity, R.id.call_history_details_call_type_text) + ", "
				+ Screens.text(activity, R.id.call_history_details_call_date) + ", "
				+ Screens.text(activity, R.id.call_history_details_call_duration));
		// Only visible option rows are listed, in layout order.
		System.out.println("Options: " + String.join(" | ", Screens.options(activity)));
	}
}
