/*
 * Shows the details of one call log entry and lets the user act on it: call back, chat, open the
 * matched contact, or attach the number to a new or existing contact. onCreate reads the
 * CallLogEntry from the arguments. onCreateView looks up a contact by number when the entry has
 * none, fills the header and call details, and adds option rows whose visibility depends on
 * whether a contact was found. Attaching the number to an existing contact runs the picker sheet,
 * then the number type sheet, then an optional replace dialog, then saveContact. saveContact swaps
 * the contact into the shared repository lists and rebinds the screen through bindContact.
 * callEntry is the shared state: click handlers read its contact field when clicked, and
 * bindContact overwrites it.
 */
package app.callhistory;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.uc.softphone.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import util.ContactLookup;
import util.ImageLoader;
import util.PhoneNumberFormatter;
import util.PreferenceUtils;

import log.Logger;

import adapter.ContactListAdapter;

import contacts.ContactRepository;
import contacts.ContactSyncManager;

import textutil.TextUtils;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import model.AppSettings;
import model.CallLogEntry;
import model.Contact;
import model.NumberEntry;
import model.PhoneContact;
import model.PresenceContact;

import listener.ContactSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.LinphoneActivity;

/**
 * Holds the views and dialogs created in onCreateView and in the picker flow, so later callbacks
 * such as bindContact after a save can change them in place.
 */
public class CallHistoryDetailsFragment extends Fragment {

	/**
	 * Option rows added to OptionsLayout in onCreateView; chatItemView stays null when chat is
	 * disabled, so code that touches it checks for null first.
	 */
	private View contactItemView, addNewItemView, addExistingItemView, chatItemView, callItemView;
	/**
	 * Kept so saveChosenNumber and the replace dialog can close the picker and the number type
	 * sheet once a number has been saved.
	 */
	private BottomSheetDialog contactsSheet, numberTypeSheet;
	/**
	 * Rebuilt by initAdapters each time the picker opens; the search listener filters all three
	 * together, so whichever one the spinner shows is already filtered.
	 */
	private ContactListAdapter sipAdapter, allAdapter, phoneAdapter;
	private boolean initialized = true;
	private View detailsView;
	private Dialog alertDialog;
	/**
	 * The entry being shown, read from the arguments in onCreate; its contact and displayName
	 * fields are updated here when a number is attached to a contact.
	 */
	private CallLogEntry callEntry;
	/**
	 * Set by loadAvatar so the image failure callback can reset the same view.
	 */
	private CircleImageView circleImage;
	/**
	 * Opened in onCreate; buildSmsAddress reads the saved SMS number index from it.
	 */
	private SharedPreferences prefs;

	/**
	 * Builds three fresh adapters, each over a new ArrayList made from the static SIP and phone
	 * contact lists. The all list holds the SIP contacts followed by the phone contacts. All three
	 * adapters share one listener, so picking a contact in any tab opens the number type sheet for
	 * that contact.
	 */
	private void initAdapters() {

		ArrayList<Contact> allContacts = new ArrayList<>(PresenceContact.sipContactList);
		allContacts.addAll(PresenceContact.phoneContactList);
		ArrayList<Contact> sipContacts = new ArrayList<>(PresenceContact.sipContactList);
		ArrayList<Contact> phoneContacts = new ArrayList<>(PresenceContact.phoneContactList);

		ContactSelectListener contactSelectListener = new ContactSelectListener() {
			@Override
			public void onContactSelected(Contact selectedContact) {
				showNumberTypeDialog(selectedContact);
			}
		};

		allAdapter = new ContactListAdapter(allContacts, contactSelectListener, null);
		sipAdapter = new ContactListAdapter(sipContacts, contactSelectListener, null);
		phoneAdapter = new ContactListAdapter(phoneContacts, contactSelectListener, null);
	}

	/**
	 * Builds a full-height contact picker sheet with a search toolbar, a spinner that chooses
	 * which adapter to show, and a RecyclerView. The adapters are rebuilt on every call, so the
	 * lists reflect the static contact lists at the moment the picker opens. Exceptions thrown
	 * here reach showContactPicker, which logs them.
	 */
	private void showContactsBottomSheet() {
		// Without a context no view or dialog can be built, so nothing is shown.
		if(getContext() == null) return;

		LinearLayout sheetLayout = new LinearLayout(getContext());
		RecyclerView contactRecycler = new RecyclerView(getContext());
		contactRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
		contactRecycler.setHasFixedSize(true);
		initAdapters();
		contactsSheet = new BottomSheetDialog(getContext());

		// Expanded, not draggable, zero expanded offset and not fit to contents together hold the
		// sheet open at the full height of the window.
		contactsSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		contactsSheet.getBehavior().setDraggable(false);
		contactsSheet.getBehavior().setExpandedOffset(0);
		contactsSheet.getBehavior().setFitToContents(false);

		LayoutInflater inflater = getLayoutInflater();
		final View bottomSheetToolbar = inflater.inflate(R.layout.contacts_bottom_sheet_toolbar, null);

		Toolbar searchToolbar = bottomSheetToolbar.findViewById(R.id.toolbar);
		searchToolbar.inflateMenu(R.menu.search_menu);

		SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = searchToolbar.getMenu().findItem(R.id.bottom_sheet_search);
		SearchView searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		}
		if (searchView != null) {
			// Gives this SearchView the searchable configuration of the hosting activity.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			// Applies the same query to all three adapters, so the list stays filtered whichever
			// spinner entry is chosen next.
			public boolean onQueryTextChange(String query) {
				sipAdapter.getFilter().filter(query);
				allAdapter.getFilter().filter(query);
				phoneAdapter.getFilter().filter(query);
				return true;
			}

			// Returning true marks submit as handled; filtering already happens as the text
			// changes.
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);

		ImageButton closeButton = bottomSheetToolbar.findViewById(R.id.close_bottom_sheet);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contactsSheet.dismiss();
			}
		});

		Spinner navigationSpinner = bottomSheetToolbar.findViewById(R.id.bottom_sheet_nav_spinner);
		View contactEmptyView = bottomSheetToolbar.findViewById(R.id.contact_empty_view);

		String[] spinnerOptions;

		// With myContactsOnly the spinner has a single entry, the my contacts label; otherwise its
		// entries come from the string array resource.
		if (!AppSettings.instance.myContactsOnly) {
			spinnerOptions = getResources().getStringArray(R.array.contact_array_without_phone);
		} else {
			spinnerOptions = new String[1];
		}
		if (AppSettings.instance.myContactsOnly) {
			spinnerOptions[0] = getResources().getString(R.string.my_contacts);
		}

		// All entries but the last one; the single "my contacts" entry is used as is
		String[] finalSpinnerOptions;
		if (!AppSettings.instance.myContactsOnly) {
			finalSpinnerOptions = new String[spinnerOptions.length - 1];
		} else {
			finalSpinnerOptions = spinnerOptions;
		}

		// Copies the first length minus one entries: a four-entry array yields positions 0 to 2,
		// which onItemSelected maps to all, phone and SIP. In the single-entry case the bound is
		// 0, so the loop does nothing and the one-element array is used as built.
		for (int i = 0; i < spinnerOptions.length - 1; i++) {
			finalSpinnerOptions[i] = spinnerOptions[i];
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.bottom_sheet_spinner_toolbar,
				finalSpinnerOptions);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		navigationSpinner.setAdapter(adapter);
		navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The empty view lives in the toolbar layout, so it and the list are always toggled
			// opposite each other.
			private void showEmptyView() {
				contactEmptyView.setVisibility(View.VISIBLE);
				contactRecycler.setVisibility(View.GONE);
			}

			private void showAdapter(ContactListAdapter adapter) {
				contactRecycler.setAdapter(adapter);
				contactRecycler.setVisibility(View.VISIBLE);
				contactEmptyView.setVisibility(View.GONE);
			}

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

				// Position 0 shows all contacts, 1 phone contacts and 2 SIP contacts, and an
				// adapter with no contacts is replaced by the empty view. With myContactsOnly the
				// only entry shows the phone adapter.
				if (!AppSettings.instance.myContactsOnly) {

					switch (pos) {

						case 0:
							if (allAdapter.getContactCount() > 0) {
								showAdapter(allAdapter);
							} else {
								showEmptyView();
							}

							break;

						case 1:
							if (phoneAdapter.getContactCount() > 0) {
								showAdapter(phoneAdapter);
							} else {
								showEmptyView();
							}

							break;

						case 2:
							if (sipAdapter.getContactCount() > 0) {
								showAdapter(sipAdapter);
							} else {
								showEmptyView();
							}

							break;
					}
				} else {

					if (phoneAdapter.getContactCount() > 0) {
						showAdapter(phoneAdapter);
					} else {
						showEmptyView();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Shown until the spinner reports a selection and onItemSelected sets the adapter for it.
		contactRecycler.setAdapter(sipAdapter);

		// Toolbar first, then the list, stacked vertically as the sheet content.
		sheetLayout.setOrientation(LinearLayout.VERTICAL);
		sheetLayout.addView(bottomSheetToolbar);
		sheetLayout.addView(contactRecycler);

		contactsSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.cancel();
			}
		});

		contactsSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
			}
		});

		contactsSheet.setContentView(sheetLayout);
		// Clears the default window background behind the sheet.
		contactsSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		contactsSheet.show();
	}

	/**
	 * Persists an edited contact and refreshes everything that shows it; the contact is cast to
	 * PresenceContact for syncContact, so it must be one. replaceContactInLists must run before
	 * bindContact, because it finds the old entry through callEntry.contact, which bindContact
	 * then overwrites with the new contact.
	 */
	private void saveContact(Contact newContact) {

		PresenceContact.syncContact(getContext(), "update", (PresenceContact) newContact, "");
		replaceContactInLists(newContact);

		bindContact(newContact);
		// The sync manager refresh runs on the activity's shared executor, off the calling thread;
		// a missing manager or a failure inside it is ignored, so the save itself still completes.
		LinphoneActivity.executor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					if (ContactSyncManager.instance != null) {
						ContactSyncManager.instance.refresh();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The cast and snackbar are guarded, so a missing or different host activity only skips
		// the confirmation.
		try {
			((LinphoneActivity) getActivity()).showSnackbar(getString(R.string.contact_updated), Snackbar.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats an address as a long number when the part before any '@' has at least 10 characters;
	 * null or empty gives false. Example: "12345@host" trims to "12345", length 5, so false;
	 * "1234567890" has length 10, so true.
	 */
	private boolean isLongNumber(String address) {
		boolean isLongNumber;

		if (address == null || address.equals("")) {
			isLongNumber = false;
		} else {
			if (address.contains("@")) {
				address = address.substring(0, address.indexOf("@"));
			}
			isLongNumber = address.length() >= 10;
		}

		return isLongNumber;
	}

	/**
	 * Builds the chat key passed to openChat from the remote address and the account settings. A
	 * short address yields the domain, username@domain and address@domain. A long one yields the
	 * number (prefixed with 1 when it has exactly 10 characters), the saved SMS number when any
	 * exist, username@domain and the domain. The parts are sorted, joined with no separator,
	 * stripped of commas and passed to TextUtils.encode.
	 */
	private String buildSmsAddress(String address) {

		ArrayList<String> chosenNumberAddresses = new ArrayList<>();
		String formattedChosenNumberAddress = "";
		String phoneNumberAddress;

		boolean isLongNumber;
		isLongNumber = isLongNumber(address);

		if (!isLongNumber) {
			Collections.addAll(chosenNumberAddresses,
					AppSettings.getDomain(),
					AppSettings.getUsername() + "@" + AppSettings.getDomain(),
					address + "@" + AppSettings.getDomain());
		} else {
			NumberEntry savedPhoneNumber = null;
			if (AppSettings.instance.getSmsNumbers() != null && !AppSettings.instance.getSmsNumbers().isEmpty()) {
				// The saved index defaults to 0, the first configured SMS number.
				int position = PreferenceUtils.getInt(prefs, "Saved SMS Number", 0);
				savedPhoneNumber = AppSettings.instance.getSmsNumbers().get(position);
			}
			phoneNumberAddress = address;
			// Example: "5551234567" has 10 characters and becomes "15551234567"; an 11-character
			// number is kept as it is.
			if (address.length() == 10) {
				phoneNumberAddress = "1" + address;
			}

			chosenNumberAddresses.add(phoneNumberAddress);

			if (savedPhoneNumber != null) {
				chosenNumberAddresses.add(savedPhoneNumber.getNumber());
			}
			chosenNumberAddresses.add(AppSettings.getUsername() + "@" + AppSettings.getDomain());
			chosenNumberAddresses.add(AppSettings.getDomain());
		}

		// Natural String order; sorting makes the joined key depend only on which parts are
		// present, not on the order they were added.
		Collections.sort(chosenNumberAddresses, new Comparator<String>() {
			public int compare(String string1, String string2) {
				return string1.compareTo(string2);
			}
		});

		for (int i = 0; i < chosenNumberAddresses.size(); i++) {
			formattedChosenNumberAddress += chosenNumberAddresses.get(i);
		}

		// Commas are removed after joining, so a comma inside any part, such as the saved SMS
		// number, does not reach the encoded key.
		formattedChosenNumberAddress = formattedChosenNumberAddress.replaceAll(",", "");
		formattedChosenNumberAddress = TextUtils.encode(formattedChosenNumberAddress);

		return formattedChosenNumberAddress;
	}

	/**
	 * Handles a tap in the number type sheet, where 1 is work, 2 cell and 3 home. If the contact
	 * already has a non-empty number of that type, the replace dialog asks first. Otherwise the
	 * call's number is stored and saved at once, and the picker closes. Any other code only closes
	 * the type sheet.
	 */
	private void saveChosenNumber(int chosenNumber, Contact contact) {

		// The type sheet closes first in every case, including when the replace dialog opens next.
		if (numberTypeSheet != null) {
			numberTypeSheet.dismiss();
		}

		switch (chosenNumber) {

			case 1:
				if (!contact.getWorkNumber().equals("") && contact.getWorkNumber() != null) {
					showReplaceNumberDialog(contact.getWorkNumber(), getResources().getString(R.string.work_number),
							callEntry.number, contact, 1);
				} else {
					contact.setWorkNumber(callEntry.number);
					saveContact(contact);

					// Closing the picker ends the flow; the replace dialog does the same when
					// accepted.
					if (contactsSheet != null) {
						contactsSheet.dismiss();
					}
				}

				break;

			case 2:
				if (!contact.getCellNumber().equals("") && contact.getCellNumber() != null) {
					showReplaceNumberDialog(contact.getCellNumber(), getResources().getString(R.string.cell_number),
							callEntry.number, contact, 2);
				} else {
					contact.setCellNumber(callEntry.number);
					saveContact(contact);

					if (contactsSheet != null) {
						contactsSheet.dismiss();
					}
				}

				break;

			case 3:
				if (!contact.getHomeNumber().equals("") && contact.getHomeNumber() != null) {
					showReplaceNumberDialog(contact.getHomeNumber(), getResources().getString(R.string.home_number),
							callEntry.number, contact, 3);
				} else {
					contact.setHomeNumber(callEntry.number);
					saveContact(contact);

					if (contactsSheet != null) {
						contactsSheet.dismiss();
					}
				}

				break;
		}
	}

	/**
	 * Fills duration, date and call type text from the entry, then picks the icon and tint by type
	 * code: 0 received in blue, 1 made in green, 2 missed and 3 missed outgoing in red. Any other
	 * code leaves the icon from the layout untouched.
	 */
	private void bindCallDetails() {

		TextView callDuration = detailsView.findViewById(R.id.call_history_details_call_duration);
		callDuration.setText(callEntry.getDuration());

		TextView callDate = detailsView.findViewById(R.id.call_history_details_call_date);
		callDate.setText(callEntry.getDate());

		TextView callType = detailsView.findViewById(R.id.call_history_details_call_type_text);
		callType.setText(callEntry.getCallTypeText(getContext()));

		ImageView callTypeImage = detailsView.findViewById(R.id.call_history_details_call_type_image);

		switch (callEntry.getCallType()) {

			case 0:
				callTypeImage.setImageResource(R.drawable.ic_call_received_black_24dp);
				callTypeImage.setColorFilter(ContextCompat.getColor(getActivity(),
						R.color.blue), PorterDuff.Mode.SRC_ATOP);
				break;

			case 1:
				callTypeImage.setImageResource(R.drawable.ic_call_made_black_24dp);
				callTypeImage.setColorFilter(ContextCompat.getColor(getActivity(),
						R.color.green), PorterDuff.Mode.SRC_ATOP);
				break;

			case 3:
				callTypeImage.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
				callTypeImage.setColorFilter(ContextCompat.getColor(getActivity(),
						R.color.red), PorterDuff.Mode.SRC_ATOP);
				break;

			case 2:
				callTypeImage.setImageResource(R.drawable.ic_call_missed_black_24dp);
				callTypeImage.setColorFilter(ContextCompat.getColor(getActivity(),
						R.color.red), PorterDuff.Mode.SRC_ATOP);
				break;
		}
	}

	/**
	 * Shows the contact photo through ImageLoader when the photo URL is non-empty and the context
	 * can still load images; otherwise shows a grey circle with the contact's initials.
	 */
	private void loadAvatar(final View detailsView, final Contact contact) {

		circleImage = detailsView.findViewById(R.id.call_history_details_circle_image);

		if (!contact.getPhotoUrl().equals("") && ImageLoader.isContextValid(getContext())) {
			ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
					.url(contact.getPhotoUrl())
					.placeholder(R.color.grey_icon_background)
					.listener(new RequestListener<Drawable>() {

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
								 boolean isFirstResource) {
					// On failure falls back to the grey circle and brings the initials in front of
					// the image.
					circleImage.setImageResource(R.color.grey_icon_background);

					TextView initialsText = detailsView.findViewById(R.id.call_history_details_image_initials);
					initialsText.setText(contact.getInitials());
					initialsText.bringToFront();

					// Returning false lets the request continue its normal failure handling on the
					// target.
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
								 boolean isFirstResource) {
					// Returning false lets the loaded drawable be set on the target as usual.
					return false;
				}
			}).into(circleImage));

			// Initials are cleared while the photo loads so they don't cover it; the failure
			// callback sets them again.
			TextView initialsText = detailsView.findViewById(R.id.call_history_details_image_initials);
			initialsText.setText("");

		} else {
			circleImage.setImageResource(R.color.grey_icon_background);

			TextView initialsText = detailsView.findViewById(R.id.call_history_details_image_initials);
			initialsText.setText(contact.getInitials());
		}
	}

	/**
	 * Shows the chat availability dot and its border together, or hides both.
	 */
	private void updateAvailabilityBadge(View detailsView, Contact contact) {
		ImageView chatAvailability = detailsView.findViewById(R.id.call_history_chat_availability);
		CircleImageView chatAvailabilityBorder = detailsView.findViewById(R.id.left_border_circle);
		if (contact.isChatAvailable()) {
			chatAvailability.setVisibility(View.VISIBLE);
			chatAvailabilityBorder.setVisibility(View.VISIBLE);
		} else {
			chatAvailability.setVisibility(View.GONE);
			chatAvailabilityBorder.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the presence status of the entry's contact to an icon: 0 online, 1 offline, 2 busy. Any
	 * other status, or any exception such as the contact not being a PresenceContact, hides the
	 * whole avatar layout instead.
	 */
	private void updatePresenceIcon() {

		try {
			PresenceContact presenceContact = (PresenceContact) callEntry.contact;
			CircleImageView presenceIcon = detailsView.findViewById(R.id.border_circle);

			switch (presenceContact.getPresenceStatus()) {

				case 0:
					presenceIcon.setImageResource(R.drawable.online);
					break;

				case 1:
					presenceIcon.setImageResource(R.drawable.offline);
					break;

				case 2:
					presenceIcon.setImageResource(R.drawable.busy);
					break;

				default:
					detailsView.findViewById(R.id.call_history_details_circle_image_layout)
							.setVisibility(View.GONE);
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Asks before overwriting an existing number of the chosen type. The title and message are
	 * joined from string resources with the lowercased type name and both numbers formatted.
	 * Accept stores address in the field picked by chosenNumberType (the same 1/2/3 codes as
	 * saveChosenNumber), saves, and closes both the dialog and the picker. Cancel only closes the
	 * dialog, leaving the contact unchanged.
	 */
	private void showReplaceNumberDialog(String oldNumber, String numberType, final String address,
										 final Contact contact, final int chosenNumberType) {

		try {
			String alertMessage, dialogTitle;
			dialogTitle =
					getString(R.string.replace) + " " + numberType.toLowerCase() + " " + getString(R.string.number) + "?";

			alertMessage = getString(R.string.contact_already_has) + " " + numberType.toLowerCase() + " " +
					getString(R.string.number) + ", " +
					PhoneNumberFormatter.format(oldNumber) + getString(R.string.replace_number_with) + " " +
					PhoneNumberFormatter.format(address);

			// Kept in a field so the button listeners can dismiss it.
			alertDialog = new Dialog(getContext());
			alertDialog.setContentView(R.layout.custom_alert_dialog);
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView title = alertDialog.findViewById(R.id.dialog_title);
			title.setText(dialogTitle);

			TextView message = alertDialog.findViewById(R.id.dialog_message);
			message.setText(alertMessage);

			TextView cancelButton = alertDialog.findViewById(R.id.dialog_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});

			TextView acceptButton = alertDialog.findViewById(R.id.dialog_accept);
			acceptButton.setText(getString(R.string.replace));
			acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					switch (chosenNumberType) {

						case 1:
							contact.setWorkNumber(address);
							break;

						case 2:
							contact.setCellNumber(address);
							break;

						case 3:
							contact.setHomeNumber(address);
							break;
					}

					saveContact(contact);
					alertDialog.dismiss();

					if (contactsSheet != null) {
						contactsSheet.dismiss();
					}
				}
			});

			alertDialog.show();

		} catch (Exception e) {
			// A failure while building the dialog is only logged, so nothing is saved in that
			// case.
			e.printStackTrace();
		}
	}

	/**
	 * Points the entry at the saved contact and updates the screen as for an entry that already
	 * had one. The call and chat rows are retitled with the contact's name, the view-contact row
	 * is shown and wired up, and the two add rows are hidden. The header name, number, avatar and
	 * chat badge are then refreshed.
	 */
	private void bindContact(Contact contact) {

		callEntry.displayName = contact.getDisplayName();
		callEntry.contact = contact;

		TextView callItemTitle = callItemView.findViewById(R.id.call_history_details_item_title);
		callItemTitle.setText(getString(R.string.call) + " " + contact.getDisplayName());

		// The chat item only exists when chat is enabled
		if (chatItemView != null) {
			TextView chatItemTitle = chatItemView.findViewById(R.id.call_history_details_item_title);
			chatItemTitle.setText(getString(R.string.action_chat_with) + " " + contact.getDisplayName());
			// Chat was hidden in onCreateView while the entry had no contact.
			chatItemView.setVisibility(View.VISIBLE);
		}

		final LinphoneActivity activity = (LinphoneActivity) getActivity();

		// Set on the row's root view; the bundle reads callEntry.contact when clicked, so it
		// carries the contact just saved.
		contactItemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Bundle contactPassBundle = new Bundle();
				contactPassBundle.putBoolean("is_phone_contact", callEntry.contact instanceof PhoneContact);
				contactPassBundle.putSerializable("contact", callEntry.contact);
				contactPassBundle.putBoolean("FromCallHistory", true);

				// Leaves this screen before opening the contact details.
				getActivity().onBackPressed();
				activity.showContactDetails(contactPassBundle);
			}
		});

		contactItemView.setVisibility(View.VISIBLE);

		addNewItemView.setVisibility(View.GONE);
		addExistingItemView.setVisibility(View.GONE);

		// Header errors are only logged; the option rows above have already been updated by then.
		if (detailsView != null) {

			try {
				TextView name;
				TextView number;

				name = detailsView.findViewById(R.id.call_history_details_name);
				name.setText(callEntry.displayName);

				number = detailsView.findViewById(R.id.call_history_details_number);
				number.setText(PhoneNumberFormatter.format(callEntry.number));

				detailsView.findViewById(R.id.call_history_details_circle_image_layout)
						.setVisibility(View.VISIBLE);

				loadAvatar(detailsView, contact);
				updateAvailabilityBadge(detailsView, contact);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the entry's current contact with the saved one in each repository list that holds
	 * it, and refreshes that list's tab. It must run while callEntry.contact still holds the old
	 * contact. Tab indexes shift with myContactsOnly: personal contacts refresh tab 4 normally and
	 * tab 1 with it, and SIP contacts refresh tab 1 normally and tab 2 with it. Nothing happens
	 * when the entry had no contact or there is no repository.
	 */
	private void replaceContactInLists(Contact contact) {

		ContactRepository contactRepo = ContactRepository.getInstance();
		Contact prevContact = callEntry.contact;

		if (prevContact != null && contactRepo != null) {

			if (contactRepo.phoneContacts.contains(prevContact)) {
				// contains and indexOf both go by equals, and only the first matching position is
				// replaced.
				int position = contactRepo.phoneContacts.indexOf(callEntry.contact);
				contactRepo.phoneContacts.set(position, contact);
				contactRepo.refreshTab(2);
			}

			if (contactRepo.personalContacts.contains(prevContact)) {
				int position = contactRepo.personalContacts.indexOf(callEntry.contact);
				contactRepo.personalContacts.set(position, contact);
				contactRepo.refreshTab(!AppSettings.instance.myContactsOnly ? 4 : 1);
			}

			if (contactRepo.groupContacts.contains(prevContact)) {
				int position = contactRepo.groupContacts.indexOf(callEntry.contact);
				contactRepo.groupContacts.set(position, contact);
				contactRepo.refreshTab(3);
			}

			if (contactRepo.sipContacts.contains(prevContact)) {
				int position = contactRepo.sipContacts.indexOf(callEntry.contact);
				contactRepo.sipContacts.set(position, contact);
				contactRepo.refreshTab(!AppSettings.instance.myContactsOnly ? 1 : 2);
			}

			if (contactRepo.allContacts.contains(prevContact)) {
				int position = contactRepo.allContacts.indexOf(callEntry.contact);
				contactRepo.allContacts.set(position, contact);
				contactRepo.refreshTab(0);
			}

			// Search results refresh tab 0, the same tab as all contacts.
			if (contactRepo.searchResults.contains(prevContact)) {
				int position = contactRepo.searchResults.indexOf(callEntry.contact);
				contactRepo.searchResults.set(position, contact);
				contactRepo.refreshTab(0);
			}
		}
	}

	/**
	 * Opens a bottom sheet with three rows; work, mobile and home pass codes 1, 2 and 3 to
	 * saveChosenNumber along with the picked contact.
	 */
	public void showNumberTypeDialog(final Contact contact) {

		View dialogView = getLayoutInflater().inflate(R.layout.number_type_dialog, null);
		LinearLayout workNumberLayout = dialogView.findViewById(R.id.work_number);

		workNumberLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveChosenNumber(1, contact);
			}
		});

		LinearLayout mobileNumberLayout = dialogView.findViewById(R.id.mobile_number);

		mobileNumberLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveChosenNumber(2, contact);
			}
		});

		LinearLayout homeNumberLayout = dialogView.findViewById(R.id.home_number);
		homeNumberLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveChosenNumber(3, contact);
			}
		});

		numberTypeSheet = new BottomSheetDialog(getContext());
		numberTypeSheet.setContentView(dialogView);
		numberTypeSheet.show();
		// Window settings are applied after show: a transparent background, with the sheet pinned
		// to the bottom of the screen.
		numberTypeSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		numberTypeSheet.getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * Entry point from the add-to-existing row; any exception while building the picker is logged
	 * instead of reaching the click handler.
	 */
	public void showContactPicker() {

		try {
			showContactsBottomSheet();
		} catch (Exception e) {
			Logger.log("CHDetailsFragment", "showContactsBottomSheetDialog: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences come from the named private file; setHasOptionsMenu lets this fragment take
		// part in the options menu.
		super.onCreate(savedInstanceState);

		// The "call_history" argument must hold a CallLogEntry.
		prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		callEntry = (CallLogEntry) getArguments().getSerializable("call_history");
		setHasOptionsMenu(true);
	}

	/**
	 * Builds the screen in three steps: resolve the contact, fill the header and call details,
	 * then add the option rows. The rows go into OptionsLayout in the order call, add as new, add
	 * to existing, chat when enabled, and view contact information. At the end the rows are shown
	 * or hidden by whether a contact was found, and bindContact flips them later if one is
	 * attached.
	 */
	public View onCreateView(final LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

		detailsView = layoutInflater.inflate(R.layout.fragment_call_history_details, container, false);
		LinearLayout optionsLayout = detailsView.findViewById(R.id.OptionsLayout);
		final LinphoneActivity activity = (LinphoneActivity) getActivity();

		// An entry without a contact is matched by number, and the result is stored on the entry
		// so later handlers and bindContact see it; the result may still be null.
		Contact contact = null;
		if (callEntry.contact != null) {
			contact = callEntry.contact;
		} else {
			contact = ContactLookup.findByNumber(callEntry.number);
			callEntry.contact = contact;
		}

		if (callEntry.contact == null) {
			detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);

			// When the display name differs from the number, both are shown; otherwise the
			// formatted number becomes the name and the second line reads unknown. Example: a name
			// and number both "100" give the formatted "100" as the name and unknown below it.
			if (callEntry.displayName != null &&
					callEntry.number != null &&
					!callEntry.number.equals(callEntry.displayName)) {
				TextView nameText = detailsView.findViewById(R.id.call_history_details_name);
				nameText.setText(callEntry.displayName);

				TextView numberText = detailsView.findViewById(R.id.call_history_details_number);
				numberText.setText(PhoneNumberFormatter.format(callEntry.number));
			} else {
				TextView nameText = detailsView.findViewById(R.id.call_history_details_name);
				nameText.setText(PhoneNumberFormatter.format(callEntry.number));

				TextView numberText = detailsView.findViewById(R.id.call_history_details_number);
				numberText.setText(getString(R.string.unknown));
			}
		} else {
			detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);

			try {
				loadAvatar(detailsView, contact);
				updateAvailabilityBadge(detailsView, contact);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only presence contacts have a status; for other contacts the availability and border
			// circles are hidden.
			if (callEntry.contact instanceof PresenceContact) {
				updatePresenceIcon();
			} else {
				detailsView.findViewById(R.id.call_history_details_availability_circle).setVisibility(View.GONE);
				detailsView.findViewById(R.id.border_circle).setVisibility(View.GONE);
			}

			String name;

			// A null or empty display name falls back to the formatted number.
			if (callEntry.contact.getDisplayName() != null && !callEntry.contact.getDisplayName().equals("")) {
				name = callEntry.contact.getDisplayName();
			} else {
				name = PhoneNumberFormatter.format(callEntry.number);
			}

			TextView nameText = detailsView.findViewById(R.id.call_history_details_name);
			nameText.setText(name);

			TextView numberText = detailsView.findViewById(R.id.call_history_details_number);
			numberText.setText(PhoneNumberFormatter.format(callEntry.number));
		}

		bindCallDetails();

		// The title uses the entry's address, while the click dials callEntry.number with its
		// display name.
		String option = getString(R.string.call) + " " + PhoneNumberFormatter.format(callEntry.getAddress());
		int imageId = R.drawable.ic_baseline_call_gray;
		View itemView = layoutInflater.inflate(R.layout.item_call_history_details, container, false);
		TextView itemTitle = itemView.findViewById(R.id.call_history_details_item_title);
		ImageView itemImage = itemView.findViewById(R.id.call_history_details_item_image);
		RelativeLayout item = itemView.findViewById(R.id.call_history_details_item_layout);

		itemTitle.setText(option);
		itemImage.setImageResource(imageId);
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((LinphoneActivity) getActivity()).startCall(callEntry.number, callEntry.displayName);
			}
		});

		callItemView = itemView;
		optionsLayout.addView(callItemView);

		option = getString(R.string.add_as_new_contact);
		imageId = R.drawable.ic_baseline_person_add_gray;
		itemView = layoutInflater.inflate(R.layout.item_call_history_details, container, false);
		itemTitle = itemView.findViewById(R.id.call_history_details_item_title);
		itemImage = itemView.findViewById(R.id.call_history_details_item_image);
		item = itemView.findViewById(R.id.call_history_details_item_layout);

		itemTitle.setText(option);
		itemImage.setImageResource(imageId);
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((LinphoneActivity) getActivity()).addNewContact(callEntry.number);
			}
		});

		addNewItemView = itemView;
		optionsLayout.addView(addNewItemView);

		option = getString(R.string.add_to_existing_contact);
		imageId = R.drawable.ic_baseline_person_gray;
		itemView = layoutInflater.inflate(R.layout.item_call_history_details, container, false);
		itemTitle = itemView.findViewById(R.id.call_history_details_item_title);
		itemImage = itemView.findViewById(R.id.call_history_details_item_image);
		item = itemView.findViewById(R.id.call_history_details_item_layout);

		itemTitle.setText(option);
		itemImage.setImageResource(imageId);

		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showContactPicker();
			}
		});

		addExistingItemView = itemView;
		optionsLayout.addView(addExistingItemView);

		String chatLabel;

		// With a contact whose home number is non-empty, the call row is retitled with the
		// contact's name.
		if (contact != null && !contact.getHomeNumber().equals("")) {
			TextView callTitle = callItemView.findViewById(R.id.call_history_details_item_title);
			callTitle.setText(getString(R.string.call) + " " + contact.getDisplayName());
		}

		// The chat row exists only when chat is enabled; its label is the contact's name or,
		// without one, the formatted number.
		if (AppSettings.isChatEnabled()) {
			if (contact != null) {
				chatLabel = contact.getDisplayName();
			} else {
				chatLabel = PhoneNumberFormatter.format(callEntry.number);
			}

			option = getString(R.string.action_chat_with) + " " + chatLabel;
			imageId = R.drawable.ic_baseline_chat_gray;
			itemView = layoutInflater.inflate(R.layout.item_call_history_details, container, false);
			itemTitle = itemView.findViewById(R.id.call_history_details_item_title);
			itemImage = itemView.findViewById(R.id.call_history_details_item_image);
			item = itemView.findViewById(R.id.call_history_details_item_layout);

			itemTitle.setText(option);
			itemImage.setImageResource(imageId);
			item.setOnClickListener(new View.OnClickListener() {

				// The chat key is built at click time from the number and the current settings.
				@Override
				public void onClick(View v) {
					((LinphoneActivity) getActivity()).openChat(callEntry.number, null, buildSmsAddress(callEntry.number));
				}
			});

			chatItemView = itemView;
			optionsLayout.addView(chatItemView);
		}

		option = getString(R.string.view_contact_information);
		imageId = R.drawable.ic_baseline_person_gray;
		itemView = layoutInflater.inflate(R.layout.item_call_history_details, container, false);
		itemTitle = itemView.findViewById(R.id.call_history_details_item_title);
		itemImage = itemView.findViewById(R.id.call_history_details_item_image);
		item = itemView.findViewById(R.id.call_history_details_item_layout);

		itemTitle.setText(option);
		itemImage.setImageResource(imageId);

		// Set on the row's inner layout; it uses the activity captured when the view was created
		// and reads callEntry.contact when clicked.
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Bundle contactPassBundle = new Bundle();
				contactPassBundle.putBoolean("is_phone_contact", callEntry.contact instanceof PhoneContact);
				contactPassBundle.putSerializable("contact", callEntry.contact);
				contactPassBundle.putBoolean("FromCallHistory", true);
				activity.showContactDetails(contactPassBundle);
			}
		});

		contactItemView = itemView;
		optionsLayout.addView(contactItemView);

		// With no contact, the chat and view-contact rows are hidden and the add rows stay; with a
		// contact, the add rows are hidden instead.
		if (callEntry.contact == null) {

			if (chatItemView != null) {
				chatItemView.setVisibility(View.GONE);
			}

			if (contactItemView != null) {
				contactItemView.setVisibility(View.GONE);
			}
		} else {
			addExistingItemView.setVisibility(View.GONE);
			addNewItemView.setVisibility(View.GONE);
		}

		// Hides the activity's navigation while details are shown; if the cast or call fails, this
		// is skipped and the error logged.
		try {
			((LinphoneActivity) getActivity()).setNavigationVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return detailsView;
	}

	/**
	 * Clears the action bar title and asks the activity to refresh its toolbar each time the
	 * screen returns; failures are only logged.
	 */
	public void onResume() {
		super.onResume();

		try {
			((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
			((LinphoneActivity) getActivity()).updateToolbar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
