/*
 * Lists access countries in a ListView row by row, each with a flag image looked up by the
 * country's ISO3 code and either the country name or a region label. The constructor copies the
 * given list into mFiltered, and all of getCount, getView and getItemByPos read that copy, so
 * positions always refer to the rows on screen. NameFilter rebuilds the visible rows from the full
 * countries list and writes them back into mFiltered before asking the list to redraw.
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
import com.tallerex.mobile.data.models.AccessCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to fill list of AccessCountries into listview with custom AccessCountriesAdapter
 */

public class AccessCountriesAdapter extends ArrayAdapter<Void> {
	private LayoutInflater layoutInflater;
	private List<AccessCountry> countries;
	private Activity mActivity;
	private Typeface faceReg;
    /**
     * The visible rows; it starts as a copy of the full list and is replaced by each filter
     * result.
     */
    private List<AccessCountry> mFiltered;
    private NameFilter mFilter;
    /**
     * When true, rows show the region name followed by the short number in parentheses instead of
     * the country name.
     */
    private boolean isRegions = false;

    public AccessCountriesAdapter(Activity activity, List<AccessCountry> objects, boolean isRegions){
		// A resource id of 0 is passed because getView inflates its own layout, and the items come
		// from mFiltered rather than from ArrayAdapter's own storage.
		super(activity, 0);
		this.countries = objects;
		this.layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
        mFiltered = new ArrayList<>();
        mFiltered.addAll(objects);
        this.isRegions = isRegions;
	}
	
	@Override
	public int getCount() {
		if(mFiltered == null)
			return 0;
		return mFiltered.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;	
		if (v == null) {
			// A recycled row is reused as is, so every field below is set again on each call.
			v = layoutInflater.inflate(R.layout.item_countries_list, null);
		}
		
		final AccessCountry country = mFiltered.get(position);

        TextView countryName = (TextView)v.findViewById(R.id.countryTextView);
        ImageView flag = (ImageView)v.findViewById(R.id.countryFlagIcon);
        flag.setImageResource(getCurrentCountryFlag(country.getCountryISO3()));
        if(!isRegions) {
            countryName.setText(country.getCountryName());
        } else{
            countryName.setText(country.getRegionName() + " (" +country.getDIDShortNumber() + ")" );
        }
		countryName.setTypeface(faceReg);
		return v;
	}

    /**
     * Turns the ISO3 code into a drawable name, so "DEU" looks up "drawable/deu" in the app
     * package; getIdentifier gives 0 when no such drawable exists, and -1 comes back only when
     * there is no activity.
     */
    public int getCurrentCountryFlag(String currentCountryIso3){
        if(mActivity != null) {
            return mActivity.getResources().getIdentifier("drawable/" + currentCountryIso3.toLowerCase(Locale.ROOT), null, mActivity.getPackageName());
        }
        return -1;
    }

    public AccessCountry getItemByPos(int pos){
        return mFiltered.get(pos);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every caller shares one filter.
        if (mFilter == null) {
            mFilter = new NameFilter();
        }

        return mFilter;
    }

    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering (CharSequence constraint){
            FilterResults results = new FilterResults();

            String testStr = constraint == null ? null : constraint.toString().toLowerCase();

            // A null or empty query restores a copy of the full list.
            if (testStr == null || testStr.length() == 0) {
                ArrayList<AccessCountry> list = new ArrayList<AccessCountry>(countries);
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<AccessCountry> all = (ArrayList<AccessCountry>) countries;
                int count = all.size();
                ArrayList<AccessCountry> newValues = new ArrayList<AccessCountry>();

                for (int i = 0; i < count; i++) {
                    AccessCountry country = all.get(i);
                    // This is a case-insensitive prefix match on the country name, used in region
                    // mode too; for example "ge" keeps "Germany" and "Georgia" but not "Nigeria".
                    if (country.getCountryName().toLowerCase().startsWith(testStr))
                        newValues.add(country);
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings ("unchecked")
        @Override
        protected void publishResults (CharSequence constraint, FilterResults results){
            // The list is cleared and refilled in place, so the adapter keeps the same list object
            // before notifyDataSetChanged redraws the rows.
            mFiltered.clear();
            mFiltered.addAll((ArrayList<AccessCountry>) results.values);
            notifyDataSetChanged();
        }
    }
}
