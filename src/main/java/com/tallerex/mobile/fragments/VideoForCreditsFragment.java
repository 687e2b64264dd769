/*
 * Shows two credit-earning videos, the sign-up bonus and the account balance, and redeems a
 * video's coupon when the user returns after watching it. onCreateView binds the views and fills
 * the sign-up amount from the stored AppParams row. Every onResume refreshes the balance, requests
 * both videos' details, then checks each GetStartedVideo for a pending coupon. onClick opens a
 * video in a web screen and, for a valid coupon, stamps clicked and timeStarted, which the next
 * onResume reads; a successful redemption updates that video's label and refetches the balance
 * through getCredit.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AppParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with videos that can be watched to earn credits
 *
 */
public class VideoForCreditsFragment extends SecondaryFragment implements View.OnClickListener {

    /**
     * vid1/vid2, play1/play2 and prog1/prog2 are the tile, play icon and progress bar of the first
     * and second video; a play icon is shown and its progress bar hidden only after that video's
     * details parse.
     */
    private View vid1;
    private View vid2;
    private View play1;
    private View play2;
    private View prog1;
    private View prog2;
    /**
     * get1 and get2 show each video's coupon amount, get3 the sign-up bonus, and credit holds the
     * balance text that getCredit writes or clears.
     */
    private TextView get1;
    private TextView get2;
    private TextView get3;
    private TextView credit;

    /**
     * Identifiers sent to getVideos; the first one's response fills vidObject1 and its views, the
     * second one's fills vidObject2.
     */
    private static final String VIDEO_ID_1 = "International_1";
    private static final String VIDEO_ID_2 = "SecondNumber_1";

    /**
     * Null until the matching getVideos response arrives; while null, onClick ignores taps on that
     * video and onResume skips its coupon check.
     */
    private GetStartedVideo vidObject1;
    private GetStartedVideo vidObject2;

    /**
     * @see SecondaryFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout attributes are not applied.
        mRootElement = inflater.inflate(R.layout.frgm_videos, null);
        // The later link leaves through goBack, the same path as the back button.
        mRootElement.findViewById(R.id.later_tv).setOnClickListener(this);
        setMustBeWhite(false);

        // The tile and its play icon go to one shared click case, so either tap starts the same
        // video.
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

        // The result is used without a null check, so this screen relies on an AppParams row
        // already being stored.
        AppParams params = Select.from(AppParams.class).fetchSingle();

        // The sign-up bonus is always shown as already earned: the "got" label, the amount, and a
        // check icon on the right.
        get3.setText(getString(R.string.video_got_amount) + params.getNewUserCreditAmount());
        get3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);

        return mRootElement;

    }

    @Override
    public void onResume() {

        super.onResume();

        // Posting defers the balance request until the main-thread queue reaches it, after the
        // current lifecycle step has finished.
        credit.post(new Runnable() {
            @Override
            public void run() {
                getCredit();
            }
        });

        // A success here replaces vidObject1 with a new object, so any clicked flag and
        // timeStarted recorded on the old one are dropped.
        getMainActivity()
                .getApiClient()
                .getVideos(getMainActivity().getUserInfo().getUserId().toString(),
                        VIDEO_ID_1,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, final String response) {
                                super.onSuccess(statusCode, response);
                                // Responses can arrive after the fragment has left its activity;
                                // returning here avoids getString and view updates with no host.
                                if (getActivity() == null) return;

                                TallerexLogger.log("VIDEOS",
                                        "Api", "Get_GetStartedVideos Response success: "+response);

                                try {
                                    JSONObject object = new JSONObject(response);
                                    // vidObject1 is assigned before its fields are read, so if any
                                    // of the six keys is missing or of the wrong type, the
                                    // JSONException leaves a partly filled object in place and the
                                    // progress bar still showing.
                                    vidObject1 = new GetStartedVideo();

                                    vidObject1.vidURL = object.getString("vidURL");
                                    vidObject1.vidId = object.getString("vidId");
                                    vidObject1.multiple = object.getBoolean("Multiple");
                                    vidObject1.watchBonusCouponCode = object.getString("WatchBonusCouponCode");
                                    vidObject1.watchBonusCouponValid = object.getBoolean("WatchBonusCouponValid");
                                    vidObject1.watchBonusCouponValue = object.getDouble("WatchBonusCouponValue");

                                    play1.setVisibility(View.VISIBLE);
                                    prog1.setVisibility(View.GONE);

                                    // A valid coupon shows the "get" label as an offer; otherwise
                                    // the amount is shown as earned, with a check icon. The double
                                    // is appended as is, so a value of 2.5 renders as the label
                                    // plus "2.5" and a value of 2 as the label plus "2.0".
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
                                TallerexLogger.log("VIDEOS",
                                        "Api", "Get_GetStartedVideos Response fail: "+content);

                            }
                        });

        // Same flow as the first request, but for VIDEO_ID_2, filling vidObject2, play2, prog2 and
        // get2.
        getMainActivity()
                .getApiClient()
                .getVideos(getMainActivity().getUserInfo().getUserId().toString(),
                        VIDEO_ID_2,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, final String response) {
                                super.onSuccess(statusCode, response);
                                if (getActivity() == null) return;

                                TallerexLogger.log("VIDEOS",
                                        "Api", "Get_GetStartedVideos Response success: "+response);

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
                                TallerexLogger.log("VIDEOS",
                                        "Api", "Get_GetStartedVideos Response fail: "+content);

                            }
                        });

        /** check coupons */
        if (vidObject1 != null && vidObject1.watchBonusCouponCode != null
                && vidObject1.watchBonusCouponValid && vidObject1.clicked
                && System.currentTimeMillis() - vidObject1.timeStarted > 20000) {

            // Reached only when the user tapped a video with a valid coupon and more than 20
            // seconds passed before this resume. A tap at t and a resume at t + 25000 ms gives
            // 25000 > 20000 and redeems; a resume at t + 15000 ms does not. The check reads
            // vidObject1 as it stands when onResume runs.
            getMainActivity()
                    .getApiClient()
                    .useCreditCoupon(vidObject1.watchBonusCouponCode, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            super.onSuccess(statusCode, content);
                            if (getActivity() == null) return;

                            // On redemption the tile switches to the earned state, and the balance
                            // is refetched so it includes the new credit.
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

        // Same 20-second rule for the second video, redeeming vidObject2's coupon code.
        if (vidObject2 != null && vidObject2.watchBonusCouponCode != null
                && vidObject2.watchBonusCouponValid && vidObject2.clicked
                && System.currentTimeMillis() - vidObject2.timeStarted > 20000) {

            getMainActivity()
                    .getApiClient()
                    .useCreditCoupon(vidObject2.watchBonusCouponCode, new AsyncHttpResponseHandler() {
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
     * Fetches the balance and writes "$" plus CurrentCredit, so a reply of
     * {"CurrentCredit":"12.50"} shows "$12.50". A body that fails to parse leaves the old text,
     * and a request failure clears it. Unlike the video handlers, the success handler does no
     * getActivity check.
     */
    private void getCredit() {
        getMainActivity().getApiClient().getAccountCredit(new AsyncHttpResponseHandler() {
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

    @Override
    public String getTitle() {
        // Reads the string through getActivity(), so this may only be called while the fragment is
        // attached.
        return getActivity().getResources().getString(R.string.lang);
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        // Each video's tile and play icon share one case, and the later link goes back.
        switch (v.getId()) {
            case R.id.later_tv:
                goBack();
                break;
            case R.id.video_view_1:
            case R.id.vid1_play_icon: {

                // video info not loaded yet
                if (vidObject1 == null) {
                    // This break leaves the whole switch, so a tap before the details load does
                    // nothing.
                    break;
                }

                // Opens the embed page for vidId, with autoplay and rel=0 as query parameters, in
                // the main activity's web screen.
                getMainActivity().openWebActivity("http://www.youtube.com/embed/"+vidObject1.vidId+"?autoplay=1&rel=0", "", false);

                // Only a valid coupon gets a timestamp, so a video without one never triggers
                // redemption on return; each new tap restarts the 20-second window.
                if(vidObject1.watchBonusCouponValid) {
                    vidObject1.timeStarted = System.currentTimeMillis();

                    vidObject1.clicked = true;
                }
            }
            break;
            case R.id.video_view_2:
            case R.id.vid2_play_icon: {

                // video info not loaded yet
                if (vidObject2 == null) {
                    break;
                }

                getMainActivity().openWebActivity("http://www.youtube.com/embed/"+vidObject2.vidId+"?autoplay=1&rel=0", "", false);

                if(vidObject2.watchBonusCouponValid) {
                    vidObject2.timeStarted = System.currentTimeMillis();

                    vidObject2.clicked = true;
                }
            }

            // Any other view id does nothing.
            default:
                break;
        }

    }

    /**
     * Invoked on back button pressed
     */
    private void goBack() {
        // Pops through the main activity, leaving this screen.
        getMainActivity().popFragments();
    }

    /**
     * Routes the back press through goBack, like the later link, and returns true.
     */
    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    /**
     * Per-video state: clicked and timeStarted are set by onClick and read by the coupon check in
     * onResume, and the other fields are copied from the getVideos JSON.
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
