/*
 * Sends the stored install campaign data to the server once, when the receiver gets a broadcast.
 * It builds its own ApiClient from saved credentials and derives the media source and ad group
 * from the AppsFlyer record saved in the database. PREFS_CAMPAIGN_TRACKED is set only after a
 * successful response, so later broadcasts try again until one succeeds.
 */
package com.tallerex.mobile.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.data.models.AppsFCampaignInfo;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

public class AppsFCampaignReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if(!Prefs.getBoolean("PREFS_CAMPAIGN_TRACKED"))
            {
                ApiClient appApiClient=new ApiClient(context.getApplicationContext());
                appApiClient.setPassName(Prefs.getString("PREFS_USER_NAME") ,Prefs.getString("PREFS_USER_PASS") );
                UserInfo personInfo = UserInfo.getFullInfo(false);
                AppsFCampaignInfo appsFCampaignInfo = Select.from(AppsFCampaignInfo.class).fetchSingle();
                // With no saved campaign record, nothing is sent and the flag stays unset.
                if (appsFCampaignInfo != null)
                {
                    String mediaSource = "";
                    // Status "Organic" gives media source "Organic", "Non-Organic" gives the
                    // recorded media source, and any other status gives an empty string.
                    if (appsFCampaignInfo.getAf_status().equalsIgnoreCase("Organic")) {
                        mediaSource = "Organic";
                    } else if (appsFCampaignInfo.getAf_status().equalsIgnoreCase("Non-Organic")) {
                        mediaSource = appsFCampaignInfo.getMedia_source();
                    }

                    String adgroupName = "";
                    // Only an is_fb value of "true", in any case, selects the ad group name;
                    // otherwise af_sub1 is sent.
                    if (appsFCampaignInfo.getIs_fb().equalsIgnoreCase("true"))
                        adgroupName = appsFCampaignInfo.getAdgroup_name();
                    else
                        adgroupName = appsFCampaignInfo.getAf_sub1();

                    String campaign = appsFCampaignInfo.getCampaign();
                    TallerexLogger.log(null, "Api", "Internet connection: " + NetUtils.isNetworkAvailable(context) + " Before InsertUserMarketingData");
                    appApiClient.sendInstallCampain(personInfo.getUserName(), mediaSource, adgroupName, campaign, "", "", "", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            super.onSuccess(statusCode, content);
                            Prefs.save("PREFS_CAMPAIGN_TRACKED", true);
                            TallerexLogger.log(null, "InsertUserMarketingData", "Server response: OK " + content);
                        }

                        @Override
                        public void onFailure(Throwable t, String content) {
                            super.onFailure(t, content);
                            TallerexLogger.log(null, "InsertUserMarketingData", "Server response: ERROR " + content);
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as a null field in the record, is logged and ends the attempt
            // without setting the flag.
            TallerexLogger.log(null, "InsertUserMarketingData", "Campaign not sent: " + ex);
        }

    }
}
