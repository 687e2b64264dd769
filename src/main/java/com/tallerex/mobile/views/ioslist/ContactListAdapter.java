/*
 * ArrayAdapter for PhoneContactItem rows in which subclasses supply only populateDataForRow;
 * getView handles inflation and reuse.
 */
package com.tallerex.mobile.views.ioslist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tallerex.mobile.data.models.PhoneContactItem;

import java.util.List;

/**
 * A contact list adapter: each row is inflated from the row layout (or recycled) and filled by
 * populateDataForRow.
 */
public abstract class ContactListAdapter extends ArrayAdapter<PhoneContactItem> {

    private final int mRowLayout;
    private final LayoutInflater mInflater;

    public ContactListAdapter(Context context, int rowLayoutRes, List<PhoneContactItem> items) {
        super(context, rowLayoutRes, items);
        mRowLayout = rowLayoutRes;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Called for every row shown, including recycled ones, so implementations must set every part
     * of the cell.
     */
    public abstract void populateDataForRow(View cellView, PhoneContactItem rowItem, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with parent but without attaching gives the row the parent's layout params;
        // the list adds the row itself.
        View row = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
        populateDataForRow(row, getItem(position), position);
        return row;
    }
}
