/*
 * Robolectric tests for adding an unknown caller's number to a stored contact. Each test opens the
 * details of a missed call from 5559876543, which no stored contact has, and taps "Add to existing
 * contact". It then drives the picker dialog's tabs, search, contact row and number-type choice.
 * Finally it checks the saved store, the replace prompt and the updated details screen.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.linphone.Screens.contact;
import static org.linphone.Screens.idle;
import static org.linphone.Screens.launch;
import static org.linphone.Screens.options;
import static org.linphone.Screens.settings;
import static org.linphone.Screens.store;
import static org.linphone.Screens.tap;
import static org.linphone.Screens.text;
import static org.linphone.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.uc.softphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contacts.ContactSyncManager;
import model.PresenceContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddToExistingContactTest {

	private LinphoneActivity activity;
	private Dialog picker;

	@Before
	public void startWithUnknownCaller() {
		// Bob has no numbers, Carol has a mobile number and Dan has a work number. Only Dan is not
		// a SIP contact.
		store(contact("1", "Bob Ray", true, "", ""), contact("2", "Carol Poe", true, "", "5550003333"),
				contact("3", "Dan Ode", false, "5550004444", ""));
	}

	private void openPicker() {
		// The number is also the display name, the call type is 2 (missed) and the duration is 0.
		activity = launch("5559876543", "5559876543", 2, 0);
		tap(activity, "Add to existing contact");
		picker = ShadowDialog.getLatestDialog();
	}

	private RecyclerView list() {
		// Finds the list as the second child of the toolbar's grandparent, so a change to the
		// picker's layout breaks this lookup.
		return (RecyclerView) ((ViewGroup) picker.findViewById(R.id.toolbar).getParent().getParent()).getChildAt(1);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		RecyclerView list = list();
		// Rows exist only after a measure and layout. The 1000 by 2000 area is large enough for
		// the few contacts used here.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return names;
	}

	private void selectTab(int position) {
		((Spinner) picker.findViewById(R.id.bottom_sheet_nav_spinner)).setSelection(position);
		idle();
	}

	private void search(String query) throws InterruptedException {
		Toolbar toolbar = picker.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.bottom_sheet_search).getActionView()).setQuery(query, false);
		// The filter runs asynchronously, so this waits until fewer than the three stored contacts
		// are listed. An empty query needs no wait. Passing false sets the query without
		// submitting it.
		waitFor(() -> query.isEmpty() || names().size() < 3);
	}

	/** Picks the contact in the list, then the number type, as the user taps them. */
	private void pick(String name, int numberType) {
		// Called to lay the rows out, so the loop below finds them.
		names();
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(name)) {
				row.performClick();
			}
		}
		// The latest dialog is now the number-type chooser, and `numberType` is the id of the
		// button for a work, mobile or home number.
		ShadowDialog.getLatestDialog().findViewById(numberType).performClick();
		idle();
	}

	private static PresenceContact stored(String name) throws Exception {
		// Waiting for an empty task on the single-thread executor ensures the save queued before
		// it has finished. The refresh then rereads the store file.
		LinphoneActivity.executor.submit(() -> { }).get();
		ContactSyncManager.instance.refresh();
		ArrayList<PresenceContact> contacts = new ArrayList<>(PresenceContact.sipContactList);
		contacts.addAll(PresenceContact.phoneContactList);
		// Throws `NoSuchElementException` when no stored contact has that name.
		return contacts.stream().filter(c -> c.getDisplayName().equals(name)).findFirst().get();
	}

	@Test
	public void pickingContactWithEmptySlotSavesNumberAndShowsContact() throws Exception {
		openPicker();
		// Bob's work slot is empty, so the number is saved at once, without a replace prompt.
		pick("Bob Ray", R.id.work_number);

		assertEquals("5559876543", stored("Bob Ray").getWorkNumber());
		assertFalse(picker.isShowing());
		assertEquals("Bob Ray", text(activity, R.id.call_history_details_name));
		// The caller is now known, so the add options give way to calling and viewing Bob.
		assertEquals(Arrays.asList("Call Bob Ray", "View contact information"), options(activity));
		assertEquals("contact updated", text(activity, com.google.android.material.R.id.snackbar_text));

		tap(activity, "View contact information");
		ShadowAlertDialog details = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Bob Ray", details.getTitle());
		// Only the work number is set, so the dialog has a single formatted line.
		assertEquals("Work: (555) 987-6543", details.getMessage().toString());
	}

	@Test
	public void usedSlotAsksBeforeReplacing() throws Exception {
		openPicker();
		pick("Carol Poe", R.id.mobile_number);
		Dialog replace = ShadowDialog.getLatestDialog();
		assertEquals("Replace mobile number?", ((TextView) replace.findViewById(R.id.dialog_title)).getText().toString());

		// Cancelling leaves Carol's old mobile number in the store.
		replace.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(replace.isShowing());
		assertEquals("5550003333", stored("Carol Poe").getCellNumber());

		pick("Carol Poe", R.id.mobile_number);
		// Accepting the prompt this time writes the new number over the old one.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
		assertEquals("5559876543", stored("Carol Poe").getCellNumber());
	}

	@Test
	public void tabsListTheirContactsAndSearchFiltersThem() throws Exception {
		openPicker();
		// Tab 0 lists every contact in store order.
		assertEquals(Arrays.asList("Bob Ray", "Carol Poe", "Dan Ode"), names());
		// Tab 2 lists only the SIP contacts, Bob and Carol.
		selectTab(2);
		assertEquals(Arrays.asList("Bob Ray", "Carol Poe"), names());

		selectTab(0);
		// Matching ignores case, so "car" finds "Carol Poe".
		search("car");
		assertEquals(Arrays.asList("Carol Poe"), names());

		// With a query that matches nothing, tab 1 shows the empty view instead of the list.
		search("zzz");
		selectTab(1);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.contact_empty_view).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void myContactsOnlyOffersOneTabOfPhoneContacts() {
		// Committed before launch, because the settings are read once in `onCreate`.
		settings().putBoolean("my_contacts_only", true).commit();
		openPicker();

		Spinner tabs = picker.findViewById(R.id.bottom_sheet_nav_spinner);
		assertEquals(1, tabs.getCount());
		assertEquals("My contacts", tabs.getItemAtPosition(0));
		// Only Dan, the non-SIP contact, is listed.
		assertEquals(Arrays.asList("Dan Ode"), names());
	}
}
