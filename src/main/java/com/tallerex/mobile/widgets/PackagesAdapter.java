/*
 * Lists a user's DID packages as rows, each with a country flag, the number and a colored status,
 * and passes taps on to listeners set from outside. The constructor filters the given list in
 * place and caches the typeface and three status strings that getView hands to the static
 * getStatus and getStatusColor. getView first shows the raw DID, then parseNumberTask replaces it
 * with a formatted number built on a background thread. Both click handlers put the row position
 * in the clicked view's tag before forwarding, so a listener reads the position from that tag.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.Product;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PackagesAdapter extends ArrayAdapter<Void> {

    /**
     * The same list object passed to the constructor, already reduced to DID packages.
     */
    private List<Package> mItems;
    private Activity mActivity;
    private LayoutInflater layoutInflater;
    private Typeface faceReg;
    private OnClickListener mInfoListener;
    private OnClickListener mGeneral;

    private String statusEnable = "";
    private String cancelationStatusText;
    private String frozenStatusText;

    public PackagesAdapter(Activity activity, List<Package> items) {
        // Resource 0 is enough because getView inflates its own layout and getCount reads mItems,
        // so the ArrayAdapter's own storage stays empty.
        super(activity, 0);
        // Keep only DID packages
        Iterator<Package> iterator = items.iterator();
        while (iterator.hasNext()) {
            Package _pack = iterator.next();
            // Only the first product of each package decides, and the match ignores case. Removing
            // through the iterator avoids a ConcurrentModificationException but also shrinks the
            // caller's list.
            if(!_pack.getProduct()
                    .get(0)
                    .getProductType()
                    .equalsIgnoreCase("DID")) {

                iterator.remove();
            }
        }
        mItems = items;
        layoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
        // The cast needs the application class to be App.
        faceReg = ((App) activity.getApplication()).getGotic3Typeface();

        statusEnable = mActivity.getString(R.string.status_active);
        cancelationStatusText = mActivity.getString(R.string.cancelation_cancel);
        frozenStatusText = mActivity.getString(R.string.status_frozen);
    }

    public void setInfoClickListener(OnClickListener listener){
        mInfoListener = listener;
    }

    public void setGeneralClickListener(OnClickListener listener) {
        mGeneral = listener;
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }

        return mItems.size();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.item_package_list, null);

        Package item = mItems.get(position);

        TextView mPhoneTxt = (TextView) convertView.findViewById(R.id.txtv_phone);
        TextView mStatusTxt = (TextView) convertView.findViewById(R.id.txtv_status);

        View btn = convertView.findViewById(R.id.btn_details);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position was captured when the row was bound. Each bind installs a new
                // listener, so a recycled view reports its current row.
                v.setTag(Integer.valueOf(position));
                if (mInfoListener != null) mInfoListener.onClick(v);
            }
        });

        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(Integer.valueOf(position));
                if (mGeneral != null) mGeneral.onClick(v);
            }
        });

        // Set flag to corresponding DID country
        ImageView ivFlag = (ImageView) convertView.findViewById(R.id.imgv_flag);
        try {
            // The flag drawable is looked up by the lowercased ISO code. An exception, such as a
            // missing product or code, is printed and the row is still shown without a new flag.
            ivFlag.setImageResource(getCurrentCountryFlag(item.getProduct().get(0).getDIDLocationISO()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPhoneTxt.setTypeface(faceReg);
        mStatusTxt.setTypeface(faceReg);

        try {
            // The raw DID is shown at once and may be overwritten later by parseNumberTask with
            // the formatted form.
            mPhoneTxt.setText(item.getProduct().get(0).getDID());
            mStatusTxt.setText(getStatus(item, statusEnable, cancelationStatusText, frozenStatusText));
            mStatusTxt.setTextColor(getStatusColor(mActivity, item));

            parseNumberTask(item, mPhoneTxt);

        } catch (Exception ex) {
        }

        return convertView;
    }

    /**
     * Builds a resource name such as "drawable/us" from "US" and asks Resources.getIdentifier for
     * its id, which is 0 when no such drawable exists. Without an activity it returns -1.
     */
    private int getCurrentCountryFlag(String countryCode) {
        if (mActivity != null) {
            return mActivity.getResources().getIdentifier("drawable/" + countryCode.toLowerCase(Locale.ROOT), null, mActivity.getPackageName());
        }

        return -1;
    }

    /**
     * Any status other than "Enable" gives the frozen text. "Enable" gives the active text, unless
     * the expiration date equals the final date, which gives the cancel text.
     */
    public static String getStatus(Package _pack, String enabled, String canceled, String frozen) {
        String status = frozen;

        if (_pack.getStatus().equals("Enable")) {
            status = enabled;
            if (_pack.getExpirationDate().equals(_pack.getFinalDate())) {
                status = canceled;
            }
        }

        return status;
    }

    /**
     * Follows the same branches as getStatus: red for frozen, green for active, orange when
     * expiration equals final date.
     */
    public static int getStatusColor(Context context, Package _pack) {
        String status = _pack.getStatus();
        int color = context.getResources().getColor(R.color.red);
        if (status.equals("Enable")) {
            color = context.getResources().getColor(R.color.green);
            if (_pack.getExpirationDate().equals(_pack.getFinalDate())) {
                color = context.getResources().getColor(R.color.orange_anti_blue_new);
            }
        }

        return color;
    }

    private void parseNumberTask(Package _pack, final TextView _textView){
        // The tag records which package the view currently shows. A rebind of a recycled view
        // replaces it, and the UI-thread check below then drops the older result.
        _textView.setTag(_pack);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Product _product = _pack.getProduct().get(0);
                final String loc = _product.getDIDLocationISO();
                String phone = _product.getDID();

                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, App.iso3TOiso2(loc));

                    // For country code 44 and national number 2071234567 this builds "(+44)
                    // 2071234567".
                    final String s = "("+ new StringBuilder("+").append(phoneNumber.getCountryCode())+") "+phoneNumber.getNationalNumber();
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reference comparison, so the text is set only if the view
                                // still shows this exact package.
                                if (_textView.getTag() == _pack) _textView.setText(s);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
