/*
 * Shows call prices for one country, whose name and code come from the arguments. Offline,
 * startUpdater shows the CountryPrice rows cached for that code; online, it waits about 400 ms in
 * an AsyncTask and then requests prices for the upper-cased code, unless the fragment has stopped.
 * A successful response replaces that country's cached rows, tags each row with the name and code,
 * and fills the list. onStop sets isExit, which makes pending work skip its updates; onStart
 * starts a fresh load when it finds isExit set.
 */
package com.tallerex.mobile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.CountryPrice;
import com.tallerex.mobile.widgets.CountryPriceAdapter;

import java.util.List;

public class CountryPriceFragment extends SecondaryFragment implements View.OnClickListener {

    //region PROPS
    private String mCountryIso;
    /**
     * Shown as the title and written into each saved row; mCountryIso is the key for the iso = ?
     * queries.
     */
    private String mCountryName;
    private ListView mListView;
    private View mLoadProgress;
    /**
     * True from onStop until the next onStart or onCreateView.
     */
    private boolean isExit;

    private CountryPriceAdapter mAdapter;
    private List<CountryPrice> mItems;
    //endregion

    //region INIT
    public static CountryPriceFragment createInstanse(String name, String id) {
        // The name comes first and the id second; the id becomes mCountryIso.
        CountryPriceFragment fragment = new CountryPriceFragment();

        Bundle args = new Bundle();
        args.putString("ARG_ID", id);
        args.putString("ARG_NAME", name);
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, both values become empty strings rather than null, so toUpperCase and
        // the queries still get a string.
        try {
            mCountryIso = getArguments().getString("ARG_ID");
            mCountryName = getArguments().getString("ARG_NAME");
        } catch (Exception e) {
            mCountryIso = "";
            mCountryName = "";
        }

    }
    //endregion

    //region BASEEMBED
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_country_price_list, null);
        mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        ((TextView)mRootElement.findViewById(R.id.title)).setText(mCountryName);

        // Reset before loading; because it is false here, the following onStart does not start a
        // second load.
        isExit = false;
        startUpdater();

        getMainActivity().getAnaliticsManager().trackEvent("Rates");

        return mRootElement;
    }

    private void startUpdater() {
        boolean isConnection = getMainActivity().checkConnection();
        TallerexLogger.log("Rates", "Api", "Internet connection: " + isConnection + " Before GetCountryPrice");

        // Offline, the cached rows are shown, possibly none, and nothing is requested.
        if (!isConnection) {
            hideProgress();
            mItems = Select.from(CountryPrice.class).where("iso = ?", mCountryIso).fetch();
            mAdapter = new CountryPriceAdapter(getMainActivity(), mItems, getMainActivity().getUserInfo().getCurrency());
            mListView.setAdapter(mAdapter);
            return;
        } else {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The sleep runs on the background thread and onPostExecute runs on the
                        // main thread, so fillPrices starts from there.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    if (!isExit)
                        fillPrices(mCountryIso);
                }

            };
            task.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a start that follows an onStop restarts the load.
        if (isExit) {
            isExit = false;
            startUpdater();
        }
    }

    @Override
    public void onStop() {
        isExit = true;
        super.onStop();
    }

    private void hideProgress()
    {
        // After onStop, late callbacks leave the progress view untouched.
        if (mLoadProgress != null && !isExit) {
            mLoadProgress.setVisibility(View.GONE);
        }
    }

    private void fillPrices(String iso)
    {
        getMainActivity().getApiClient().getCountriesPrice(iso.toUpperCase(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log("Rates", "Api", "GetCountryPrice Response success: " + content);

                // A response that arrives after onStop is logged but discarded, without touching
                // the cache or the views.
                if (isExit)
                    return;

                List<CountryPrice> list = ObjParser.parseCountriesPrice(content);

                // Only this country's rows are deleted, then the fresh rows are saved under the
                // same iso.
                Delete.from(CountryPrice.class).where("iso = ?", mCountryIso).execute();

                for (CountryPrice item : list) {
                    item.setCountry(mCountryName);
                    item.setIso(mCountryIso);
                    item.save();
                }
                mItems = list;

                hideProgress();
                mAdapter = new CountryPriceAdapter(getMainActivity(), mItems, getMainActivity().getUserInfo().getCurrency());
                mListView.setAdapter(mAdapter);
            }

            @Override
            public void onFailure(Throwable error, String description) {
                super.onFailure(error, description);
                TallerexLogger.log("Rates", "Api", "GetCountryPrice Response fail: " + description);
                // On failure only the progress is hidden; the list keeps whatever adapter it
                // already had.
                hideProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
        }
    }
    //endregion

    @Override
    public String getTitle() {
        return getString(R.string.title_countries);
    }

}
