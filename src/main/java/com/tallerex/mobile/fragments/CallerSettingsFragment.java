/*
 * Lets the user choose which caller ID their outgoing calls present. The CLI manager loads the
 * caller options asynchronously, and each result rebuilds the list adapter. Tapping a row sends a
 * mode code, and for ordinary number rows that row's phone, through syncCallerID. Success and
 * failure both reload the list. The info button on a row explains that choice in a popup. The
 * screen also stores the "ask before calling" preference and manages a flag that records when the
 * user left to acquire more numbers.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.CallerSettingsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallerSettingsFragment extends SecondaryFragment implements View.OnClickListener {
    private CallerSettingsAdapter mAdapter;
    private ListView mListView;
    private List<CallerItem> mItems;
    private CheckBox mSwitch;
    private TextView txtv_ask;
    private TextView txtv_get_sevral;
    private Button btn_get;

    private View mMainScroll;
    private boolean isTallerexNumber = false;

    /**
     * The stored flag only decides whether the back label reads "back" or "dashboard".
     */
    public static CallerSettingsFragment createCallerFragment(boolean _isFromDashBoard) {
        CallerSettingsFragment f = new CallerSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_BOOL", _isFromDashBoard);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_caller_settings, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mListView = (ListView) mRootElement.findViewById(R.id.callers_list_view);
        mMainScroll = mRootElement.findViewById(R.id.main_scroll);
        // Always set to true before the adapter is built, so the adapter receives true on every
        // load.
        isTallerexNumber = true;

        // Missing arguments throw here and are swallowed, leaving the layout's own label text.
        try {
            boolean isFromDashboard = getArguments().getBoolean("ARG_BOOL");
            if (!isFromDashboard) {
                ((TextView) mRootElement.findViewById(R.id.txtv_back)).setText(R.string.back);
            } else {
                ((TextView) mRootElement.findViewById(R.id.txtv_back)).setText(R.string.tab_dashboard);
            }
        } catch (Exception _e) {

        }

        txtv_ask = (TextView) mRootElement.findViewById(R.id.txtv_ask);
        txtv_get_sevral = (TextView) mRootElement.findViewById(R.id.txtv_get_sevral);
        btn_get = (Button) mRootElement.findViewById(R.id.btn_get);

        mSwitch = (CheckBox) mRootElement.findViewById(R.id.ask_switcher);
        // The checkbox shows the inverse of the stored preference: checked means "don't ask". With
        // no stored value, the default false leaves it checked.
        mSwitch.setChecked(!Prefs.getBoolean("PREFS_CALLER_NEED_ASK", false));

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // The inverse of the checkbox is stored, and analytics receives the checked state
                // as the text "true" or "false".
                Prefs.save("PREFS_CALLER_NEED_ASK", !isChecked);
                getMainActivity().getAnaliticsManager().trackEvent("CallerId popup button change", isChecked + "", "");
            }
        });

        btn_get.setOnClickListener(this);
        txtv_get_sevral.setOnClickListener(this);

        final Typeface typeface = getMainActivity().getGotic3RegTypeFace();
        btn_get.setTypeface(typeface);
        txtv_get_sevral.setTypeface(typeface);
        txtv_ask.setTypeface(typeface);

        fillCallerList();

        // Cleared each time this screen is built; only the two number-acquisition buttons set it
        // back to true.
        Prefs.save("PREFS_NEED_RET_TO_CALLER_PREFS", false);

        if (getMainActivity().isNumberLimit()) {
            // INVISIBLE rather than GONE, so the button's space in the layout is kept.
            btn_get.setVisibility(View.INVISIBLE);
        } else {
            btn_get.setVisibility(View.VISIBLE);
        }
        getMainActivity().getAnaliticsManager().trackEvent("Caller Id");
        return mRootElement;
    }

    private void fillCallerList() {
        getMainActivity().getCliManager().fillCallerList(new ArgumentedRunnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {

                // The callback's untyped argument is cast to a list of CallerItem and copied into
                // a new ArrayList. Hiding the dialog here also ends the one syncCli shows.
                mItems = new ArrayList<CallerItem>((List<CallerItem>) getArgument());
                fillData();
                getMainActivity().hideTransparrentDialog();
            }
        }, false);
    }

    /**
     * When offline, the method returns without showing the dialog. Otherwise both the success and
     * failure callbacks reload the list, and the reload hides the dialog.
     */
    private void syncCli(final int _mode, String _number) {
        if (!getMainActivity().checkConnection()) {
            return;
        }
        getMainActivity().showTransparrentDialog();

        getMainActivity().getCallManager().syncCallerID(_mode, _number, new Runnable() {

            @Override
            public void run() {
                fillCallerList();
            }
        }, new Runnable() {

            @Override
            public void run() {
                fillCallerList();
            }
        });
    }

    private void fillData() {
        // A new adapter is built on every reload instead of updating the old one.
        mAdapter = new CallerSettingsAdapter(getMainActivity(), mItems, isTallerexNumber, false);
        mListView.setAdapter(mAdapter);
        updateListHeight(mItems);
        mAdapter.setNotNumberListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().alertNoNumber();
            }
        });

        mAdapter.setListeners(new View.OnClickListener() {

            @Override
            public void onClick(View _v) {
                // The adapter stores each row's position as the view tag.
                int position = (Integer) _v.getTag();

                // First item, last two items and the numbers in between map to different caller id modes
                if (position == 0) {
                    // Example with 5 items: row 0 sends mode 1, row 4 sends mode 3 and row 3 sends
                    // mode 2. Rows 1 and 2 send mode 4 with their own phone number. With only 2
                    // items, row 1 matches the last-item test first, so it sends mode 3.
                    syncCli(1, "");
                } else if (position == mItems.size() - 1) {
                    syncCli(3, "");
                } else if (position == mItems.size() - 2) {
                    syncCli(2, "");
                } else {
                    CallerItem item = mItems.get(position);
                    syncCli(4, item.getmPhone());

                }

            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A bad tag or an out-of-range index throws and is swallowed, so no popup appears.
                try {
                    int tag = (Integer) v.getTag();
                    CallerItem item = mItems.get(tag);

                    if (tag == 0) {
                        getMainActivity().setUserInfo(null);

                        List<Package> packs = getMainActivity().getUserInfo().getPackages();

                        // Packages are ordered by the DID location of their first product. Any
                        // comparison that throws counts as equal.
                        Collections.sort(packs, new Comparator<Package>() {

                            @Override
                            public int compare(Package _item, Package _item2) {
                                int result = 0;

                                try {
                                    String first = _item.getProduct().get(0).getDIDLocation();
                                    String second = _item2.getProduct().get(0).getDIDLocation();
                                    result = first.compareTo(second);
                                } catch (Exception _e) {
                                }

                                return result;
                            }

                        });

                        String res = "";
                        String format = getMainActivity().getString(R.string.call_always_def_pattern);
                        String countyName = "";

                        // Because sorting groups equal locations, only the first package of each
                        // location adds a line. Example: locations A, A, B give two lines. The
                        // location fills two slots of the format string.
                        for (int i = 0; i < packs.size(); i++) {
                            try {
                                String curr_country = packs.get(i).getProduct().get(0).getDIDLocation();
                                String number = packs.get(i).getFormattedDidNumber();

                                // When there is no formatted number, the raw DID is used.
                                if (number == null) {
                                    number = packs.get(i).getProduct().get(0).getDID();
                                }

                                if (countyName.equals(curr_country)) {
                                    continue;
                                } else {
                                    countyName = curr_country;
                                }

                                String curr_c = String.format(format, curr_country, curr_country, number);
                                res += curr_c + "\n\n";
                            } catch (Exception _e) {

                            }
                        }

                        res += getMainActivity().getString(R.string.call_always_def_last);

                        showItemInfoPopup(res);
                    } else if (tag == mItems.size() - 1) {
                        String template = getMainActivity().getString(R.string.call_always_not_send_patter);
                        showItemInfoPopup(template);
                    } else if (tag == mItems.size() - 2) {
                        String template = getMainActivity().getString(R.string.call_always_send_sim_patter);
                        showItemInfoPopup(template);
                    } else {
                        String template = getMainActivity().getString(R.string.call_always_send_patter);
                        // Ordinary number rows show the template filled with that row's formatted
                        // number.
                        String clCaller = String.format(template, item.getFormattedNumber());
                        showItemInfoPopup(clCaller);
                    }
                } catch (Exception _e) {

                }
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private void showItemInfoPopup(String _disclamer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setMessage(_disclamer);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void updateListHeight(List<CallerItem> _list) {
        if (_list != null) {
            int itemHeight = 50;
            itemHeight *= _list.size();
            // Example: 6 items give 300 dp, converted to pixels. The cast requires the list's
            // parent layout to be a LinearLayout.
            int pixelsHeight = UiUtils.dipToPx(getMainActivity(), itemHeight);
            LinearLayout.LayoutParams leftparams = (LinearLayout.LayoutParams) mListView.getLayoutParams();
            leftparams.height = pixelsHeight;
            mListView.setLayoutParams(leftparams);
        }
    }

    @Override
    public void onClick(View _arg0) {
        switch (_arg0.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
            case R.id.btn_get:
                // Set before leaving, so the flag records that the user went off to get a number
                // from this screen.
                Prefs.save("PREFS_NEED_RET_TO_CALLER_PREFS", true);
                getMainActivity().addPhoneNumber();
                break;
            case R.id.txtv_get_sevral:
                Prefs.save("PREFS_NEED_RET_TO_CALLER_PREFS", true);
                SubscriptionCallersListFragment targetFragment = new SubscriptionCallersListFragment();
                getMainActivity().pushFragments(targetFragment, true, true);
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_caller_settings);
    }
}
