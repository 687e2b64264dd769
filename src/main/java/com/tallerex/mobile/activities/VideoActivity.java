/*
 * Shows two sign-up bonus videos and the user's account balance, and pays a watch bonus once a
 * video has been watched long enough. onCreate sends two independent getVideos requests, one per
 * fixed video id. Each successful reply fills its own GetStartedVideo, swaps the slot's spinner
 * for a play icon and labels the bonus amount. A click opens the video in WebActivity and, when
 * the coupon is valid, stamps the slot's start time. The next onResume then reloads the balance
 * and may redeem the coupon. Back navigation depends on the FROM_ONBOARDING extra.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one onClick switch serves the later text, both video
 * views and both play icons.
 */
public class VideoActivity extends Activity implements View.OnClickListener {

  /**
   * Intent extra key: when true, leaving this screen opens BuyNumberActivity instead of only
   * finishing; it is also set to true on that outgoing intent.
   */
  public static final String FLAG_FROM_ONBOARDING = "FROM_ONBOARDING";
  /**
   * Fixed video ids sent to getVideos, one request per video slot.
   */
  private static final String VIDEO_ID_1 = "International_1";
  private static final String VIDEO_ID_2 = "SecondNumber_1";
  private TextView credit;
  /**
   * Cached by getUserInfo and used here only for the user id in the video requests.
   */
  private UserInfo mUserInfo;
  /**
   * get1 and get2 are the bonus labels for video slots 1 and 2; get3 shows the new-user sign-up
   * credit.
   */
  private TextView get1;
  private TextView get2;
  private TextView get3;
  private View vid1;
  private View vid2;
  /**
   * Null until the matching getVideos reply arrives, so clicks and redemption in onResume skip a
   * slot that has not loaded yet.
   */
  private GetStartedVideo vidObject1;
  private GetStartedVideo vidObject2;

  /**
   * Play icons are shown and progress bars hidden only after a reply is parsed, so a failed
   * request leaves the spinner showing.
   */
  private View play1;
  private View play2;
  private View prog1;
  private View prog2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frgm_videos);

    findViewById(R.id.later_tv).setOnClickListener(this);

    vid1 = findViewById(R.id.video_view_1);
    vid2 = findViewById(R.id.video_view_2);

    vid1.setOnClickListener(this);
    vid2.setOnClickListener(this);

    play1 = findViewById(R.id.vid1_play_icon);
    play2 = findViewById(R.id.vid2_play_icon);
    prog1 = findViewById(R.id.vid1_progbar);
    prog2 = findViewById(R.id.vid2_progbar);

    play1.setOnClickListener(this);
    play2.setOnClickListener(this);

    get1 = (TextView) findViewById(R.id.video_view_money_1);
    get2 = (TextView) findViewById(R.id.video_view_money_2);
    get3 = (TextView) findViewById(R.id.signup_money);
    credit = (TextView) findViewById(R.id.your_balance_tv);

    // The sign-up credit is labelled with the received text and a check mark because that bonus is
    // already granted.
    AppParams params = Select.from(AppParams.class).fetchSingle();
    get3.setText(getString(R.string.video_got_amount) + params
        .getNewUserCreditAmount());
    get3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
    // Both requests are asynchronous, so their replies can arrive in any order, and each one
    // touches only its own slot's views and object.
    getApiClient().getVideos(getUserInfo().getUserId().toString(), VIDEO_ID_1,
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response success: " + content);

            try {
              JSONObject obj = new JSONObject(content);
              // vidObject1 is assigned before its fields are read, so a JSONException part way
              // through leaves a non-null object with default values for the unread fields and the
              // play icon still hidden.
              vidObject1 = new GetStartedVideo();

              vidObject1.vidURL = obj.getString("vidURL");
              vidObject1.vidId = obj.getString("vidId");
              vidObject1.multiple = obj.getBoolean("Multiple");
              vidObject1.watchBonusCouponCode = obj.getString("WatchBonusCouponCode");
              vidObject1.watchBonusCouponValid = obj.getBoolean("WatchBonusCouponValid");
              vidObject1.watchBonusCouponValue = obj.getDouble("WatchBonusCouponValue");

              play1.setVisibility(View.VISIBLE);
              prog1.setVisibility(View.GONE);

              // A valid coupon means the bonus can still be earned, so the label offers it;
              // otherwise it shows as received with a check mark. The double is appended as Java
              // prints it, so a value of 2 is shown as "2.0".
              if (vidObject1.watchBonusCouponValid) {
                get1.setText(getString(R.string.video_get_amount) + vidObject1
                    .watchBonusCouponValue);
              } else {
                get1.setText(getString(R.string.video_got_amount) + vidObject1
                    .watchBonusCouponValue);
                get1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
              }

            } catch (JSONException e) {

              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // A failed request is only logged, and its slot keeps its spinner.
            TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response fail: " + content);
          }
        });

    // Same handling as the first request, but it fills vidObject2, play2, prog2 and get2 for the
    // second video.
    getApiClient().getVideos(getUserInfo().getUserId().toString(), VIDEO_ID_2,
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response success: " + content);

            try {
              JSONObject obj = new JSONObject(content);
              vidObject2 = new GetStartedVideo();

              vidObject2.vidURL = obj.getString("vidURL");
              vidObject2.vidId = obj.getString("vidId");
              vidObject2.multiple = obj.getBoolean("Multiple");
              vidObject2.watchBonusCouponCode = obj.getString("WatchBonusCouponCode");
              vidObject2.watchBonusCouponValid = obj.getBoolean("WatchBonusCouponValid");
              vidObject2.watchBonusCouponValue = obj.getDouble("WatchBonusCouponValue");

              play2.setVisibility(View.VISIBLE);
              prog2.setVisibility(View.GONE);

              if (vidObject2.watchBonusCouponValid) {
                get2.setText(getString(R.string.video_get_amount) + vidObject2
                    .watchBonusCouponValue);
              } else {
                get2.setText(getString(R.string.video_got_amount) + vidObject2
                    .watchBonusCouponValue);
                get2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
              }

            } catch (JSONException e) {
              e.printStackTrace();

            }
          }

          @Override
          public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            TallerexLogger.log("VIDEOS", "Api", "Get_GetStartedVideos Response fail: " + content);
          }
        });
  }

  @Override
  protected void onResume() {

    // Posting to the credit view queues the balance request on the UI thread instead of sending it
    // inside onResume.
    credit.post(new Runnable() {
      public void run() {
        getCredit();
      }
    });

    // Redeem the watch bonus once the video has been open for more than 20 seconds
    if (vidObject1 != null && vidObject1.watchBonusCouponCode != null
        && vidObject1.watchBonusCouponValid && vidObject1.clicked &&
        System.currentTimeMillis() - vidObject1.timeStarted > 20000) {
      // For example, a click stamped at 100000 ms and a resume at 125000 ms gives 25000, which is
      // more than 20000, so the coupon is sent; a resume at 115000 ms would not send it.
      getApiClient().useCreditCoupon(vidObject1.watchBonusCouponCode, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String content) {
          super.onSuccess(statusCode, content);
          // After the coupon is redeemed, the label switches to the received form and the balance
          // is fetched again to show the added amount. A failure changes nothing.
          get1.setText(getString(R.string.video_got_amount) + vidObject1
              .watchBonusCouponValue);
          get1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
          getCredit();

        }

        @Override
        public void onFailure(Throwable error, String content) {
          super.onFailure(error, content);
        }
      });
    }

    if (vidObject2 != null && vidObject2.watchBonusCouponCode != null
        && vidObject2.watchBonusCouponValid && vidObject2.clicked &&
        System.currentTimeMillis() - vidObject2.timeStarted > 20000) {
      getApiClient().useCreditCoupon(vidObject2.watchBonusCouponCode, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String content) {
          super.onSuccess(statusCode, content);
          get2.setText(getString(R.string.video_got_amount) + vidObject2
              .watchBonusCouponValue);
          get2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0);
          getCredit();
        }

        @Override
        public void onFailure(Throwable error, String content) {
          super.onFailure(error, content);
        }
      });
    }
    super.onResume();
  }

  /**
   * Loads the full user info once, on first use, and reuses the cached object after that.
   */
  private UserInfo getUserInfo() {
    if (mUserInfo == null) {
      mUserInfo = UserInfo.getFullInfo(false);
    }

    return mUserInfo;
  }

  /**
   * Shows a dollar sign followed by the CurrentCredit string, so "5.50" is shown as "$5.50". A
   * failed request clears the label, and malformed JSON leaves the old text.
   */
  private void getCredit() {
    getApiClient().getAccountCredit(new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, String content) {
        super.onSuccess(statusCode, content);
        try {
          JSONObject obj = new JSONObject(content);
          credit.setText("$" + obj.getString("CurrentCredit"));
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
   * The ApiClient comes from the App instance, so every request in this activity goes through the
   * shared client.
   */
  private ApiClient getApiClient() {
    return ((App) getApplication()).getApiClient();
  }

  /**
   * ARG_BOOL is always false, so WebActivity keeps its back arrow. barVisible is sent as "bar",
   * where false hides WebActivity's action bar.
   */
  private void openWebActivity(String availUrl, String title, boolean barVisible) {
    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("ARG_NAME", title);
    intent.putExtra("ARG_OBJ", availUrl);
    intent.putExtra("ARG_BOOL", false);
    intent.putExtra("bar", barVisible);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Finishes this screen, sets a fade transition, then opens BuyNumberActivity marked as coming
   * from onboarding.
   */
  public void startMapActivity() {
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    Intent intent = new Intent(this, BuyNumberActivity.class);
    intent.putExtra(FLAG_FROM_ONBOARDING, true);
    startActivity(intent);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.later_tv:
        goBack();
        break;
      case R.id.vid1_play_icon:
      case R.id.video_view_1:
        if (vidObject1 == null) {
          break;
        }
        // The start time is stamped only when the coupon is valid, so watching a video without a
        // live bonus never leads to redemption in onResume.
        openWebActivity("http://www.youtube.com/embed/" + vidObject1.vidId + "?autoplay=1&rel=0",
            "", false);
        if (vidObject1.watchBonusCouponValid) {
          vidObject1.timeStarted = System.currentTimeMillis();
          vidObject1.clicked = true;
        }

        break;
      case R.id.vid2_play_icon:
      case R.id.video_view_2:
        if (vidObject2 == null) {
          break;
        }
        // Mirrors the first video case for vidObject2.
        openWebActivity("http://www.youtube.com/embed/" + vidObject2.vidId + "?autoplay=1&rel=0",
            "", false);
        if (vidObject2.watchBonusCouponValid) {
          vidObject2.timeStarted = System.currentTimeMillis();
          vidObject2.clicked = true;
        }
        break;
    }

  }

  @Override
  public void onBackPressed() {
    // From onboarding, back moves on to BuyNumberActivity, just like the later text; otherwise it
    // uses the default back handling.
    if (getIntent().getExtras().getBoolean(FLAG_FROM_ONBOARDING, false)) {
      goBack();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Shared by the later text and the back key, so both follow the same onboarding rule.
   */
  private void goBack() {
    if (getIntent().getExtras().getBoolean(FLAG_FROM_ONBOARDING, false)) {
      startMapActivity();
    } else {
      finish();
    }

  }

  /**
   * Per-slot state: values parsed from the getVideos reply, plus clicked and timeStarted, which
   * onClick sets and onResume reads for bonus redemption.
   */
  private class GetStartedVideo {

    public String vidURL;
    public String vidId;
    public boolean multiple;
    public String watchBonusCouponCode;
    public boolean watchBonusCouponValid;
    public double watchBonusCouponValue;
    public boolean clicked;
    public long timeStarted;
  }
}
