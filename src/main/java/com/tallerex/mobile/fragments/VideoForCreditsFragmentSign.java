/*
 * Offers the same two credit-earning videos during sign-up, as a plain Fragment that needs no main
 * activity. It takes its ApiClient from the App application object, loads and caches UserInfo
 * itself, starts WebActivity with its own Intent, and leaves by having the host SignActivity start
 * the map screen. onCreateView binds the views and shows the stored sign-up bonus. Each onResume
 * refreshes the balance, requests both videos' details and redeems any coupon whose video was
 * tapped more than 20 seconds earlier; onClick records those taps.
 */
package com.tallerex.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.activities.WebActivity;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with videos that can be watched to earn credits, shown during sign-up
 *
 */
public class VideoForCreditsFragmentSign extends Fragment implements View.OnClickListener {

    /**
     * Filled by getUserInfo on first use and reused afterwards, so the user id sent to getVideos
     * comes from one load.
     */
    private UserInfo mUserInfo;
    /**
     * Root of the inflated layout; this screen uses the same layout resource as the non-sign-up
     * video screen.
     */
    private View mRootElement;

    /**
     * vid1/vid2, play1/play2 and prog1/prog2 are each video's tile, play icon and progress bar;
     * the icon appears and the bar hides once that video's details parse.
     */
    private View vid1;
    private View vid2;
    private View play1;
    private View play2;
    private View prog1;
    private View prog2;
    /**
     * get1 and get2 show coupon amounts, get3 the sign-up bonus, and credit the balance written or
     * cleared by getCredit.
     */
    private TextView get1;
    private TextView get2;
    private TextView get3;
    private TextView credit;

    /**
     * Identifiers passed to getVideos, the first one's response filling vidObject1 and the second
     * one's filling vidObject2.
     */
    private static final String VIDEO_ID_1 = "International_1";
    private static final String VIDEO_ID_2 = "SecondNumber_1";

    /**
     * Null until the matching response is received; onClick skips taps and onResume skips
     * redemption while null.
     */
    private GetStartedVideo vidObject1;
    private GetStartedVideo vidObject2;

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout attributes are not applied.
        mRootElement = inflater.inflate(R.layout.frgm_videos, null);
        // The later link exits through goBack, which hands control to SignActivity.
        mRootElement.findViewById(R.id.later_tv).setOnClickListener(this);

        vid1 = mRootElement.findViewById(R.id.video_view_1);
        vid2 = mRootElement.findViewById(R.id.video_view_2);

        vid1.setOnClickListener(this);
        vid2.setOnClickListener(this);

        play1 = mRootElement.findViewById(R.id.vid1_play_icon);
        play2 = mRootElement.findViewById(R.id.vid2_play_icon);

        prog1 = mRootElement.findViewById(R.id.vid1_progbar);
        prog2 = mRootElement.findViewById(R.id.vid2_progbar);

        play1.setOnClickListener(this);
        play2.setOnClickListener(this);

        get1 = (TextView) mRootElement.findViewById(R.id.video_view_money_1);
        get2 = (TextView) mRootElement.findViewById(R.id.video_view_money_2);
        get3 = (TextView) mRootElement.findViewById(R.id.signup_money);
        credit = ((TextView)mRootElement.findViewById(R.id.your_balance_tv));

        // The row is used without a null check, so sign-up relies on AppParams being stored before
        // this fragment is shown.
        AppParams params = Select.from(AppParams.class).fetchSingle();

        get3.setText(getString(R.string.video_got_amount) + params.getNewUserCreditAmount());
        get3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);

        return mRootElement;

    }

    /**
     * Goes through getActivity(), so it works only while the fragment is attached; every network
     * call in this class uses it.
     */
    private ApiClient getApiClient() {
        return ((App)getActivity().getApplication()).getApiClient();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Posting defers the balance request until the main-thread queue reaches it, after
        // onResume finishes.
        credit.post(new Runnable() {
            @Override
            public void run() {
                getCredit();
            }
        });

        // A success replaces vidObject1 with a new object, dropping any clicked flag and
        // timeStarted recorded on the previous one.
        getApiClient()
                .getVideos(
                        getUserInfo().getUserId().toString(),
                        VIDEO_ID_1,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, final String response) {
                                super.onSuccess(statusCode, response);
                                // A response after the fragment has left its activity returns
                                // here, before any getString or view update.
                                if (getActivity() == null) return;

                                TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response success: "+response);

                                try {
                                    JSONObject object = new JSONObject(response);
                                    // The object is assigned before parsing, so a missing or
                                    // mistyped key leaves a partly filled vidObject1 and the
                                    // progress bar still visible.
                                    vidObject1 = new GetStartedVideo();

                                    vidObject1.vidURL = object.getString("vidURL");
                                    vidObject1.vidId = object.getString("vidId");
                                    vidObject1.multiple = object.getBoolean("Multiple");
                                    vidObject1.watchBonusCouponCode = object.getString("WatchBonusCouponCode");
                                    vidObject1.watchBonusCouponValid = object.getBoolean("WatchBonusCouponValid");
                                    vidObject1.watchBonusCouponValue = object.getDouble("WatchBonusCouponValue");

                                    play1.setVisibility(View.VISIBLE);
                                    prog1.setVisibility(View.GONE);

                                    // A valid coupon shows the "get" offer; otherwise the amount
                                    // shows as earned with a check icon. The double is appended
                                    // directly, so a value of 3 displays as the label plus "3.0".
                                    if(vidObject1.watchBonusCouponValid) {
                                        get1.setText(getString(R.string.video_get_amount) + vidObject1.watchBonusCouponValue);
                                    } else {
                                        get1.setText(getString(R.string.video_got_amount) + vidObject1.watchBonusCouponValue);
                                        get1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response fail: "+content);
                            }
                        });

        // Same handling for the second video, filling vidObject2, play2, prog2 and get2.
        getApiClient()
                .getVideos(
                        getUserInfo().getUserId().toString(),
                        VIDEO_ID_2,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, final String response) {
                                super.onSuccess(statusCode, response);
                                if (getActivity() == null) return;

                                TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response success: "+response);

                                try {
                                    JSONObject object = new JSONObject(response);
                                    vidObject2 = new GetStartedVideo();

                                    vidObject2.vidURL = object.getString("vidURL");
                                    vidObject2.vidId = object.getString("vidId");
                                    vidObject2.multiple = object.getBoolean("Multiple");
                                    vidObject2.watchBonusCouponCode = object.getString("WatchBonusCouponCode");
                                    vidObject2.watchBonusCouponValid = object.getBoolean("WatchBonusCouponValid");
                                    vidObject2.watchBonusCouponValue = object.getDouble("WatchBonusCouponValue");

                                    play2.setVisibility(View.VISIBLE);
                                    prog2.setVisibility(View.GONE);

                                    if(vidObject2.watchBonusCouponValid) {
                                        get2.setText(getString(R.string.video_get_amount) + vidObject2.watchBonusCouponValue);
                                    } else {
                                        get2.setText(getString(R.string.video_got_amount) + vidObject2.watchBonusCouponValue);
                                        get2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response fail: "+content);
                            }
                        });

        /** check coupons */
        if (vidObject1 != null && vidObject1.watchBonusCouponCode != null
                && vidObject1.watchBonusCouponValid && vidObject1.clicked
                && System.currentTimeMillis() - vidObject1.timeStarted > 20000) {

            // Runs only for a valid coupon that was tapped more than 20 seconds before this
            // resume: a tap at t and a resume at t + 21000 ms gives 21000 > 20000 and redeems,
            // while t + 20000 ms does not, because the comparison is strict.
            getApiClient().useCreditCoupon(vidObject1.watchBonusCouponCode, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    if (getActivity() == null) return;

                    // After redemption the tile shows the earned state, and getCredit refetches
                    // the balance to include it.
                    get1.setText(getString(R.string.video_got_amount) + vidObject1.watchBonusCouponValue);
                    get1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);

                    getCredit();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);

                }
            });
        }

        // Same strict 20-second rule applied to vidObject2 and its coupon code.
        if (vidObject2 != null && vidObject2.watchBonusCouponCode != null
                && vidObject2.watchBonusCouponValid && vidObject2.clicked
                && System.currentTimeMillis() - vidObject2.timeStarted > 20000) {

            getApiClient().useCreditCoupon(vidObject2.watchBonusCouponCode, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    if (getActivity() == null) return;

                    get2.setText(getString(R.string.video_got_amount) + vidObject2.watchBonusCouponValue);
                    get2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);

                    getCredit();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);

                }
            });
        }


    }

    /**
     * The first call loads through UserInfo.getFullInfo(false) and stores the result; later calls
     * return that same object without reloading.
     */
    private UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = UserInfo.getFullInfo(false);
        }
        return mUserInfo;
    }

    /**
     * Writes "$" plus CurrentCredit, so {"CurrentCredit":"7"} shows "$7". A parse error keeps the
     * previous text, and a failed request empties it; the success handler does no getActivity
     * check.
     */
    private void getCredit() {
        getApiClient().getAccountCredit(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(statusCode, response);

                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    credit.setText("$" +object.getString("CurrentCredit"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                credit.setText("");
            }
        });
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {

        // Each video's tile and play icon share a case, and the later link exits the screen.
        switch (v.getId()) {
            case R.id.later_tv:
                goBack();
                break;
            case R.id.video_view_1:
            case R.id.vid1_play_icon: {

                // video info not loaded yet
                if (vidObject1 == null) {
                    // Leaves the switch, so tapping before the details load has no effect.
                    break;
                }

                // Opens the embed page for vidId, with autoplay and rel=0 parameters, through this
                // class's own openWebActivity.
                openWebActivity("http://www.youtube.com/embed/"+vidObject1.vidId+"?autoplay=1&rel=0", "", false);

                // Only a valid coupon is timestamped, so a video without one never triggers
                // redemption; tapping again restarts the 20-second window.
                if(vidObject1.watchBonusCouponValid) {
                    vidObject1.timeStarted = System.currentTimeMillis();
                    vidObject1.clicked = true;
                }

                break;
            }

            case R.id.video_view_2:
            case R.id.vid2_play_icon: {

                // video info not loaded yet
                if (vidObject2 == null) {
                    break;
                }

                openWebActivity("http://www.youtube.com/embed/"+vidObject2.vidId+"?autoplay=1&rel=0", "", false);

                if(vidObject2.watchBonusCouponValid) {
                    vidObject2.timeStarted = System.currentTimeMillis();
                    vidObject2.clicked = true;
                }

                break;
            }

            // Any other view id does nothing.
            default:
                break;
        }

    }

    /**
     * Open {@link WebActivity} with the given url and title
     */
    private void openWebActivity(String url, String title, boolean isBack) {
        // Extras: the title under "ARG_NAME", the url under "ARG_OBJ", "ARG_BOOL" always set to
        // false, and isBack under "bar".
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("ARG_NAME", title);
        intent.putExtra("ARG_OBJ", url);
        intent.putExtra("ARG_BOOL", false);
        intent.putExtra("bar", isBack);
        // Adds FLAG_ACTIVITY_NEW_TASK before starting WebActivity from this fragment.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Invoked on back button pressed
     */
    private void goBack() {
        ((SignActivity)getActivity()).startMapActivity();
    }

    /**
     * A plain public method, not a framework override, so it runs only when something calls it. It
     * exits like the later link, and because goBack casts the host to SignActivity, that must be
     * the activity holding this fragment.
     */
    public void onBackPressed() {
        goBack();
    }

    /**
     * Per-video state: clicked and timeStarted are written by onClick and read by onResume's
     * coupon check, and the other fields are copied from the getVideos JSON.
     */
    private class GetStartedVideo {
        public boolean clicked;
        public long timeStarted;

        public String vidURL;
        public String vidId;
        public boolean multiple;
        public String watchBonusCouponCode;
        public boolean watchBonusCouponValid;
        public double watchBonusCouponValue;
    }
}
