/*
 * Robolectric tests for the call history details screen. Each test stores contacts and settings,
 * then launches the activity with a call given as number, display name, call type and duration in
 * seconds. The tests check the shown name, number, avatar, presence border, call type icon and
 * texts, and the option list. They also check the intents and dialog that the options produce,
 * including the Base64 chat address.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.linphone.Screens.contact;
import static org.linphone.Screens.launch;
import static org.linphone.Screens.options;
import static org.linphone.Screens.settings;
import static org.linphone.Screens.store;
import static org.linphone.Screens.tap;
import static org.linphone.Screens.text;
import static org.linphone.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.uc.softphone.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import model.PresenceContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryDetailsTest {

	private static int imageOf(Activity activity, int id) {
		// Robolectric records the resource id each drawable was created from, which is compared
		// with the expected drawable.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent tapAndGetIntent(Activity activity, String option) {
		tap(activity, option);
		// Robolectric records started activities instead of launching them, so the intent can be
		// inspected.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsKnownContactsCall() {
		// Presence 0 is online, which the online border drawable should show, and chat needs the
		// contact's flag together with the "chat_enabled" setting.
		PresenceContact ann = contact("1", "Ann Lee", true, "5551234567", "");
		ann.setPresenceStatus(0);
		ann.setChatAvailable(true);
		store(ann);
		settings().putBoolean("chat_enabled", true).commit();

		// 125 seconds gives "2:05", and type 0 gives "Incoming call".
		LinphoneActivity activity = launch("5551234567", "5551234567", 0, 125);

		assertEquals("Ann Lee", text(activity, R.id.call_history_details_name));
		assertEquals("(555) 123-4567", text(activity, R.id.call_history_details_number));
		assertEquals("AL", text(activity, R.id.call_history_details_image_initials));
		assertEquals(R.drawable.online, imageOf(activity, R.id.border_circle));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_chat_availability).getVisibility());
		// The details screen hides the bottom navigation and clears the toolbar title.
		assertEquals("2:05", text(activity, R.id.call_history_details_call_duration));
		assertEquals("Incoming call", text(activity, R.id.call_history_details_call_type_text));
		assertFalse(text(activity, R.id.call_history_details_call_date).isEmpty());
		assertEquals(Arrays.asList("Call (555) 123-4567", "Chat with Ann Lee", "View contact information"), options(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
		assertEquals("", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void unknownCallerGetsNumberAsNameAndAddOptions() {
		settings().putBoolean("chat_enabled", true).commit();

		// No stored contact has this number, so the formatted number stands in for the name and
		// the number line reads "unknown".
		LinphoneActivity activity = launch("5559876543", "5559876543", 2, 0);

		assertEquals("(555) 987-6543", text(activity, R.id.call_history_details_name));
		assertEquals("unknown", text(activity, R.id.call_history_details_number));
		assertEquals(View.GONE, activity.findViewById(R.id.call_history_details_circle_image_layout).getVisibility());
		assertEquals(Arrays.asList("Call (555) 987-6543", "Add as new contact", "Add to existing contact"), options(activity));
	}

	@Test
	public void unknownPresenceHidesAvatarAndDisabledChatHidesChatOption() {
		PresenceContact ann = contact("1", "Ann Lee", true, "5551234567", "");
		// 7 is outside 0 to 2, so the avatar layout is hidden. "chat_enabled" keeps its default of
		// false, so the chat option is not offered.
		ann.setPresenceStatus(7);
		store(ann);

		// The contact is found by number, so the call option shows the formatted number rather
		// than the passed name.
		LinphoneActivity activity = launch("5551234567", "Ann Lee", 1, 10);

		assertEquals(View.GONE, activity.findViewById(R.id.call_history_details_circle_image_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.call_history_chat_availability).getVisibility());
		assertEquals(Arrays.asList("Call (555) 123-4567", "View contact information"), options(activity));
	}

	@Test
	public void photoHidesInitialsUnlessItFailsToLoad() throws InterruptedException {
		// The first photo exists in the resources and the second does not, so one load succeeds
		// and one fails.
		for (String photo : new String[] {"online.png", "missing.png"}) {
			PresenceContact ann = contact("1", "Ann Lee", true, "5551234567", "");
			ann.setPhotoUrl(new File("src/main/res/drawable", photo).toURI().toString());
			store(ann);
			LinphoneActivity activity = launch("5551234567", "Ann Lee", 0, 5);
			ImageView image = activity.findViewById(R.id.call_history_details_circle_image);
			boolean loads = photo.equals("online.png");
			// Glide loads asynchronously. This waits for either a bitmap in the image or the
			// initials being shown after the failure.
			waitFor(() -> loads ? image.getDrawable() instanceof BitmapDrawable
					: text(activity, R.id.call_history_details_image_initials).equals("AL"));
			assertEquals(loads ? "" : "AL", text(activity, R.id.call_history_details_image_initials));
		}
	}

	@Test
	public void callTypeIconIsTintedPerType() {
		// One icon and tint per call type 0 to 3; both missed types are red.
		int[][] iconAndColour = {{R.drawable.ic_call_received_black_24dp, R.color.blue},
				{R.drawable.ic_call_made_black_24dp, R.color.green}, {R.drawable.ic_call_missed_black_24dp, R.color.red},
				{R.drawable.ic_call_missed_outgoing_black_24dp, R.color.red}};
		for (int type = 0; type < 4; type++) {
			LinphoneActivity activity = launch("101", "101", type, 5);
			ImageView icon = activity.findViewById(R.id.call_history_details_call_type_image);
			assertEquals(iconAndColour[type][0], imageOf(activity, R.id.call_history_details_call_type_image));
			// The tint is applied as an `SRC_ATOP` colour filter.
			assertEquals(new PorterDuffColorFilter(activity.getColor(iconAndColour[type][1]), PorterDuff.Mode.SRC_ATOP),
					icon.getColorFilter());
		}
	}

	@Test
	public void callStartsCallIntentWithNumberAndName() {
		LinphoneActivity activity = launch("5559876543", "Zoe", 0, 5);
		// A second start, for another call, leaves the first screen with its own call
		launch("5550001111", "Max", 0, 5);
		Intent intent = tapAndGetIntent(activity, "Call");

		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// The number reaches the intent as a "tel:" URI, unformatted.
		assertEquals("tel:5559876543", intent.getDataString());
		assertEquals("Zoe", intent.getStringExtra("display_name"));
	}

	@Test
	public void addAsNewContactOpensEditorWithNumber() {
		// The number is unknown, so the add options are offered.
		Intent intent = tapAndGetIntent(launch("5559876543", "5559876543", 0, 5), "Add as new contact");

		assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
		assertEquals("5559876543", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	private static String chatAddressFor(String number) {
		// The contact's work number is the dialled number, so the contact is found and the chat
		// option is offered.
		store(contact("1", "Ann Lee", true, number, ""));
		settings().putBoolean("chat_enabled", true).putString("domain", "example.com").putString("username", "alice")
				.putString("sms_numbers", "5550001111,5550002222").putInt("Saved SMS Number", 1).commit();
		Intent intent = tapAndGetIntent(launch(number, number, 0, 5), "Chat with Ann Lee");
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:" + number, intent.getDataString());
		// The address is decoded from single-line Base64 of UTF-8, which is the form
		// `TextUtils.encode` produces.
		return new String(Base64.getDecoder().decode(intent.getStringExtra("chat_address")), StandardCharsets.UTF_8);
	}

	@Test
	public void chatWithExtensionSendsDomainAddresses() {
		assertEquals("101@example.comalice@example.comexample.com", chatAddressFor("101"));
	}

	@Test
	public void chatWithLongNumberAddsLeadingOneAndSavedSmsNumber() {
		assertEquals("155512345675550002222alice@example.comexample.com", chatAddressFor("5551234567"));
	}

	@Test
	public void viewContactShowsNameAndNumbers() {
		// The mobile number has 11 digits starting with 1, so it is shown in the "+1" form.
		store(contact("1", "Ann Lee", true, "5551234567", "15550001111"));

		tap(launch("5551234567", "5551234567", 0, 5), "View contact information");

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Ann Lee", dialog.getTitle());
		// Lines appear in work, mobile, home order, separated by a newline, with no trailing one.
		assertEquals("Work: (555) 123-4567\nMobile: +1 (555) 000-1111", dialog.getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
