/*
 * Shows phone contacts in an alphabetical list with letter section headers and optional contact
 * photos, and filters it by name. The full list stays in mItems and the rows shown are in
 * mFiltered, a copy that is sorted and marked before display. processCurrentPhoneDeviders sets a
 * divider flag on the first contact of each initial, and getView turns that flag into a visible
 * header. The name filter rebuilds mFiltered from mItems and marks it again, so the headers follow
 * whatever subset is shown.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.PhoneContactItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Void> {

	private List<PhoneContactItem> mItems, mFiltered;
	private LayoutInflater layoutInflater;
	private Activity mActivity;
	private NameFilter mFilter;

	public ContactsAdapter(Activity activity, List<PhoneContactItem> items) {
        super(activity,0);
		mItems = items;
		mFiltered = new ArrayList<PhoneContactItem>();
		mFiltered.addAll(mItems);
		processCurrentPhoneDeviders();
		layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
    }

	/**
	 * Replaces the source list and rebuilds the displayed copy with fresh sorting and divider
	 * flags.
	 */
	public void addAll(List<PhoneContactItem> items) {
		this.mItems = items;
		mFiltered = new ArrayList<PhoneContactItem>();
		mFiltered.addAll(mItems);
		processCurrentPhoneDeviders();
	}

	/**
	 * Builds the contact's content URI from the given id and appends the photo directory to it.
	 */
	public Uri getContactPhotoUri(long authorID) {

		Uri phoneContactURI = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,
				authorID);

		return Uri.withAppendedPath(phoneContactURI,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

    @Override
    public int getCount() {
    	if (mFiltered == null) {
    		return 0;
    	}
		return mFiltered.size();
    }

    public PhoneContactItem getItemByPos(int pos) {
    	return mFiltered.get(pos);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View resultView = convertView;
    	try {
        	if (resultView == null) {
        		resultView = layoutInflater.inflate(R.layout.item_list_contact, null);
        	}
        	PhoneContactItem currentItem = mFiltered.get(position);

        	View v = resultView.findViewById(R.id.infoRowContainer);

			TextView nickNameView = (TextView) v.findViewById(R.id.nickNameView);
			ImageView imageView = (ImageView) v.findViewById(R.id.userImg);

			long photoId = currentItem.getContact_photo_id();

			// The photo is loaded only when the photo id is not -1, the "PREFS_RESOLVE_PHOTOS"
			// preference (default true) is on, and the item reports a photo; otherwise a
			// placeholder image is shown.
			if (photoId != -1 && Prefs.getBoolean("PREFS_RESOLVE_PHOTOS",true) && currentItem.hasPhoto()) {
				imageView.setImageURI(getContactPhotoUri(photoId));
			} else {
				imageView.setImageResource(R.drawable.ic_anon_new);
			}

			TextView sectionTextView = (TextView) resultView.findViewById(R.id.sectionTextView);

			// The header letter follows the same rule as the divider pass: upper-cased initial, or
			// "#" for a non-letter.
			if (currentItem.getHas_divider() == 1) {
				sectionTextView.setVisibility(View.VISIBLE);
				char firstChar = Character.toUpperCase(currentItem.getName().charAt(0));
				if (Character.isLetter(firstChar)) {
					sectionTextView.setText(String.valueOf(firstChar));
				} else {
					sectionTextView.setText("#");
				}
			} else {
				sectionTextView.setVisibility(View.GONE);
			}

			nickNameView.setText(currentItem.getName());

        	return resultView;
		} catch (Exception e) {
    		return resultView;
		}
    }

	private void sort(List<PhoneContactItem> phoneList) {

		Collections.sort(phoneList, new Comparator<PhoneContactItem>() {

			@Override
			public int compare(PhoneContactItem lhs, PhoneContactItem rhs) {
				// Uses case-insensitive comparison, so "a" and "A" sort together.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
	}


	/**
	 * Sorts the displayed list by name, then flags each contact whose upper-cased initial differs
	 * from the one before; non-letter initials all become '#'. The '*' seed never matches, so the
	 * first contact always gets a divider. Sorted "3com, alice, Ann, Bob" gives flags 1, 1, 0, 1.
	 * A contact whose name throws, for example an empty one, keeps its old flag.
	 */
	private void processCurrentPhoneDeviders() {

		sort(mFiltered);
		char lastChar = '*';

		for (int i = 0; i < mFiltered.size(); i++) {

			try {
				PhoneContactItem contact = mFiltered.get(i);

				char currentChar = Character.toUpperCase(contact.getName().charAt(0));

				if (!Character.isLetter(currentChar)) {
					currentChar = '#';
				}

				if (lastChar != currentChar) {
					lastChar = currentChar;
					contact.setHas_divider(1);
				} else {
					contact.setHas_divider(0);
				}

			} catch (Exception e) {

			}
		}
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new NameFilter();
		}
		return mFilter;
	}

	private class NameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence filter) {
			FilterResults results = new FilterResults();
			// Filtering runs on the Filter's worker thread; an empty or null query returns a copy
			// of every contact.
			String filterString = filter == null ? null : filter.toString().toLowerCase();
			if (filterString == null || filterString.length() == 0){

				ArrayList<PhoneContactItem> list = new ArrayList<PhoneContactItem>(mItems);

				results.values = list;
				results.count = list.size();
			} else {
				// This cast requires the source list to be an ArrayList.
				ArrayList<PhoneContactItem> list = (ArrayList<PhoneContactItem>) mItems;

				int count = list.size();
				ArrayList<PhoneContactItem> filtered  = new ArrayList<PhoneContactItem>();
				PhoneContactItem c;

				for (int i = 0; i < count; i++) {
					c = list.get(i);
					// Case-insensitive substring match, so "nn" matches both "Ann" and "Jenny".
					if (c.getName().toLowerCase().contains(filterString)) {
						filtered.add(c);
					}
				}

				results.values = filtered;
				results.count = filtered.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence c,FilterResults results) {
			mFiltered.clear();
			mFiltered.addAll((ArrayList<PhoneContactItem>) results.values);

			// Dividers are recomputed because a filtered subset can change which contact begins
			// each letter group.
			processCurrentPhoneDeviders();
			notifyDataSetChanged();
		}
	}

}
