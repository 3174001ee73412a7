/*
 * Shows contacts as two-line rows (name, then one formatted number) in a RecyclerView and narrows
 * them with a text filter. The adapter keeps two lists. `contacts` is the full list it was given.
 * `shownContacts` is what the rows show, and the filter replaces it. Tapping a row hands that
 * row's contact to the `ContactSelectListener`. `getItemCount` and `getContactCount` both report
 * the size of the shown list, so after a filter they count only the matches.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import listener.ContactSelectListener;
import model.Contact;
import util.PhoneNumberFormatter;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements Filterable {

	/**
	 * The full list. Filtering always searches this list rather than `shownContacts`, so each
	 * query starts from every contact: typing "ca" and then "car" searches the whole list both
	 * times.
	 */
	private final ArrayList<Contact> contacts;
	private ArrayList<Contact> shownContacts;
	private final ContactSelectListener listener;
	private Context context;

	/** A null context means the list's own context is used. */
	public ContactListAdapter(ArrayList<Contact> contacts, ContactSelectListener listener, Context context) {
		this.contacts = contacts;
		// At first the shown list is the same object as the caller's list, so changes the caller
		// makes to it show up in the rows until a filter result replaces it.
		this.shownContacts = contacts;
		this.listener = listener;
		this.context = context;
	}

	public int getContactCount() {
		return shownContacts.size();
	}

	@Override
	public int getItemCount() {
		return shownContacts.size();
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent's context is taken once and then kept for every later row.
		if (context == null) {
			context = parent.getContext();
		}
		return new ContactViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		final Contact contact = shownContacts.get(position);
		// The row shows the work number if it is non-empty, else the cell number if non-empty,
		// else the home number (which may be ""). For example, work "" and cell "5550003333" shows
		// "(555) 000-3333". The `equals("")` tests rely on the numbers being non-null, and
		// `Contact` defaults them to "".
		String number = !contact.getWorkNumber().equals("") ? contact.getWorkNumber()
				: !contact.getCellNumber().equals("") ? contact.getCellNumber() : contact.getHomeNumber();
		holder.name.setText(contact.getDisplayName());
		holder.number.setText(PhoneNumberFormatter.format(number));
		// The listener captures the contact bound at this moment; when the holder is rebound to
		// another position, a new listener replaces it.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onContactSelected(contact);
			}
		});
	}

	/** Keeps the contacts whose name or a number holds the query, ignoring case; an empty query keeps all. */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null constraint becomes "", which every text contains, so it behaves like the
				// empty query. Lower-casing with `Locale.ROOT` keeps matching the same whatever
				// the device language is.
				String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
				ArrayList<Contact> matches = new ArrayList<>();
				for (Contact contact : contacts) {
					// Joining the fields with newlines stops a query from matching across two
					// fields. With name "Bob" and work number "5", the text is "bob\n5", so the
					// query "b5" finds nothing.
					String text = contact.getDisplayName() + "\n" + contact.getWorkNumber() + "\n" + contact.getCellNumber()
							+ "\n" + contact.getHomeNumber();
					if (text.toLowerCase(Locale.ROOT).contains(query)) {
						matches.add(contact);
					}
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Android runs `publishResults` on the main thread after `performFiltering` has
				// finished on a worker thread. Swapping the list here and then redrawing every row
				// keeps the rows and the item count in step.
				shownContacts = (ArrayList<Contact>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	static class ContactViewHolder extends RecyclerView.ViewHolder {

		final TextView name;
		final TextView number;

		ContactViewHolder(View row) {
			super(row);
			name = row.findViewById(android.R.id.text1);
			number = row.findViewById(android.R.id.text2);
		}
	}
}
