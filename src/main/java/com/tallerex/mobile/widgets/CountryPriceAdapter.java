/*
 * Renders a list of CountryPrice entries as rows showing a description and a price. It reads from
 * the list handed to the constructor, not from ArrayAdapter's own storage. getCount and getView
 * both index that list, so the row count and the rows stay in step. The currency symbol and the
 * typeface are fixed once, at construction.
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
import com.tallerex.mobile.data.models.CountryPrice;

import java.util.List;

public class CountryPriceAdapter extends ArrayAdapter<Void>{


    private List<CountryPrice> countries;

    private LayoutInflater layoutInflater;

    private Activity context;

    private Typeface faceReg;

    private String currency;

    /**
     * The Activity serves both layout inflation and access to the App instance that holds the
     * shared typeface. A null currency falls back to "$".
     */
    public CountryPriceAdapter(Activity context,  List<CountryPrice> groups, String currency) {
        super(context, 0);
        this.countries = groups;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        faceReg = ((App) this.context.getApplication()).getGotic3Typeface();
        this.currency = currency;
        if (currency == null){
            this.currency = "$";
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        if(null == countries){
            return 0;
        }
        return countries.size();
    }


    /**
     * Swaps the backing list and tells attached views to redraw, so getCount and getView see the
     * new entries.
     */
    private void updateItems(List<CountryPrice> src){
        this.countries = src;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {

        CountryPrice c = null;

        // if convertView is null then inflate the appropriate layout file
        if (v == null) {
            // Only new rows are inflated; recycled views keep their layout and just get new text
            // below.
            v = layoutInflater.inflate(R.layout.item_countriy_price, null);
        }

        c = countries.get(position);

        TextView countryTextView = (TextView) v.findViewById(R.id.countryTextView);
        TextView countryPrice = (TextView) v.findViewById(R.id.countryPrice);

        // The price follows the symbol with three decimals. For example, a null currency and a
        // price of 1.5 give "$1.500" in a locale that uses a dot as the decimal separator.
        countryPrice.setText(currency + String.format("%.3f", c.getPriceExact_USD()));

        countryTextView.setText(c.getPriceDescription());
        countryTextView.setTypeface(faceReg);
        return v;
    }

}
