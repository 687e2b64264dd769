/*
 * Sends named analytics events to Facebook App Events, AppsFlyer and Mixpanel, with most calls
 * gated by per-event boolean flags stored in Prefs. `initFb` must run first: it creates the
 * Facebook logger and asks the API for a JSON object that maps event names to booleans, saving
 * each flag under the event name itself. Any event with no stored flag is allowed, because the
 * lookup defaults to true. The Mixpanel client is created on the first Mixpanel call that finds
 * user info and is then reused. The constants are the event names callers pass in.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TallerexFacebookLogger
{
	/**
	 * Shared by both `mpLogCustom` overloads; whichever runs first creates it and identifies the
	 * user by user name.
	 */
	private static MixpanelAPI mixpanel;
	/**
	 * Null until `initFb`; the Facebook methods return without logging while it is null, so
	 * earlier events are dropped, not queued.
	 */
	private static AppEventsLogger logger;


	// Events
	
	public static final String EVENT_FIRST_LAUNCH = "AppFirstLaunch";
	
	public static final String EVENT_ONBOARDING_VIEW = "OnboardingView";
	
	public static final String EVENT_CLICK_OB_JOIN = "didPressShowSignupButton";
	public static final String EVENT_CLICK_OB_LOGIN = "didPressShowLoginButton";

	/**
	 * Same string as `EVENT_CLICK_LOGIN_FB`, so signup and login attempts are reported, and
	 * permitted, as one event.
	 */
	public static final String EVENT_CLICK_JOIN_FB = "TryFacebookLogin/Signup";
	public static final String EVENT_JOIN_FB_OK = "FacebookSignUpSuccessfully";
	public static final String EVENT_JOIN_FB_FAIL = "FacebookSignUpFail";
	
	public static final String EVENT_CLICK_JOIN_REG = "TryEmailSignUp";
	public static final String EVENT_JOIN_REG_OK = "EmailSignUpSuccessfully";
	public static final String EVENT_JOIN_REG_FAIL = "EmailSignUpFail";
	
	public static final String EVENT_CLICK_LOGIN_FB = "TryFacebookLogin/Signup";
	public static final String EVENT_LOGIN_FB_OK = "FacebookLoginSuccessfully";
	public static final String EVENT_LOGIN_FB_FAIL = "FacebookLoginFail";
	
	public static final String EVENT_CLICK_LOGIN_REG = "TryEmailLogin";
	public static final String EVENT_LOGIN_REG_OK = "EmailLoginSuccessfully";
	public static final String EVENT_LOGIN_REG_FAIL = "EmailLoginFail";
	
	public static final String EVENT_MENU_ITEM = "mainMenuItemClick";
	public static final String EVENT_MENU_SUBITEM = "subMenuItemClick";
	public static final String EVENT_MENU_OPEN = "menuClick";
	
	public static final String EVENT_EDIT_NUMBER = "editNumber";
	public static final String EVENT_EDIT_NUMBER_SUBS = "editNumberSubscribtion";
	
	public static final String EVENT_OUTCALL_ATTEMPT = "tryTocall";
	public static final String EVENT_OUTCALL = "outcall";
	
	public static final String EVENT_ADD_CREDIT = "menuClickedBuyCredit";
	public static final String EVENT_ADD_CREDIT_FAIL = "buyCreditsFail";
	public static final String EVENT_ADD_CREDIT_SUCCESS = "buyCreditsSuccefuly";
	public static final String EVENT_CHANGE_PAYMENT = "changePaymentMethod";
	
	public static final String EVENT_MAP_CHANGE_COUNTRY = "GetNumberDidSelectCountry";
	public static final String EVENT_MAP_CHANGE_SUB = "GetNumberDidSelectSubLocation";
	public static final String EVENT_CLICK_BUY_NUMBER = "GetNumberClickedGetNumberNow";
	public static final String EVENT_CLICK_LATER = "GetNumberClickedLater";
	
	public static final String EVENT_SUMMARY_PAYMENT = "SummaryPurchaseNewClicked";
	public static final String EVENT_PURCHASE_FAIL = "didFailPurchaseForProduct";
	
	/**
	 * The permission check in `fbLogCustom` uses this name, before the event is renamed for
	 * sending.
	 */
	public static final String EVENT_PURCHASE_INTERNAL = "FBSDKAppEventNamePurchasedText";
	public static final String EVENT_PURCHASE_NATIVE = "FBLogPurchase";
	
	public static final String EVENT_VERIFY_SEND_SMS = "SendSmsVerification";
	public static final String EVENT_VERIFY_REQUEST_CALL = "SendVerificationCall";
	public static final String EVENT_VERIFY_SEND_CODE = "TrySubmitVerificationCode";
	public static final String EVENT_VERIFY_FAIL = "SubmitVerificationCodeFail";
	public static final String EVENT_VERIFY_SUCCESS = "SubmitVerificationCodeSuccessfully";

	
	public static void initFb(Context context, ApiClient apiClient)
	{
		// The SDK is initialized before the logger is created from it.
		FacebookSdk.sdkInitialize(context);
		logger = AppEventsLogger.newLogger(context);
		
		// also get list of available events
		apiClient.getAnalyticsEvents(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				TallerexLogger.log(null, "Api", " Response success: GetAnalyticsEventsresponse: " + content);
				
				try{

					JSONObject json = new JSONObject(content);
					Iterator<String> keys = json.keys();
					
		            // Each key is an event name and each boolean value its flag, e.g. `{"outcall":
		            // false}` blocks later `"outcall"` events. A key with a non-boolean value is
		            // skipped and keeps any earlier flag.
		            while(keys.hasNext()) {
		            	String key = keys.next();
		            	try {
		            		boolean permission = json.getBoolean(key);
		            		savePermission(key, permission);
						}
		            	catch (JSONException wrong) { }
		            }
					

					// Written only after the whole body has parsed; on a parse error, flags saved
					// before it stay as they are.
					Prefs.save("PREFS_EVENTS_TIMESTAMP", System.currentTimeMillis());
				}
				catch (Exception e)
				{
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log(null, "Api", " Response fail: GetAnalyticsEventsresponse: " + content);
			}
		});
	}
	
	/* Preferences */
	
	private static void savePermission(String event, boolean isSended) {
		// The Prefs key is the bare event name, in the same store as the app's other preference
		// keys.
		TallerexLogger.log(null, "EVENT_PERMISSION", "saved " + event + " as " + isSended);
		Prefs.save(event, isSended);
	}
	
	private static boolean getPermission(String event) {
		// Defaults to true, so events the server never listed are sent.
		boolean permission = Prefs.getBoolean(event, true);
		if (!permission) {
			TallerexLogger.log(null, "EVENT_PERMISSION", "event " + event + " forbidden");
		}
		return permission;
	}
	
	public static void fbLogCustom(String event, Bundle params) {
		if (event == null || logger == null) { return; }

		if (!getPermission(event)) { return; }
		
		if (event.equals(EVENT_PURCHASE_INTERNAL)) {
			// send internal purchases under the standard Facebook purchase event
			event = "fb_mobile_purchase";
		}


		// An empty `Bundle` is logged the same way as no parameters.
		if (params != null && !params.isEmpty()) {
			logger.logEvent(event, params);
			TallerexLogger.log(null, "FACEBOOK", event + " data: " + params.toString());
		}
		else {
			logger.logEvent(event);
			TallerexLogger.log(null, "FACEBOOK", event + " w/o data");
		}
	}

	public static void afLogCustom(Context context, String event, Map<String, Object> params) {
		// Only null or empty names are filtered here; AppsFlyer events skip the stored permission
		// flags.
		if (event == null || event.isEmpty()) {
			return;
		}

		AppsFlyerLib.getInstance().trackEvent(context, event, params);
	}
	
	public static void mpLogCustom(Context context, String event, Map<String, Object> params)
	{
		// Two gates: the event's own flag and the global `"mixpanel"` flag; either one false drops
		// the event.
		if (!getPermission(event)) { return; }
		if (!getPermission("mixpanel")) { return; }
		
		UserInfo fullInfo = UserInfo.getFullInfo(false);
		// Without user info nothing is sent, and the client is not created yet.
		if(fullInfo == null)
			return;

		if (mixpanel == null)
		{
			mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
			mixpanel.getPeople().identify(fullInfo.getUserName());
		}

		mixpanel.trackMap(event, params);
	}
	
	public static void mpLogCustom(Context context, String event, JSONObject params)
	{
		// This overload checks no permission flags. When it creates the client, it also sets the
		// `"name"` property to first and last name joined by a space.
		UserInfo fullInfo = UserInfo.getFullInfo(false);
		if(fullInfo == null)
			return;
		
		if (mixpanel == null)
		{
			mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
			mixpanel.getPeople().identify(fullInfo.getUserName());
			mixpanel.getPeople().set("name", fullInfo.getFirstName() + " " + fullInfo.getLastName());
		}

		mixpanel.track(event, params);
	}
	
	/**
	 * Logs the activate event by hand; callers invoke this and `fbOnPause` from lifecycle
	 * callbacks, and both do nothing before `initFb`.
	 */
	public static void fbOnResume() {
		if (logger == null) { return; }
		logger.logEvent("fb_mobile_activate_app");
		TallerexLogger.log(null, "FACEBOOK", "fb_mobile_activate_app");
	}
	
	public static void fbOnPause() {
		if (logger == null) { return; }
		logger.logEvent("fb_mobile_deactivate_app");
		TallerexLogger.log(null, "FACEBOOK", "fb_mobile_deactivate_app");
	}
}
