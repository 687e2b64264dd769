/*
 * Lists packages as rows, each showing the first product's phone number. getView first shows the
 * number as stored, then parseNumberTask replaces it with a "(+country) national" form built on a
 * background thread. Each TextView is tagged with its package, so a late result only lands on a
 * row that still shows that package. getStatus is a static helper that maps a package's status to
 * display text.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.Product;

import java.util.List;

/**
 * The rows come from mItems rather than the ArrayAdapter's own storage, which is why getCount is
 * overridden.
 */
public class PackageSelectionAdapter extends ArrayAdapter<Void> {

	private Activity mActivity;
	private List<Package> mItems;
	private View.OnClickListener mInfoListener;
	private LayoutInflater dieInflater;
	private String cancelationStatusText;
	private String statusEnable = "";

	private Typeface faceReg;

	public PackageSelectionAdapter(Activity ctx, List<Package> data) {
		super(ctx, 0);
		mItems = data;
		dieInflater = LayoutInflater.from(ctx);
		mActivity = ctx;

		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();

		statusEnable = mActivity.getString(R.string.status_active);
		cancelationStatusText = mActivity.getString(R.string.cancelation_cancel);
	}

	public void setInfoClickListener(View.OnClickListener listener) {
		mInfoListener = listener;
	}

	@Override
	public int getCount() {
		// A null list gives an empty list instead of a crash.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and its text and tag are overwritten below.
		View item = convertView;
		if (item == null) {
			item = dieInflater.inflate(R.layout.item_caller_blue_simple, null);
		}

		Package mItem = mItems.get(position);

		TextView textName = (TextView) item.findViewById(R.id.txtv_name);

		textName.setTypeface(faceReg);

		// Any exception, such as a package with no products, leaves the row with whatever text it
		// already had.
		try {
			textName.setText(mItem.getProduct().get(0).getDID());
			parseNumberTask(mItem, textName);
		} catch (Exception e) {

		}

		return item;
	}

	public static String getStatus(Package pack, String statusEnable, String cancelStatus) {
		boolean cancel = false;

		String status = pack.getStatus();
		String date = pack.getExpirationDate();

		// If the expiration and final dates differ, the package's own status is kept; if they are
		// equal, it is replaced by cancelStatus.
		if (!date.equals(pack.getFinalDate()))
			cancel = true;

		if (!cancel)
			status = cancelStatus;

		// Only the exact value "Enable" is swapped for the localized active text.
		if (status.equals("Enable"))
			status = statusEnable;

		return status;
	}

	private void parseNumberTask(final Package pack, final TextView textView) {
		// The tag records which package this view shows now; getView on a recycled view overwrites
		// it.
		textView.setTag(pack);
		new Thread(new Runnable() {
			@Override
			public void run() {

				Product prod = pack.getProduct().get(0);

				String isoSource = prod.getDIDLocationISO();
				String number = prod.getDID();

				try {

					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					// The product's ISO code goes through App.iso3TOiso2 to get the region that
					// libphonenumber's parse uses.
					final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, App.iso3TOiso2(isoSource));

					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String _number = "";
								PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
								phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
								StringBuilder sb = new StringBuilder();
								sb.append("" + phoneNumber.getNationalNumber());
								// For example, country code 1 and national number 2025550100 give
								// "(+1) 2025550100".
								_number = "(+" + phoneNumber.getCountryCode() + ") " + sb.toString();

								// This identity check drops the result if the view was recycled to
								// another package in the meantime.
								if (textView.getTag() == pack)
									textView.setText(_number);
							}
						});
					}
				} catch (Exception e) {
					// If parsing fails, the number stays as stored.
					e.printStackTrace();
				}

			}
		}).start();
	}
}
