/*
 * Shows countries as rows of flag and name and narrows them by a name prefix. The full list from
 * the constructor stays in countries, while mFiltered holds the visible subset. getCount, getView
 * and getItemByPos all read mFiltered, so every position refers to a filtered row. NameFilter
 * builds a new subset from countries on each query, and publishResults copies it into mFiltered
 * before notifying the view.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.content.res.Resources;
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
import com.tallerex.mobile.data.models.DidCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DIDCountriesAdapter extends ArrayAdapter<Void>{


    private List<DidCountry> countries;
    private List<DidCountry> mFiltered;

    private LayoutInflater layoutInflater;

    private Activity mActivity;

    private Typeface faceReg;
    private NameFilter mFilter;




    /**
     * mFiltered starts as a copy of all countries, so every row shows before any filtering. groups
     * must be non-null here because addAll reads it.
     */
    public DIDCountriesAdapter(Activity context,  List<DidCountry> groups) {
        super(context, 0);
        this.countries = groups;
        this.layoutInflater = LayoutInflater.from(context);
        this.mActivity = context;
        faceReg = ((App) this.mActivity.getApplication()).getGotic3Typeface();

        mFiltered = new ArrayList<DidCountry>();
        mFiltered.addAll(groups);
    }

    @Override
    public int getCount() {
        if(null == mFiltered){
            return 0;
        }
        return mFiltered.size();
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {

        DidCountry c = null;

        // if convertView is null then inflate the appropriate layout file
        if (v == null) {
            // Recycled rows reuse their inflated layout; only the flag and the name are rebound
            // below.
            v = layoutInflater.inflate(R.layout.item_countries_list, null);
        }

        c = mFiltered.get(position);

        TextView countryTextView = (TextView) v.findViewById(R.id.countryTextView);
        ImageView countryFlagIcon = (ImageView) v.findViewById(R.id.countryFlagIcon);

        // The flag is looked up by a drawable name derived from the country code, so each code
        // needs a drawable with that lowercased name.
        countryFlagIcon.setImageResource(getCurrentCountryFlag(c.getCountryCode()));
        countryTextView.setText(c.getCountryName());
        countryTextView.setTypeface(faceReg);
        return v;
    }

    /**
     * Maps a country code to a drawable resource by name; for example, "US" becomes "drawable/us"
     * in the app's package. getIdentifier returns 0 when no such drawable exists, and -1 is
     * returned when no Activity is held.
     */
    public int getCurrentCountryFlag(String countryCode){
        int flagResourceId = -1;

        if (mActivity != null){
            Resources r = mActivity.getResources();
            String flagName = countryCode.toLowerCase(Locale.ROOT);
            String name = "drawable/" + flagName;
            flagResourceId = r.getIdentifier(name, null, mActivity.getPackageName());

        }
        return flagResourceId;
    }

    /**
     * Positions come from the filtered list, so a ListView click position maps to the row the user
     * actually saw.
     */
    public DidCountry getItemByPos(int pos){
        return mFiltered.get(pos);
    }

    @Override
    public Filter getFilter() {
        // One NameFilter is created on first use and reused for later calls.
        if (mFilter == null) {
            mFilter = new NameFilter();
        }
        return mFilter;
    }


    private class NameFilter extends Filter {

        /**
         * Filter runs this off the UI thread. It reads only countries and leaves mFiltered to
         * publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // We implement here the filter logic
            if (prefix == null || prefix.length() == 0) {
                // No filter implemented we return all the list
                ArrayList<DidCountry> contryToFilter = new ArrayList<DidCountry>(countries);
                // An empty or null prefix restores the full list as a fresh copy.
                results.values = contryToFilter;
                results.count = contryToFilter.size();
            }
            else {

                // We perform filtering operation
                String prefixString = prefix.toString().toLowerCase();
                final ArrayList<DidCountry> list = (ArrayList<DidCountry>) countries;

                final int count = list.size();
                final ArrayList<DidCountry> nlist = new ArrayList<DidCountry>();
                DidCountry filterableString ;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);

                    // Matching ignores case and is anchored at the start of the name: the prefix
                    // "ge" keeps "Germany" but not "Algeria".
                    if (filterableString.getCountryName().toLowerCase().startsWith(prefixString)) {
                        nlist.add(filterableString);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered
            mFiltered.clear();
            // Filter calls this on the UI thread. The contents of mFiltered are replaced in place,
            // so the adapter keeps reading the same list object.
            mFiltered.addAll((ArrayList<DidCountry>) results.values);
            notifyDataSetChanged();
        }
    }
}
