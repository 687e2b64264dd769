/*
 * Shows the user's call history and pages it in from the server. When the screen opens, it takes
 * one of three routes. If the user is returning from a call, it reuses the local Call table. If
 * online, it clears that table and loads pages on a background thread. If offline, it shows
 * whatever the table holds. mCurrentPosition counts the calls loaded so far and is the offset for
 * each request. isUpdaing blocks overlapping loads, and isExit stops the loader thread once the
 * screen stops. The details screen calls back through refill, and the delete button removes every
 * call on the server and then locally.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.interfaces.RefreshHistoryInterface;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.pulltorefresh.PullToRefreshBase;
import com.tallerex.mobile.views.pulltorefresh.PullToRefreshListView;
import com.tallerex.mobile.widgets.CallsAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallFragment extends MainLayerFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnLastItemVisibleListener, View.OnClickListener, RefreshHistoryInterface {
    private View mEmptyView;
    private ListView mListView;
    private List<Call> mItems;
    private CallsAdapter mAdapter;
    private PullToRefreshListView mPullTorefreshView;
    private View deleteButton;
    private View prgBar;
    /**
     * Number of calls saved during this session, sent as the offset of the next page request; on
     * the restore path it is set to the cached row count instead.
     */
    private int mCurrentPosition;
    /**
     * Only a default; onCreateView replaces it with the number of rows that fit on screen plus
     * two, and the first load keeps requesting pages until it passes this count.
     */
    private int PAGE_VISIBLE_ITEM_CONT = 8;
    /**
     * Set in onStop and cleared in onResume; the loader thread checks it at the top of each round
     * and stops making requests once it is true.
     */
    private boolean isExit;
    /**
     * True while a page load is in progress, so onLastItemVisible does not start a second loader.
     */
    private boolean isUpdaing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_calls, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int itemHeight = UiUtils.dipToPx(getMainActivity(), 70);

        // Example: a 1920 px tall screen with 70 dp rows of 210 px gives 1920 / 210 = 9 by integer
        // division, plus 2, so 11.
        PAGE_VISIBLE_ITEM_CONT = metrics.heightPixels / itemHeight + 2;

        mEmptyView = mRootElement.findViewById(R.id.txtv_empty);
        prgBar = mRootElement.findViewById(R.id.prgb_empty);
        deleteButton = mRootElement.findViewById(R.id.delete_calls_button);
        deleteButton.setOnClickListener(this);
        // The button is only made visible here when online; after that onDisconnected and
        // onReconnected toggle it.
        if (getMainActivity().checkConnection()) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        mPullTorefreshView = (PullToRefreshListView) mRootElement.findViewById(R.id.calls_list_view);
        mListView = mPullTorefreshView.getRefreshableView();
        // The pull gesture is turned off; only the last-item-visible callback is used to fetch
        // more pages.
        mPullTorefreshView.setMode(PullToRefreshBase.Mode.DISABLED);

        mRootElement.findViewById(R.id.btn_dial).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_contacts).setOnClickListener(this);

        mItems = new ArrayList<Call>();
        mCurrentPosition = 0;
        isExit = false;
        // fill runs after mItems and mCurrentPosition are reset, because the online path appends
        // to that same list and uses the counter as the request offset.
        fill();
        getMainActivity().getAnaliticsManager().trackEvent("Call History");
        isUpdaing = false;
        return mRootElement;
    }

    @Override
    public void onStop() {
        isExit = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isExit = false;
    }

    private void fill() {
        prgBar.setVisibility(View.VISIBLE);
        // Marker 3 means a call placed from the history's details screen has ended and we are
        // returning to it. The cached table and scroll position are reused once, and the marker is
        // reset to -1 so the next open reloads.
        if (Prefs.getInt("PREFS_RESTORE_AFTER_CALL_TAB", -1) == 3) {
            Prefs.save("PREFS_RESTORE_AFTER_CALL_TAB", -1);
            mItems = Select.from(Call.class).fetch();
            mAdapter = new CallsAdapter(getMainActivity(), mItems);
            mListView.setAdapter(mAdapter);
            mListView.setSelection(Prefs.getInt("PREFS_CALL_LIST_POSITION"));
            // The next page request starts after the cached rows instead of at zero.
            mCurrentPosition = mItems.size();
            prgBar.setVisibility(View.GONE);
        } else {
            if (getMainActivity().checkConnection()) {
                // Online, the table is wiped first so it ends up holding only the calls fetched in
                // this session. The adapter wraps the still-empty mItems, which the loader then
                // fills.
                Delete.from(Call.class).execute();
                mAdapter = new CallsAdapter(getMainActivity(), mItems);
                mListView.setAdapter(mAdapter);
                loadPage(true);
            } else {
                // Offline, the list is whatever the table last held, and the empty text shows only
                // when that is nothing.
                mItems = Select.from(Call.class).fetch();
                mAdapter = new CallsAdapter(getMainActivity(), mItems);
                mListView.setAdapter(mAdapter);
                if (mItems.size() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                    prgBar.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    prgBar.setVisibility(View.GONE);
                }
            }
        }
        mListView.setOnItemClickListener(this);
        mPullTorefreshView.setOnLastItemVisibleListener(this);
    }

    /**
     * Called from the loader thread, so the UI work is posted to the main thread. The empty text
     * shows only when nothing was loaded. Any exception while toggling it is swallowed, so the
     * flag and both progress indicators are still reset.
     */
    private void loadedAll() {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCurrentPosition == 0 && mItems.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                } catch (Exception _e) {
                }
                isUpdaing = false;
                mPullTorefreshView.hideFooterProgresses();
                prgBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The background thread requests pages synchronously. A null response, an unparseable page or
     * an empty page ends loading through loadedAll. Each parsed call is saved to the local table
     * before it is appended to the visible list.
     */
    private void loadPage(final boolean _isFirstPage) {
        Thread load_calls = new Thread(new Runnable() {
            @Override
            public void run() {
                TallerexLogger.log("Call History", "Api",
                        "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity())
                                + " Before GetCallsForUser");
                // The first page keeps loading until the screen is filled; later pages load once
                while (true) {
                    isUpdaing = true;
                    if (isExit) {
                        isUpdaing = false;
                        return;
                    }

                    // Example with a limit of 11 and five calls per page: the counter is 5, then
                    // 10, then 15. The check 15 > 11 ends the first load after three pages.
                    if (_isFirstPage && mCurrentPosition > PAGE_VISIBLE_ITEM_CONT) {
                        loadedAll();
                        return;
                    }
                    String page = getMainActivity().getApiClient().getUserCallsSync(
                            getMainActivity().getUserInfo().getAccountId(), mCurrentPosition);

                    TallerexLogger.log("Call History", "Api", "GetCallsForUser Response success: " + page);

                    if (page == null) {
                        loadedAll();
                        return;
                    }

                    final List<Call> list = ObjParser.parseCalls(page);

                    if (list == null) {
                        loadedAll();
                        return;
                    }

                    if (list.size() == 0) {

                        loadedAll();
                        return;
                    }

                    // The counter advances on the worker thread before the list is appended on the
                    // UI thread, so the next request's offset already includes these calls.
                    for (Call c : list) {
                        c.save();
                        mCurrentPosition += 1;
                    }

                    // mItems is changed only on the main thread, which is the thread the adapter
                    // reads it on.
                    getMainActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mItems.addAll(list);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // A page started by scrolling fetches one round only; only the first load
                    // loops.
                    if (!_isFirstPage) {
                        break;
                    }
                }

                loadedAll();
            }
        });
        // When offline, the thread is never started. The flag and footer set by startPageLoad are
        // undone, and an alert is shown instead.
        if (getMainActivity().checkConnection()) {
            prgBar.setVisibility(View.VISIBLE);
            load_calls.start();
        } else {
            isUpdaing = false;
            mPullTorefreshView.hideFooterProgresses();
            getMainActivity().showFailAlert(getString(R.string.error_connection_history), null);
        }
    }

    private void openCallDetails(Call obj) {
        CallDetailsFragment targetFragment = CallDetailsFragment.createCallerFragment(obj.getId());
        // Registers this screen so the details screen can call refill after it removes a call.
        targetFragment.setRefreshHistoryInterface(CallFragment.this);
        getMainActivity().openCallDetails(targetFragment);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (mListView != null) {
                // Stores the scroll position so the restore path in fill can scroll back to it
                // after a call.
                Prefs.save("PREFS_CALL_LIST_POSITION", mListView.getFirstVisiblePosition());
            }
            // The click position is reduced by one before indexing mItems. An index that falls
            // outside the list throws, is caught, and opens nothing.
            openCallDetails(mItems.get(position - 1));
        } catch (Exception e) {
        }
    }

    private void loadNewPage() {
        startPageLoad();
        loadPage(false);
    }

    /**
     * The flag is raised before the thread starts, so a second last-item event that arrives in
     * between is ignored.
     */
    private void startPageLoad() {

        mPullTorefreshView.showFooterProgresses();
        isUpdaing = true;
    }

    @Override
    public void onLastItemVisible() {
        if (!isUpdaing) {
            loadNewPage();
        }
    }

    @Override
    public void refill(Call _call) {
        // Called back from the details screen. The call is removed from both the list and the
        // local table. The details screen loads its own copy, so the row is matched by id.
        for (Call c : new ArrayList<Call>(mItems)) if (c.getId().equals(_call.getId())) mItems.remove(c);
        // The row is removed from the local table through the instance passed in. The adapter is
        // then told the list has shrunk.
        _call.delete();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the table and the list in place; the adapter keeps wrapping the same list object.
     */
    private void purgeList() {
        Delete.from(Call.class).execute();
        mItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void onDeletePressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                prgBar.setVisibility(View.VISIBLE);
                // Local data is purged only after the server confirms removal of "all" calls; on
                // failure the list stays as it was and an alert is shown.
                getMainActivity().getApiClient().removeCalls("all", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        prgBar.setVisibility(View.GONE);
                        purgeList();
                        mEmptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        prgBar.setVisibility(View.GONE);
                        getMainActivity().showFailAlert(null);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.setMessage(R.string.delete_all_calls);
        builder.show();
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.btn_contacts:
                getMainActivity().openContacts();
                break;
            case R.id.btn_dial:
                getMainActivity().home();
                break;
            case R.id.delete_calls_button:
                onDeletePressed();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_calls);
    }

    @Override
    public void onDisconnected() {
        deleteButton.setVisibility(View.GONE);
        // The empty text is forced on only when the list has no rows at all.
        if (mListView.getCount() < 1) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReconnected() {
        deleteButton.setVisibility(View.VISIBLE);
    }

}
