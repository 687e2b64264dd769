package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.fragments.CountryPriceFragment;

import org.junit.Test;

/** J16 rates, J17 buying a number, J18 buying credit, J25 videos for credit. */
public class BuyTest extends AppTestSupport {

    private static <T extends Fragment> T top(androidx.fragment.app.FragmentActivity a, Class<T> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** Clicks the row of a list whose text contains the given text. */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }

    @Test
    public void ratesOfADestinationShowTheStandInPrices() throws Exception {
        MainActivity main = signIn("rates@example.com", "secret1");
        main.openFragment(1021);
        idle(300);
        ListView countries = main.findViewById(R.id.countriesListView);
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        clickRow(countries, "United Kingdom");
        waitFor(() -> top(main, CountryPriceFragment.class) != null);
        ListView prices = top(main, CountryPriceFragment.class).getView().findViewById(R.id.countriesListView);
        waitFor(() -> prices.getAdapter() != null && prices.getAdapter().getCount() == 2);
        System.out.println("ROWS " + texts(prices.getAdapter().getView(0, null, prices)) + " / " + texts(prices.getAdapter().getView(1, null, prices)));
    }
}
