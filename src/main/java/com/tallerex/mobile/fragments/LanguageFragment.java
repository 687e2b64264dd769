/*
 * Lets the user choose the app language, English or Russian, from a spinner and apply it with a
 * save button. The adapter builds each row from parallel arrays by position and tags the row with
 * its locale code. The selection listener copies that tag into newLocale, and save passes it to
 * the main activity's setLocale. onResume preselects a row from the stored "UserLanguage"
 * preference or, failing that, the device locale. The font is assigned at the end of onCreateView,
 * and getView reads it when rows are drawn.
 */
package com.tallerex.mobile.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;

import java.util.Locale;

public class LanguageFragment extends SecondaryFragment implements View.OnClickListener {

    private Typeface font;
    private String newLocale;
    private Spinner localeSpinner;

    @SuppressLint("ViewHolder")
    private class LocaleSpinnerAdapter extends BaseAdapter {


        /**
         * The three arrays are parallel, with index 0 for English ("en-US") and index 1 for
         * Russian ("ru-RU"). getCount uses only the names' length, so a new language needs an
         * entry in all three, and onResume's index choice depends on this order.
         */
        String localeNames[] = {getResources().getString(R.string.en), getResources().getString(R.string.ru)};
        int localeFlags[] = {R.drawable.usa, R.drawable.rus};
        String localeCodes[] = {"en-US", "ru-RU"};
        LayoutInflater inflater;

        public LocaleSpinnerAdapter() {
            inflater = getLayoutInflater(getArguments());
        }

        @Override
        public int getCount() {
            return localeNames.length;
        }

        /**
         * getItem returns null and getItemId returns 0, so a selection's code is read from the
         * row's view tag and not from the adapter.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Each row carries its locale code as the view tag
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and the recycled view is ignored, which is
            // what the lint suppression above covers.
            view = inflater.inflate(R.layout.item_locale_list, null);
            TextView txtView = (TextView) view.findViewById(R.id.localeTextView);
            ImageView flagIcon = (ImageView) view.findViewById(R.id.localeFlagIcon);
            txtView.setText(localeNames[i]);
            txtView.setTypeface(font);
            flagIcon.setImageResource(localeFlags[i]);
            view.setTag(localeCodes[i]);
            return view;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_lang, null);

        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mRootElement.findViewById(R.id.saveButton).setOnClickListener(this);
        localeSpinner = (Spinner) mRootElement.findViewById(R.id.locale_spinner);
        localeSpinner.setAdapter(new LocaleSpinnerAdapter());

        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null view leaves the previously stored code in place.
                if (view != null)
                    newLocale = (String) view.getTag();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        font = getMainActivity().getGotic3RegTypeFace();
        return mRootElement;
    }

    @Override
    public String getTitle() {
        return getActivity().getResources().getString(R.string.lang);
    }

    @Override
    public void onResume() {
        super.onResume();

        // "unchanged" means no preference has been stored. For example, a stored "ru-RU" starts
        // with "ru" and selects row 1, while a device default of "en_US" selects row 0; any
        // language other than Russian maps to the English row.
        String locale = Prefs.getString("UserLanguage", "unchanged");
        if (locale.equalsIgnoreCase("unchanged"))
            locale = Locale.getDefault().toString();
        localeSpinner.setSelection(locale.startsWith("ru") ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
            case R.id.saveButton:
                TallerexLogger.log("User Profile", "Api", "Internet connection: " + getMainActivity().checkConnection() + " Before save");
                // onClick already runs on the UI thread, so runOnUiThread executes the runnable at
                // once, not later.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setLocale empties the cached tables on a real change. newLocale holds
                        // whatever the last selection event stored, and is null if none has fired.
                        getMainActivity().setLocale(newLocale);
                    }
                });
                break;
        }
    }
}
