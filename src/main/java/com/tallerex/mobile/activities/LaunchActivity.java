/*
 * Splash screen that prepares the app and then routes to the next screen. On creation it registers
 * the notification channel, sets up logging and Facebook, and installs an AppsFlyer listener that
 * stores the latest install campaign data. It also marks the country lists for an update. Each
 * onResume schedules a one-second delay, after which location permission is checked, the location
 * service started and launchNext called. onPause cancels any pending delay, so no routing happens
 * while the activity is in the background. launchNext picks MainActivity or TutorialActivity from
 * the first-launch flag and the stored UserInfo, and it wipes stored data when a returning user
 * has no user info.
 */
package com.tallerex.mobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.reactiveandroid.query.Delete;
import com.tallerex.mobile.App;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.AnaliticsManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.UserLocationService;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.AppsFCampaignInfo;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.PriceLevel;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.data.models.userinfo.VoiceMailFeature;

import java.util.Map;

public class LaunchActivity extends Activity {
    /**
     * Holds the pending delay so that onPause can cancel it. It is null when nothing is scheduled.
     */
    private AsyncTask<Void, Void, Void> mDelayTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        setContentView(R.layout.act_welcome);

        TallerexLogger.log(null, "App", "* start app * \n");
        TallerexFacebookLogger.initFb(getApplicationContext(), ((App) getApplication()).getApiClient());
        getAnaliticsManager().initAppsFlyerCampaignListener(new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> _conversionDataMap) {
                try {
                    // Existing rows are deleted first, so the table only ever holds the latest
                    // conversion data.
                    Delete.from(AppsFCampaignInfo.class).execute();
                    Log.i("CAMPAIGN", _conversionDataMap.toString());

                    AppsFCampaignInfo c = new AppsFCampaignInfo();
                    // Keys missing from the map leave the matching fields null.
                    c.setAf_status(_conversionDataMap.get("af_status"));
                    c.setIs_fb(_conversionDataMap.get("is_fb"));
                    c.setCampaign(_conversionDataMap.get("campaign"));
                    c.setMedia_source(_conversionDataMap.get("media_source"));
                    c.setAdgroup_name(_conversionDataMap.get("adgroup_name"));
                    c.setAdset_name(_conversionDataMap.get("adset_name"));
                    c.setAf_sub1(_conversionDataMap.get("af_sub1"));
                    c.save();

                    // Sent only after the save succeeds and is limited to this app's package. Any
                    // exception skips both the broadcast and the logging.
                    getApplicationContext().sendBroadcast(new Intent("com.tallerex.mobile.c_received").setPackage(getPackageName()));
                    for (String attrName : _conversionDataMap.keySet()) {
                        TallerexLogger.log(null, "AppsFlyer", "attribute: " + attrName + " = " + _conversionDataMap.get(attrName));
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onInstallConversionFailure(String _error) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> _conversionDataMap) {
                // Only logged; nothing from an app-open attribution is stored.
                for (String attrName : _conversionDataMap.keySet()) {
                    TallerexLogger.log(null, "AppsFlyer Current", "attribute: " + attrName + " = " + _conversionDataMap.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String _error) {
            }
        });
        // These three flags are set to true on every creation of this activity.
        Prefs.save("PREFS_NEED_COUNTRY_UPDATE", true);
        Prefs.save("PREFS_NEED_UPDATE_DID_COUNTRY", true);
        Prefs.save("PREFS_NEED_UPDATE_ACCESS_COUNTRY", true);

    }

    void startLocation() {
        Intent locationService = new Intent(LaunchActivity.this, UserLocationService.class);
        // The CMD extra tells UserLocationService to start tracking.
        locationService.putExtra("CMD", Constants.CMD_START_TRACK);
        startService(locationService);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final LaunchActivity mActivity = this;
        // Waits one second in the background; onPostExecute then runs on the main thread unless
        // the task was cancelled.
        mDelayTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // cancel(true) from onPause interrupts this sleep. A cancelled task does not
                    // run onPostExecute.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Stops a second routing when the activity is already finishing, for example when
                // onResume runs again after the permission result already called launchNext.
                if (mActivity.isFinishing()) {
                    return;
                }
                // Asks only when fine, coarse and background location are all denied; any one
                // granted goes straight on. The request itself covers fine and coarse only.
                if (ActivityCompat.checkSelfPermission((Activity) mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission((Activity) mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission((Activity) mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The request code 911 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions((Activity) mActivity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 911);
                } else {
                    startLocation();
                    launchNext();
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDelayTask != null) {
            mDelayTask.cancel(true);
            mDelayTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

        // Continues whether the user granted or denied the permission. The location service is
        // started and routing happens either way.
        if (requestCode == 911) {
            startLocation();
            launchNext();
        }
    }

    private void launchNext() {
        // The default is true, so a fresh install takes the first-launch branch below.
        if (!Prefs.getBoolean("PREFS_FIRST_LAUNCH", true)) {
            Prefs.save("PREFS_NEED_UPDATE_APP_PARAMS", true);
            // Stored user info decides the route: if present, go to MainActivity; if absent, the
            // stored data is wiped and the tutorial opens.
            if (UserInfo.getFullInfo(false) != null) {
                Intent intent = new Intent(this, MainActivity.class);
                // Copies the launch intent's extras into the MainActivity intent.
                intent.putExtras(getIntent());
                startActivity(intent);
                LaunchActivity.this.finish();
                LaunchActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.hold);
            } else {
                logOut();
                Intent mLoginIntent = new Intent(LaunchActivity.this, TutorialActivity.class);
                mLoginIntent.putExtra("first", true);
                LaunchActivity.this.startActivity(mLoginIntent);
                LaunchActivity.this.finish();
                LaunchActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        } else {//put launch information to analytics
            TallerexFacebookLogger.fbLogCustom("AppFirstLaunch", null);
            // Cleared so that the next launch takes the branch that checks for stored user info.
            Prefs.save("PREFS_FIRST_LAUNCH", false);
            Intent mLoginIntent = new Intent(LaunchActivity.this, TutorialActivity.class);
            mLoginIntent.putExtra("first", true);
            LaunchActivity.this.startActivity(mLoginIntent);
            LaunchActivity.this.finish();
            LaunchActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }
    }

    private void logOut() {
        Prefs.clearPrefs();
        // The flag is read after clearPrefs, so what gets saved is whatever Prefs returns for the
        // cleared key.
        Prefs.save("PREFS_FIRST_LAUNCH", Prefs.getBoolean("PREFS_FIRST_LAUNCH"));
        // A second preferences file is cleared as well, synchronously through commit.
        SharedPreferences preferences = getSharedPreferences("TallerexPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        // Deletes every locally cached table for the account, user, products, countries,
        // subscriptions and messages.
        Delete.from(AppParams.class).execute();
        Delete.from(UserInfo.class).execute();
        Delete.from(Product.class).execute();
        Delete.from(com.tallerex.mobile.data.models.userinfo.Package.class).execute();
        Delete.from(PriceLevel.class).execute();
        Delete.from(VoiceMailFeature.class).execute();
        Delete.from(Country.class).execute();
        Delete.from(AccessCountry.class).execute();
        Delete.from(DidCountry.class).execute();
        Delete.from(SubLocation.class).execute();
        Delete.from(SubscriptionItem.class).execute();
        Delete.from(SMSMessage.class).execute();
    }

    public AnaliticsManager getAnaliticsManager() {
        // The analytics manager is shared through the App instance rather than created per
        // activity.
        return ((App) getApplication()).getAnaliticsManager();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("Tallerex-Push-Notifications-CHANNEL_ID", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
