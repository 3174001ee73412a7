/*
 * Holds static helpers that all use the Robolectric application context. settings, contact and
 * store prepare data before launch. launch builds the activity from an intent carrying a
 * CallLogEntry, and text and options read its views afterwards. tap, idle and waitFor advance the
 * paused main looper so that work posted by clicks or other threads has run before the caller
 * checks the screen.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc.softphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import model.CallLogEntry;
import model.PresenceContact;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test and start helper: starts LinphoneActivity as the app starts, and reads what its screen shows. */
public class Screens {

	public static SharedPreferences.Editor settings() {
		Context app = RuntimeEnvironment.getApplication();
		// The caller must commit or apply the returned editor for anything to be saved.
		return app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit();
	}

	public static PresenceContact contact(String id, String name, boolean sip, String workNumber, String cellNumber) {
		PresenceContact contact = new PresenceContact(id, name, sip);
		contact.setWorkNumber(workNumber);
		contact.setCellNumber(cellNumber);
		return contact;
	}

	/** Puts the contacts into the app's contact store, as the app saves them. */
	public static void store(PresenceContact... contacts) {
		for (PresenceContact contact : contacts) {
			// Each contact is synced separately with "update", in argument order.
			PresenceContact.syncContact(RuntimeEnvironment.getApplication(), "update", contact, "");
		}
	}

	public static LinphoneActivity launch(String number, String name, int type, int duration) {
		// The fixed timestamp makes the shown date the same on every run.
		CallLogEntry entry = new CallLogEntry(number, name, type, 1700000000000L, duration);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinphoneActivity.class).putExtra("call_history", entry);
		// setup() takes the activity through create, start and resume, so its views are laid out
		// when it returns.
		return Robolectric.buildActivity(LinphoneActivity.class, intent).setup().get();
	}

	public static String text(Activity activity, int id) {
		// Throws if the id is missing or the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The titles of the visible options, in order. */
	public static List<String> options(Activity activity) {
		List<String> titles = new ArrayList<>();
		ViewGroup layout = activity.findViewById(R.id.OptionsLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View item = layout.getChildAt(i);
			if (item.getVisibility() == View.VISIBLE) {
				titles.add(((TextView) item.findViewById(R.id.call_history_details_item_title)).getText().toString());
			}
		}
		return titles;
	}

	/** Taps the option whose title starts with the text, as a user's tap on its row. */
	public static void tap(Activity activity, String title) {
		ViewGroup layout = activity.findViewById(R.id.OptionsLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View item = layout.getChildAt(i);
			// Unlike options, hidden rows are also matched, and the first row whose title starts
			// with the text wins.
			if (((TextView) item.findViewById(R.id.call_history_details_item_title)).getText().toString().startsWith(title)) {
				item.performClick();
				// Runs the work the click posted, so its effects are visible once tap returns.
				idle();
				return;
			}
		}
		// Fails the calling test when no row matches.
		throw new AssertionError("no option " + title);
	}

	public static void idle() {
		// Runs all main-looper tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most about 5000 ms at 10 ms per pass, so roughly 500 checks before giving up.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			// Runs whatever other threads posted to the main looper before the condition is
			// checked again.
			idle();
		}
	}
}
