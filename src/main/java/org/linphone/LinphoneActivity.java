/*
 * The single activity. It loads the settings and contacts, then adds the call history details
 * fragment for the call passed in the intent. It also offers the actions that fragment's options
 * use: starting a call, adding or viewing a contact, opening a chat, hiding the bottom navigation,
 * rebuilding the toolbar menu and showing a snackbar. The shared executor runs background work one
 * task at a time.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.uc.softphone.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callhistory.CallHistoryDetailsFragment;
import contacts.ContactSyncManager;
import model.AppSettings;
import model.Contact;
import util.PhoneNumberFormatter;

/** The app's start: loads the settings and contacts, then shows the details of the call it was started with. */
public class LinphoneActivity extends AppCompatActivity {

	/**
	 * A single thread runs tasks in the order they were submitted. The tests rely on this: a task
	 * they submit afterwards completes only after every earlier one.
	 */
	public static ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linphone);

		// Settings and contacts are loaded before the fragment is added, so they are in place when
		// the details screen is built.
		AppSettings.instance = new AppSettings(getSharedPreferences(getString(R.string.user_preferences_file_key), MODE_PRIVATE));
		ContactSyncManager.instance = new ContactSyncManager(this);
		ContactSyncManager.instance.refresh();

		// On recreation the fragment manager restores the fragment itself, so it is added only on
		// the first creation. The call entry is copied under the same key.
		if (savedInstanceState == null && getIntent().hasExtra("call_history")) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("call_history", getIntent().getSerializableExtra("call_history"));
			CallHistoryDetailsFragment fragment = new CallHistoryDetailsFragment();
			fragment.setArguments(arguments);
			// Putting the transaction on the back stack lets Back remove the details screen.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null)
					.commit();
		}
	}

	public void startCall(String number, String displayName) {
		// The number becomes a "tel:" URI, so "5559876543" gives "tel:5559876543", and the name
		// travels as the "display_name" extra.
		startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
				.putExtra("display_name", displayName));
	}

	public void addNewContact(String number) {
		startActivity(new Intent(ContactsContract.Intents.Insert.ACTION)
				.setType(ContactsContract.RawContacts.CONTENT_TYPE)
				.putExtra(ContactsContract.Intents.Insert.PHONE, number));
	}

	public void openChat(String number, String displayName, String chatAddress) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
				.putExtra("display_name", displayName)
				.putExtra("chat_address", chatAddress));
	}

	/** Shows the bundle's contact: its name, and its work, mobile and home numbers where it has them. */
	public void showContactDetails(Bundle bundle) {
		Contact contact = (Contact) bundle.getSerializable("contact");
		// The labels and numbers are matched by index: work, then mobile, then home.
		String[] labels = {getString(R.string.work_number), getString(R.string.cell_number), getString(R.string.home_number)};
		String[] numbers = {contact.getWorkNumber(), contact.getCellNumber(), contact.getHomeNumber()};
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < numbers.length; i++) {
			// A newline is added only between lines, and empty numbers are skipped. A contact with
			// no numbers gets an empty message.
			if (!numbers[i].equals("")) {
				lines.append(lines.length() > 0 ? "\n" : "").append(labels[i]).append(": ")
						.append(PhoneNumberFormatter.format(numbers[i]));
			}
		}
		new AlertDialog.Builder(this).setTitle(contact.getDisplayName()).setMessage(lines)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void setNavigationVisible(boolean visible) {
		// `GONE` also removes the space the navigation took up.
		findViewById(R.id.bottom_navigation).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void updateToolbar() {
		// Makes the menu be rebuilt, so the options follow the current state.
		invalidateOptionsMenu();
	}

	public void showSnackbar(String text, int duration) {
		Snackbar.make(findViewById(R.id.fragment_container), text, duration).show();
	}
}
