/*
 * Lists states with flag icons and supports filtering by name prefix. states holds the full list,
 * while mFiltered holds the rows actually shown. NameFilter builds a new list off the main thread,
 * and publishResults copies it into mFiltered and refreshes the list. getCount, getView and
 * getItemByPos all read mFiltered, so positions always match the displayed rows.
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
import com.tallerex.mobile.data.models.SubLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatesAdapter extends ArrayAdapter<Void>{

	private LayoutInflater layoutInflater;
	private List<SubLocation> states;
	
	private Activity mActivity;
	
	private NameFilter mFilter;
	private Typeface faceReg;
	
	private List<SubLocation> mFiltered;
	
	public StatesAdapter(Activity activ, List<SubLocation> items) {
		super(activ, 0);
		this.states = items;
		this.layoutInflater = LayoutInflater.from(activ);
		this.mActivity = activ;
		
		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
		
		mFiltered = new ArrayList<SubLocation>();
		// A separate copy, so that clearing mFiltered in publishResults leaves the caller's list
		// intact.
		mFiltered.addAll(items);
	}
	
	@Override
	public int getCount() {
		return (null == this.mFiltered) ? 0 : this.mFiltered.size();
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View tv;
		
		if (convertView == null) {
			tv = layoutInflater.inflate(R.layout.item_state, null);
		} else {
			tv = convertView;
		}
		SubLocation code = mFiltered.get(position);
		
		TextView txtv_code = (TextView) tv.findViewById(R.id.countryTextView);
		ImageView imgv_code = (ImageView) tv.findViewById(R.id.countryFlagIcon);
		
		// The country name, lowercased, is used as the drawable name; getIdentifier returns 0 when
		// no drawable has that name.
		imgv_code.setImageResource(getCurrentCountryFlag(code.getCountryName()));
		
		String txt = code.getFullName();
		
		txtv_code.setText(txt);
		
		txtv_code.setTypeface(faceReg);
		
		return tv;
	}
	
	/**
	 * For example, "US" looks up "drawable/us" in this app's package; -1 is returned when there is
	 * no activity.
	 */
	public int getCurrentCountryFlag(String ISO){
		if(mActivity != null)
			return mActivity.getResources().getIdentifier("drawable/"+ISO.toLowerCase(Locale.ROOT), null, mActivity.getPackageName());
		else return -1;
	}
	
	/**
	 * pos counts rows of the current filtered list, not of the full list.
	 */
	public SubLocation getItemByPos(int pos){
		return mFiltered.get(pos);
	}

	public Filter getFilter() {
        if (mFilter == null)
            mFilter = new NameFilter();
        return mFilter;
    }
	
	private class NameFilter extends Filter {
	    
		@Override
	    protected FilterResults performFiltering(CharSequence text) {
	        FilterResults results = new FilterResults();
	        // Matching is a case-insensitive prefix test on the full name: "new" keeps "New York"
	        // but not "Delaware".
	        String filterString = text == null ? null : text.toString().toLowerCase();
	        if (filterString == null || filterString.length() == 0) {
	            // An empty or null query restores a copy of every state.
	            ArrayList<SubLocation> list = new ArrayList<SubLocation>(states);
	            results.values = list;
	            results.count = list.size();
	        } else {
	            // Requires the list given to the constructor to be an ArrayList; any other List
	            // type throws ClassCastException here.
	            ArrayList<SubLocation> list = (ArrayList<SubLocation>) states;
	            ArrayList<SubLocation> nlist = new ArrayList<SubLocation>();
	            
	            final int l = list.size();
	            for (int i = 0; i < l; i++) {
	                SubLocation str = list.get(i);
	                
	                if (str.getFullName().toLowerCase().startsWith(filterString))
	                    nlist.add(str);
	            }
	            results.values = nlist;
	            results.count = nlist.size();
	        }
	        return results;
	    }
		
	    @Override
	    protected void publishResults(CharSequence contraint, FilterResults results) {
	        // Contents are replaced in place, so mFiltered keeps the same list object.
	        mFiltered.clear();
	        mFiltered.addAll((ArrayList<SubLocation>)results.values);
	        notifyDataSetChanged();
	    }
	}
	
}
