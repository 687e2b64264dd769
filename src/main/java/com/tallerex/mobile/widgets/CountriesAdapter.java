/*
 * Lists countries with a flag icon and name, and supports prefix filtering by country name. The
 * unfiltered list is kept in countries, and rows are drawn from mFiltered, which starts as a copy
 * and is refilled by NameFilter. Each flag image is found at run time as a drawable named after
 * the lower-cased country code.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountriesAdapter extends ArrayAdapter<Void> {

	private List<Country> countries, mFiltered;
	private LayoutInflater layoutInflater;
	private Activity mActivity;
	private Typeface faceReg;
	private NameFilter mFilter;

	public CountriesAdapter(Activity activity, List<Country> items) {
        super(activity,0);
        countries = items;
        layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		faceReg = ((App) mActivity.getApplication()).getGotic3Typeface();
		mFiltered = new ArrayList<Country>();
		mFiltered.addAll(countries);
    }

    @Override
    public int getCount() {
    	if (mFiltered == null) {
    		return 0;
    	}
		return mFiltered.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        	View resultView = convertView;
        	if (resultView == null) {
        		resultView = layoutInflater.inflate(R.layout.item_countries_list, null);
        	}
        	Country currCountry = mFiltered.get(position);
        	TextView countryName = (TextView) resultView.findViewById(R.id.countryTextView);
        	ImageView flagIcon = (ImageView) resultView.findViewById(R.id.countryFlagIcon);

        	flagIcon.setImageResource(getCurrentCountryFlag(currCountry.getCountryCode()));

        	countryName.setText(currCountry.getCountryName());
        	countryName.setTypeface(faceReg);

        	return resultView;
    }

	/**
	 * Looks up a drawable named after the ISO code; "DE" becomes "drawable/de".
	 * Resources.getIdentifier returns 0 when no such drawable exists, and this method returns -1
	 * when no activity is set. Lower-casing with Locale.ROOT keeps the resource name independent
	 * of the device language.
	 */
	public int getCurrentCountryFlag(String countryISO) {
		int resource_id = -1;
		if ( mActivity != null ) {

			String countryFlag = "drawable/" + countryISO.toLowerCase(Locale.ROOT);

			resource_id = mActivity.getResources().getIdentifier(
					countryFlag, null, mActivity.getPackageName());
		}
		return resource_id;
	}

	public Country getItemByPos(int pos) {
    	return mFiltered.get(pos);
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
			String filterString = filter == null ? null : filter.toString().toLowerCase();
			// An empty or null query restores a copy of every country in source order.
			if (filterString == null || filterString.length() == 0){

				ArrayList<Country> list = new ArrayList<Country>(countries);

				results.values = list;
				results.count = list.size();
			} else {
				// This cast requires the source list to be an ArrayList.
				ArrayList<Country> list = (ArrayList<Country>) countries;

				int count = list.size();
				ArrayList<Country> filtered  = new ArrayList<Country>();
				Country c;

				for (int i = 0; i < count; i++) {
					c = list.get(i);
					// Only names that start with the query match, ignoring case; "ger" matches
					// "Germany" but not "Algeria".
					if (c.getCountryName().toLowerCase().startsWith(filterString)) {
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
			// The displayed list is refilled in place and keeps the source order, with no
			// re-sorting.
			mFiltered.clear();
			mFiltered.addAll((ArrayList<Country>) results.values);
			notifyDataSetChanged();
		}
	}
}
