/*
 * Shows billing history rows, each with a date, a payment type and an amount, plus optional
 * summary and invoice buttons. Taps are passed to the BillingInterface given to the constructor.
 * When it is null, taps do nothing.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.BillingItem;
import com.tallerex.mobile.interfaces.BillingInterface;

import java.util.List;

/**
 * Class for displaying billing history
 */

public class BillingAdapter extends ArrayAdapter<Void> {

	private LayoutInflater layoutInflater;
	/**
	 * Rows are read straight from this list, and a null list shows as empty.
	 */
	private List<BillingItem> mItems;
	private Activity mActivity;
	private Typeface faceReg;
	private BillingInterface iface;
	
	public BillingAdapter(Activity activity, List<BillingItem> objects, final BillingInterface iface){
		super(activity, 0);
        this.iface = iface;
		mItems = objects;
		layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
	}
	
	@Override
	public int getCount() {
		if(mItems == null)
			return 0;
		return mItems.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;	
		if (v == null) {
			v = layoutInflater.inflate(R.layout.item_billing_hist, null);
		}
		
		final BillingItem item = mItems.get(position);
		TextView date = (TextView) v.findViewById(R.id.billing_date);
        TextView type = (TextView) v.findViewById(R.id.billing_type);
        TextView price = (TextView) v.findViewById(R.id.billing_sum);

        View invoiceBtn = v.findViewById(R.id.billing_invoice);
        View summaryBtn = v.findViewById(R.id.billing_summary);

        // The summary button shows only for an id that is non-null, non-empty and not "0"; the
        // invoice button below follows the same rule for its URL.
        if(item.getOrderSummaryId() != null && !item.getOrderSummaryId().isEmpty() && !item.getOrderSummaryId().equals("0")){
            summaryBtn.setVisibility(View.VISIBLE);
            summaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped button is tagged with its row position before the interface is
                    // called.
                    view.setTag(position);
                    if(iface != null && item.getOrderSummaryId() != null && !item.getOrderSummaryId().isEmpty())
                        iface.onSummaryClicked(item.getOrderSummaryId());
                }
            });
        } else{
            // INVISIBLE keeps the button's space in the layout, so rows stay aligned. The listener
            // is cleared too, so a recycled row can't fire the previous item's action.
            summaryBtn.setVisibility(View.INVISIBLE);
            summaryBtn.setOnClickListener(null);
        }

        if(item.getInvoiceURL() != null && !item.getInvoiceURL().isEmpty() && !item.getInvoiceURL().equals("0")){
            invoiceBtn.setVisibility(View.VISIBLE);
            invoiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setTag(position);
                    if(iface != null)
                        iface.onInvoiceClicked(item.getInvoiceURL());
                }
            });
        } else{
            invoiceBtn.setVisibility(View.INVISIBLE);
            invoiceBtn.setOnClickListener(null);
        }

        date.setTypeface(faceReg);
		type.setTypeface(faceReg);
        price.setTypeface(faceReg);
        // If a getter throws while the texts are being set, the exception is dropped and the row
        // is still returned.
        try {
            date.setText(item.getDate());
            type.setText(item.getPaymentType());
            // The currency sign goes after the amount, so 25 shows as "25$".
            price.setText(item.getPaymentAmount() + "$");
        } catch(Exception e){
        }
		
		return v;
	}

}
