/*
 * Shows the account's billing history as a list with editable from/to date bounds. Creating the
 * view starts a history request; each successful response rebuilds the item list, widens the
 * stored range to cover the returned dates and refreshes the date labels and list adapter. Picking
 * a date in either label's dialog records it through onDateSet and requests the history again.
 * Taps on a row's invoice or summary come back through BillingInterface and open a web activity.
 */
package com.tallerex.mobile.fragments;

import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.BillingItem;
import com.tallerex.mobile.interfaces.BillingInterface;
import com.tallerex.mobile.widgets.BillingAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingFragment extends SecondaryFragment implements View.OnClickListener, BillingInterface,
        DatePickerDialog.OnDateSetListener {

    private ListView mListView;
    /**
     * Created on the first successful response and then cleared and refilled on each later one, so
     * the adapter can keep the same list.
     */
    private List<BillingItem> mItems;
    private BillingAdapter mAdapter;

    private TextView fromTv;
    private TextView toTv;

    /**
     * Request parameters in the MM/dd/yyyy form of format; they stay "0" and are sent as "0" until
     * a date is picked or a response supplies one.
     */
    private String fromdate = "0";
    private String todate = "0";
    
    /**
     * Parsed counterparts of fromdate and todate; null until the user picks a date or a response
     * item's date parses.
     */
    private Date fromD, toD;

    /**
     * Used both to parse each item's Date field and to format the request parameters and labels,
     * so all three share the MM/dd/yyyy form.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    //id of the date view whose picker is open, -1 if none
    private int dateClicked = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The history is requested before the view is returned, at first with both bounds still
        // "0".
        mRootElement =  inflater.inflate(R.layout.frgm_billing_hist, null);
        mListView = mRootElement.findViewById(R.id.billing_list_view);
        fromTv = mRootElement.findViewById(R.id.billing_from);
        toTv = mRootElement.findViewById(R.id.billing_to);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        fromTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(true);
				// Runs right after show(), before the user can pick, so onDateSet can tell which
				// label opened the dialog.
				dateClicked = v.getId();
			}
		});
        toTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(false);
				dateClicked = v.getId();
			}
		});

        loadBillingHistory();
        return mRootElement;
    }
    
    /**
     * shows date picker
     * @param isFrom - whether date from picker (true) or to.
     */
    private void showDatePicker(boolean isFrom){
    	Calendar c = Calendar.getInstance();
    	// The dialog opens on the label's current date, or on today when none is known yet.
    	Date current = isFrom?fromD:toD;
    	if(current != null) c.setTime(current);
    	DatePickerDialog dateDialog = new DatePickerDialog(getMainActivity(), this,
    			c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
    	dateDialog.show();
    }

    private void loadBillingHistory() {
        getMainActivity().showTransparrentDialog();

	    // A local copy, so the one-day shift below changes only what is sent and not the stored
	    // field or its label.
	    String todate = this.todate;

	    if(toD != null) {
		    Calendar c = Calendar.getInstance();
		    c.setTime(toD);
		    //add 1 day to view billing records for selected to day
		    c.add(Calendar.DATE, 1);
		    Date realTo = c.getTime();
		    todate = format.format(realTo);
	    }
        getMainActivity().getApiClient().getBillingHistory(fromdate, todate, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log(null, "Api", " Response success: AccountBillingHistory; " + content);
                // On a repeat load the list is emptied and the old adapter told so; with an empty
                // response array nothing is added and the list shows empty.
                if(mItems != null) {
                    mItems.clear();
                    if(mAdapter!=null) mAdapter.notifyDataSetChanged();
                } else {
                    mItems = new ArrayList<BillingItem>();
                }
                try {
                    JSONArray mainarray = new JSONArray(content);
                    for(int i = 0; i < mainarray.length(); i++) {
                        try {
                            JSONObject obj = mainarray.getJSONObject(i);
                            BillingItem item = new BillingItem();
                            item.setCurrency(obj.getString("Currency"));
                            item.setDate(obj.getString("Date"));
                            try{
                                Date date = format.parse(item.getDate());
                                // The range only widens: fromD moves earlier and toD later when an
                                // item falls outside them; picked bounds are never narrowed here.
                                if(fromD == null) {
                                	fromD = (Date) date.clone();
                                } else if(fromD.after(date)){
                                	fromD = (Date) date.clone();
                                }

                                if(toD == null) {
                                	toD = (Date) date.clone();
                                } else if(toD.before(date)){
                                	toD = (Date) date.clone();
                                }
                            }catch(ParseException e){
                            	e.printStackTrace();
                            }
                            item.setInvoiceURL(obj.getString("InvoiceURL"));
                            item.setOrderSummaryId(obj.getString("OrderSummaryId"));
                            item.setPackageDescription(obj.getString("PackageDescription"));
                            item.setPaymentAmount(obj.getString("PaymentAmount"));
                            item.setPaymentType(obj.getString("PaymentType"));
                            mItems.add(item);
                        } catch (JSONException e) {
                            TallerexLogger.log(null, "JSON", "failed parsing item");
                        }
	                    // Runs once per item, so after the loop the labels show the range widened
	                    // over every item and the adapter holds the full list.
	                    fromdate = format.format(fromD);
	                    BillingFragment.this.todate = format.format(toD);
	                    fromTv.setText(fromdate);
	                    toTv.setText(BillingFragment.this.todate);
                        initBillingAdapter();
                    }
                } catch (JSONException e) {
                    TallerexLogger.log(null, "JSON", "failed parsing array");
                }
                // Hidden on every success path, including when the response is not a JSON array.
                getMainActivity().hideTransparrentDialog();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", " Response fail: AccountBillingHistory; " + content);
                // Also hidden on failure, so the dialog opened by loadBillingHistory is always
                // closed.
                getMainActivity().hideTransparrentDialog();
            }
        });
    }

    private void initBillingAdapter() {
        mAdapter = new BillingAdapter(getMainActivity(), mItems, this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener; it leaves the fragment.
        if(v.getId() == R.id.back_view) {
            getMainActivity().popFragments();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.billing_title);
    }

    @Override
    public void onInvoiceClicked(String url) {
        // The invoice URL from the billing item is opened directly in the web activity.
        getMainActivity().openWebActivity(url,
                getString(R.string.billing_invoice_title), true);
    }

    @Override
    public void onSummaryClicked(String id) {
        // The summary is fetched as JSON whose OrderHTML field holds a page, which is then shown
        // from a local file.
        getMainActivity().getApiClient().getOrderSummaryById(id, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log(null, "Api", " Response success: GetOrderSummaryById; " + content);
                File root = getMainActivity().getFilesDir();
                // The same file name is reused, so each summary overwrites the previous one in app
                // storage.
                File file = new File(root, "summary.html");
                try {
                    FileOutputStream stream = new FileOutputStream(file);
                    boolean success = true;
                    try {
                        JSONObject obj = new JSONObject(content);
                        stream.write(obj.getString("OrderHTML").getBytes());
                    } catch (Exception e) {
                        success = false;
                    } finally {
                        // The stream is closed whether or not the JSON could be read.
                        stream.close();
                    }
                    // The page is opened only when OrderHTML was found and written; otherwise
                    // nothing is shown.
                    if(success) {
                        getMainActivity().openWebActivity(Uri.fromFile(file).toString(),
                                getString(R.string.billing_summary_title), true);
                    }
                } catch (IOException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", " Response fail: GetOrderSummaryById; " + content);
            }
        });
    }

	@Override
	public void onDateSet(DatePicker arg0, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// The month is zero-based, as the picker supplies it, and the calendar keeps the current
		// time of day.
		c.set(year, month, day);
		if(dateClicked == R.id.billing_from) {
			fromD = c.getTime();
			fromdate = format.format(fromD);
			fromTv.setText(fromdate);
		} else if(dateClicked == R.id.billing_to) {
			toD = c.getTime();
			todate = format.format(toD);
			toTv.setText(todate);
		}
		// Reset so that a later onDateSet without a label tap changes neither bound.
		dateClicked = -1;
		// Reloads with the new bound; the other bound keeps its stored value or "0".
		loadBillingHistory();
	}
}
