/*
 * Wraps the server's JSON HTTP API. Each public method stands for one remote operation: it builds
 * a URL or a JSON body, sets Basic credentials and sends the request. The reply goes to a
 * caller-supplied AsyncHttpResponseHandler, or for the sync variants comes back as a String.
 * Endpoint URLs live in static fields derived from API_BASE, and the constructor picks a host from
 * the stored AppParams row and rebuilds them through initApiUrls before any instance method can
 * run. Most asynchronous calls share one static AsyncHttpClient, so the headers and timeout set by
 * one call stay on it for the next. A few calls use a fresh client of their own, and the two audio
 * uploads go through MultipartUploadRequest instead.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.util.Log;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadNotificationConfig;
import com.onix.httpclient.AsyncHttpClient;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.onix.httpclient.SyncHttpClient;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.common.TallerexConstants;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.Extension;
import com.tallerex.mobile.utils.IoUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Instances hold only the context and the user's name and password. The URL fields and the HTTP
 * client are static, so building another ApiClient re-points every URL and resets the shared
 * client's timeout for every instance.
 */
public class ApiClient {

    /**
     * Starting base for the endpoint fields below, which are joined to it when the class loads.
     * initApiUrls replaces it with API_BASE_PATTERN filled with a host and then rebuilds those
     * fields.
     */
    public static String API_BASE = "https://sandbox.voip.example/api/";
    /**
     * Bare host names, with no scheme or path, ready to be put into API_BASE_PATTERN. The
     * constructor falls back to the live one when no AppParams row is available.
     */
    public static String API_BASE_DEV_DEFAULT = "sandbox.voip.example";
    public static String API_BASE_LIVE_DEFAULT = "api.voip.example";
    public static final String ZOHAR_LOCAL_IP_SOCKET = "192.168.1.145:444";
    public static String API_BASE_PATTERN = "https://%URL%/api/";
    public static final String HOWTO = "http://site.voip.example/howto/";

    /**
     * These full URLs are fixed and initApiUrls never rebuilds them, so they keep their own hosts
     * whatever host the stored params choose. getAppParams always requests the live params URL.
     */
    public static String API_FORGOT_PASSWD = "https://secure.voip.example/account/AppPasswordReminder.aspx";
    public static String API_GET_APP_PARAMS_DEV = "https://sandbox.voip.example/api/Utils/GetApplicationParams";
    public static String API_GET_APP_PARAMS_LIVE = "https://api.voip.example/api/Utils/GetApplicationParams";
    /**
     * Unlike its neighbours, this one starts as a bare path and is not joined to API_BASE.
     * initApiUrls turns it into a full URL, and because the constructor always runs initApiUrls,
     * instance methods only see the full form.
     */
    public static String API_INSTALL_CAMPAIN = "Users/InsertUserMarketingData";

    /**
     * Each endpoint here is fixed from the class-load value of API_BASE and moves to another host
     * only when initApiUrls reassigns it. A new endpoint must be added both here and in
     * initApiUrls, or it stays on the starting host after the constructor switches hosts.
     */
    public static String API_ACCOUNT = API_BASE + "Account/GetAvailableCLIToSend_Balance";
    public static String API_GET_USER_BY_NAME = API_BASE + "Account/GetUserByUserName";
    public static String API_GET_USER_CALLS = API_BASE + "Account/GetCallsForUser";
    public static String API_BUY_CREDIT = API_BASE + "Account/BuyCredit";
    public static String API_REFILL_CREDIT = API_BASE + "Account/RefillCredit";
    public static String API_GET_CALLER_ID = API_BASE + "Account/GetAccountCallerId";
    public static String API_UPDATE_CALLER_ID = API_BASE + "Account/UpdateAccountCallerId";
    public static String API_SET_CUSTOM_ACCESS_NUMBER = API_BASE + "Account/SetAccountCustomAccessNumber";
    public static String API_REMOVE_CALLS = API_BASE + "Account/RemoveCallsFromUserHistory";
    public static String API_SET_HOME_COUNTRY = API_BASE + "Account/SetUserHomeCountry";
    public static String API_SET_DTMF_OPTION = API_BASE + "Account/SetUserShortDialingOptions";
    public static String API_ACCOUNT_GET_CREDIT = API_BASE + "Account/GetAccountCredit";

    public static String API_UPDATE_USER_EMAIL = API_BASE + "Users/UpdateUserEmail";
    public static String API_UPDATE_USER_PASSWD = API_BASE + "Users/UpdateUserPassword";
    public static String API_UPDATE_USER_NAME = API_BASE + "Users/UpdateUserName";
    public static String API_UPDATE_USER = API_BASE + "Users/UpdateUser";
    public static String API_UPDATE_GCM = API_BASE + "Users/UpdateDeviceToken";

    public static String API_ADD_DID_PRODUCT_APP = API_BASE + "Package/AddDidProduct";
    public static String API_SET_DIVERT_NUMBER = API_BASE + "Package/SetDivertNumber";
    public static String API_REGISTR_PACK_SUBSCRIPTION = API_BASE + "Package/RegisterToPackageSubscription";
    public static String API_REGISTR_PACK_UNSUBSCRIBE = API_BASE + "Package/SetPackageFinalDate";
    public static String API_SET_LINE_NAME = API_BASE + "Package/PostLineName";

    public static String API_SHOW_DID_SUB_LOCATION = API_BASE + "Utils/ShowDidLocations";
    public static String API_GET_ACCESS_NUMBER_FOR_COUNTRY = API_BASE + "Utils/GetAccessNumberForCountry";
    public static String API_SHOW_DID_PRODUCT_APP = API_BASE + "Utils/ShowDidProductsAPP";
    public static String API_SHOW_DID_PRODUCT_APP_V2 = API_BASE + "Utils/ShowDidProductsAPP_V2";
    public static String API_GET_ACCESS_NUMBER_FOR_REGIONS = API_BASE + "Utils/GetAccessNumberForRegion";
    public static String API_GET_COUNTRY_COORDINATES = API_BASE + "Utils/ShowDidCountryCoordinates";

    public static String API_SHOW_DID_COUNTRIES = API_BASE + "Utils/ShowDidCountries";
    public static String API_GET_COUNTRY_PRICE = API_BASE + "Utils/GetCountryPrice";
    public static String API_GET_SUPPORTED_DISTENATION = API_BASE + "Utils/GetSupportedDestinations";
    public static String API_GET_SUPPORTED_DISTENATION_MLANG = API_BASE + "Utils/GetSupportedDestinationsMultiLanguage";

    public static String API_GET_CALL_BY_PREFIX = API_BASE + "Utils/GetCallPriceByPrefix";
    public static String API_GET_CALL_BY_PREFIX_NEW = API_BASE + "Utils/GetCallPricesByPrefix";

    public static String API_VERIFY_CALL = API_BASE + "Utils/SendVerificationCall";
    public static String API_USER_LOG = API_BASE + "Utils/ApplicationUserLog";
    public static String API_CONTACT_US = API_BASE + "Utils/ContactUs";
    public static String API_ANALYTICS_EVENTS = API_BASE + "Analytics/GetAnalyticsEvents";
    public static String API_SET_VOICE_MAIL_OPTIONS = API_BASE + "Feature/SetVoiceMailOptions";
    public static String API_SET_SMS_ENABLED = API_BASE + "Feature/SetSMSOptions";
    public static String API_VMG_ENABLED = API_BASE + "Feature/EnableVMG";
    public static String API_SET_PERSONAL_GREETING = API_BASE + "Feature/SetPersonalGreeting";
    public static String API_SET_AAM = API_BASE + "Feature/SetAutoAttendantMenu";
    public static String API_GET_EXTENSIONS = API_BASE + "Feature/GetExtensions";
    public static String API_INSERT_EXTENSION = API_BASE + "Feature/InsertExtension";
    public static String API_UPDATE_EXTENSION = API_BASE + "Feature/UpdateExtension";
    public static String API_ENABLE_AAM = API_BASE + "Feature/EnableAAM";
    public static String API_GET_FEATURE = API_BASE + "Feature/GetFeature";

    public static String API_PAYMENT_OPEN = API_BASE + "Payment/OpenPayment";
    public static String API_PAYMENT_REFILL_CREDIT = API_BASE + "Payment/RefillCredit";
    public static String API_PAYMENT_CHANGE_CREDIT_CARD = API_BASE + "Payment/ChangePaymentMethod";
    public static String API_PAYMENT_SET_AUTOREFILL = API_BASE + "Payment/SetAccountAutoRefill";
    public static String API_PAYMENT_FOR_EXISTING = API_BASE + "Payment/PayForExistingPackage";
    public static String API_PAYMENT_VALIDATE_COUPON = API_BASE + "Payment/ValidateCoupon";
    public static String API_USE_CREDIT_COUPON = API_BASE + "Payment/UseCreditCoupon";
    public static String API_GET_BILLING = API_BASE + "Payment/AccountBillingHistory";
    public static String API_GET_ORDER_SUMMARY = API_BASE + "Payment/GetOrderSummaryById";

    public static String API_GET_DTMF_CODE = API_BASE + "Call/InitiateOutgoingCallRequest";
    public static String API_GET_INCOMING_CALL_INFO = API_BASE + "Call/IncomingCallInquiry";

    public static String API_INIT_OUT_CALL_REQUEST_V2 = API_BASE + "Call/InitiateOutgoingCallRequest_V2";
    public static String API_GET_AUTH = API_BASE + "Call/GetAuthenticatedCallerId";
    public static String API_ACK_AUTH = API_BASE + "Call/ClearAuthenticatedCallerIdOverride";
    public static String API_GET_IP_LOCATION = API_BASE + "Utils/IP2Location";
    public static String API_GET_VIDEOS = API_BASE + "Utils/Get_GetStartedVideos";
    public static String API_SEND_SMS_VERIFY = API_BASE + "Utils/SendSMSAuthorization";
    public static String API_AUTH_VERIFY = API_BASE + "Utils/AuothorizeSMSCode";
    public static String API_GET_AUTHS = API_BASE + "Utils/GetAuthorizedCLIs";

    public static String API_GET_SMS = API_BASE + "SMS/GetSMSMessages";
    public static String API_GET_SMS_PRICE = API_BASE + "Utils/GetSMSPriceByPrefix";
    public static String API_SEND_SMS = API_BASE + "SMS/SendSMS";

    /**
     * One client for the whole process, created by the first constructor and reused by later
     * instances. setAuth adds headers to it and several methods change its timeout, so these
     * settings carry over from one request to the next.
     */
    private static AsyncHttpClient mClient;
    private Context mContext;
    /**
     * Filled by setPassName. Until then both are null, and the Basic credentials are built from
     * the text "null:null".
     */
    private String name;
    private String passwd;
    /**
     * Default timeout, restored by the constructor and by resetTimeout. registerPacakge,
     * updateExtension and sendSMS raise the shared client to 60000 and leave it there.
     */
    private static final int TIMEOUT_DEFAULT = 17000;
    private static final int TIMEOUT_LONG = 60000;

    /**
     * The context is kept for the post calls, which hand it to the client with each request.
     * Construction also changes static state: the shared client's timeout and SSL factory, and
     * every endpoint URL.
     */
    public ApiClient(Context context) {
        mContext = context;
        if (mClient == null) {
            // Created only once. Later constructions reuse the same instance, so headers added by
            // earlier requests are still on it.
            mClient = new AsyncHttpClient();
        }

        // Runs on every construction, so building a new ApiClient also undoes a long timeout left
        // behind by sendSMS, updateExtension or registerPacakge.
        mClient.setTimeout(TIMEOUT_DEFAULT);
        setDefaultSSL(mClient);
        // The stored AppParams row decides the API host. If there is no row, or reading it throws,
        // the live default host is used. Both this class and TallerexConstants are re-pointed so
        // they stay on the same host.
        AppParams params = null;
        try {
            params = Select.from(AppParams.class).fetchSingle();
        }catch (Exception e){e.printStackTrace();}
        if(params!=null){
            initApiUrls(params.getAPI_PROD_TallerexURL());
            TallerexConstants.initApiUrls(params.getAPI_PROD_TallerexURL());
        }
        else {
            initApiUrls(API_BASE_LIVE_DEFAULT);
            TallerexConstants.initApiUrls(API_BASE_LIVE_DEFAULT);
        }
    }

    //this should set back to default timeout when 60000 changes happened.
    public void resetTimeout(){
        // mClient is only null before any ApiClient has been constructed, and then there is no
        // timeout to reset.
        if(mClient==null)return;
        mClient.setTimeout(TIMEOUT_DEFAULT);
    }

    public static void initApiUrls(String url) {
        API_BASE = API_BASE_PATTERN.replace("%URL%", url);

        // Every field that was joined to API_BASE at class load is reassigned below from the new
        // base. Their order does not matter, because each assignment reads only API_BASE.
        API_GET_USER_BY_NAME = API_BASE + "Account/GetUserByUserName";
        API_GET_USER_CALLS = API_BASE + "Account/GetCallsForUser";
        API_BUY_CREDIT = API_BASE + "Account/BuyCredit";
        API_REFILL_CREDIT = API_BASE + "Account/RefillCredit";

        API_UPDATE_USER_EMAIL = API_BASE + "Users/UpdateUserEmail";
        API_UPDATE_USER_PASSWD = API_BASE + "Users/UpdateUserPassword";
        API_UPDATE_USER_NAME = API_BASE + "Users/UpdateUserName";
        API_UPDATE_USER = API_BASE + "Users/UpdateUser";
        API_UPDATE_GCM = API_BASE + "Users/UpdateDeviceToken";

        API_ADD_DID_PRODUCT_APP = API_BASE + "Package/AddDidProduct";
        API_SET_DIVERT_NUMBER = API_BASE + "Package/SetDivertNumber";
        API_REGISTR_PACK_SUBSCRIPTION = API_BASE + "Package/RegisterToPackageSubscription";

        API_SHOW_DID_SUB_LOCATION = API_BASE + "Utils/ShowDidLocations";
        API_GET_ACCESS_NUMBER_FOR_COUNTRY = API_BASE + "Utils/GetAccessNumberForCountry";
        API_SHOW_DID_PRODUCT_APP = API_BASE + "Utils/ShowDidProductsAPP";
        API_SHOW_DID_COUNTRIES = API_BASE + "Utils/ShowDidCountries";
        API_GET_COUNTRY_PRICE = API_BASE + "Utils/GetCountryPrice";
        API_GET_SUPPORTED_DISTENATION = API_BASE + "Utils/GetSupportedDestinations";
        API_GET_SUPPORTED_DISTENATION_MLANG = API_BASE + "Utils/GetSupportedDestinationsMultiLanguage";

        API_SET_VOICE_MAIL_OPTIONS = API_BASE + "Feature/SetVoiceMailOptions";
        API_SET_SMS_ENABLED = API_BASE + "Feature/SetSMSOptions";
        API_VMG_ENABLED = API_BASE + "Feature/EnableVMG";
        API_SET_PERSONAL_GREETING = API_BASE + "Feature/SetPersonalGreeting";
        API_SET_AAM = API_BASE + "Feature/SetAutoAttendantMenu";
        API_GET_EXTENSIONS = API_BASE + "Feature/GetExtensions";
        API_INSERT_EXTENSION = API_BASE + "Feature/InsertExtension";
        API_UPDATE_EXTENSION = API_BASE + "Feature/UpdateExtension";
        API_ENABLE_AAM = API_BASE + "Feature/EnableAAM";
        API_GET_FEATURE = API_BASE + "Feature/GetFeature";

        API_PAYMENT_OPEN = API_BASE + "Payment/OpenPayment";
        API_PAYMENT_REFILL_CREDIT = API_BASE + "Payment/RefillCredit";
        API_PAYMENT_CHANGE_CREDIT_CARD = API_BASE + "Payment/ChangePaymentMethod";
        API_PAYMENT_SET_AUTOREFILL = API_BASE + "Payment/SetAccountAutoRefill";
        API_PAYMENT_FOR_EXISTING = API_BASE + "Payment/PayForExistingPackage";
        API_PAYMENT_VALIDATE_COUPON= API_BASE + "Payment/ValidateCoupon";
        API_USE_CREDIT_COUPON = API_BASE + "Payment/UseCreditCoupon";
        API_GET_BILLING = API_BASE + "Payment/AccountBillingHistory";
        API_GET_ORDER_SUMMARY = API_BASE + "Payment/GetOrderSummaryById";

        API_GET_DTMF_CODE = API_BASE + "Call/InitiateOutgoingCallRequest";

        API_GET_CALL_BY_PREFIX = API_BASE + "Utils/GetCallPriceByPrefix";
        API_GET_CALL_BY_PREFIX_NEW = API_BASE + "Utils/GetCallPricesByPrefix";

        API_REGISTR_PACK_UNSUBSCRIBE = API_BASE + "Package/SetPackageFinalDate";
        API_UPDATE_CALLER_ID = API_BASE + "Account/UpdateAccountCallerId";
        API_GET_CALLER_ID = API_BASE + "Account/GetAccountCallerId";

        // Here the bare path set at class load becomes a full URL on the new base.
        API_INSTALL_CAMPAIN = API_BASE + "Users/InsertUserMarketingData";
        API_VERIFY_CALL = API_BASE + "Utils/SendVerificationCall";
        API_USER_LOG = API_BASE + "Utils/ApplicationUserLog";
        API_CONTACT_US = API_BASE + "Utils/ContactUs";

        API_ANALYTICS_EVENTS = API_BASE + "Analytics/GetAnalyticsEvents";

        API_SET_CUSTOM_ACCESS_NUMBER = API_BASE + "Account/SetAccountCustomAccessNumber";
        API_REMOVE_CALLS = API_BASE + "Account/RemoveCallsFromUserHistory";
        API_SET_HOME_COUNTRY = API_BASE + "Account/SetUserHomeCountry";
        API_SET_DTMF_OPTION = API_BASE + "Account/SetUserShortDialingOptions";
        API_ACCOUNT_GET_CREDIT = API_BASE + "Account/GetAccountCredit";

        API_GET_ACCESS_NUMBER_FOR_REGIONS = API_BASE + "Utils/GetAccessNumberForRegion";
        API_SHOW_DID_PRODUCT_APP_V2 = API_BASE + "Utils/ShowDidProductsAPP_V2";
        API_GET_COUNTRY_COORDINATES = API_BASE + "Utils/ShowDidCountryCoordinates";
        API_GET_INCOMING_CALL_INFO = API_BASE + "Call/IncomingCallInquiry";
        API_SET_LINE_NAME = API_BASE + "Package/PostLineName";
        API_INIT_OUT_CALL_REQUEST_V2 = API_BASE + "Call/InitiateOutgoingCallRequest_V2";
        API_ACCOUNT = API_BASE + "Account/GetAvailableCLIToSend_Balance";
        API_GET_AUTH = API_BASE + "Call/GetAuthenticatedCallerId";
        API_ACK_AUTH = API_BASE + "Call/ClearAuthenticatedCallerIdOverride";

        API_GET_SMS = API_BASE + "SMS/GetSMSMessages";
        API_GET_SMS_PRICE = API_BASE + "Utils/GetSMSPriceByPrefix";
        API_SEND_SMS = API_BASE + "SMS/SendSMS";

        API_GET_IP_LOCATION = API_BASE + "Utils/IP2Location";
        API_GET_VIDEOS = API_BASE + "Utils/Get_GetStartedVideos";
        API_SEND_SMS_VERIFY = API_BASE + "Utils/SendSMSAuthorization";
        API_AUTH_VERIFY = API_BASE + "Utils/AuothorizeSMSCode";
        API_GET_AUTHS = API_BASE + "Utils/GetAuthorizedCLIs";
    }

    /**
     * Nothing is sent here. The values are read later by setAuth(name, passwd) in the
     * user-authenticated methods and by the two multipart uploads.
     */
    public void setPassName(String name, String passwd) {
        this.name = name;
        this.passwd = passwd;
    }

    /**
     * Puts JSON Accept and Content-type headers and the Basic credentials on the shared client.
     * Because the client is shared, each request method calls this just before sending, so the
     * credentials match that method: the user's own, or the fixed pair.
     */
    private void setAuth(String name, String passwd) {
        String userpass = name + ":" + passwd;
        // Basic credentials take the standard alphabet, with '+' and '/'. NO_WRAP keeps the value
        // on one line so the header has no line breaks. For example, "a:b" encodes to "YTpi",
        // giving "Basic YTpi".
        String autho = "Basic " + android.util.Base64.encodeToString(userpass.getBytes(), android.util.Base64.NO_WRAP);
        mClient.addHeader("Accept", "application/json");
        mClient.addHeader("Content-type", "application/json");
        mClient.addHeader("Authorization", autho);
    }

    /**
     * Adds the same three headers to the given client; it is used for the fresh AsyncHttpClient
     * and SyncHttpClient instances that some methods build. For example, name "user" and password
     * "pw" give "Basic dXNlcjpwdw==", because "user:pw" is seven bytes and Base64 pads the final
     * byte with "==".
     */
    private  void setAuth(AsyncHttpClient client, String name, String passwd) {
        String userpass = name + ":" + passwd;
        String autho = "Basic " + android.util.Base64.encodeToString(userpass.getBytes(), android.util.Base64.NO_WRAP);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-type", "application/json");
        client.addHeader("Authorization", autho);
    }

    /**
     * Produces log text: a copy of a JSON object string in which each listed key that is present
     * has its value replaced by "***", while absent keys are ignored. For example,
     * {"UserName":"u","Password":"p"} with "Password" comes back with "Password":"***", though the
     * key order may differ. If json does not parse as a JSON object, the exception is swallowed
     * and an empty string is returned, so the log line carries no body.
     */
    private static String maskFields(String json, String... keys) {
        try {
            JSONObject copy = new JSONObject(json);
            for (String key : keys) {
                if (copy.has(key)) copy.put(key, "***");
            }
            return copy.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Installs the SSLSocketFactory from the Apache HTTP library's getSocketFactory on the given
     * client. A failure is only printed, and construction or the calling request goes on.
     */
    private  void setDefaultSSL(AsyncHttpClient client) {
        try {
            client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a verification call with a GET that carries the number and the country code as two
     * URL-encoded path segments; for example, "+44 20" is encoded as "%2B44+20". If encoding
     * throws, for instance on a null number, number2 is reset to "" and countryIso keeps whatever
     * it held at that point, so the URL can end in "//".
     */
    public void getVerifyCall(String number, String countryIso2, AsyncHttpResponseHandler handler) {

        // Authenticates with the fixed name and password written here, not with the values from
        // setPassName.
        setAuth("<api-user>", "<api-password>");
        String number2 = "";
        String countryIso = "";
        try {
            number2 = URLEncoder.encode(number, "UTF-8");
            countryIso = URLEncoder.encode(countryIso2, "UTF-8");
        } catch (Exception e) {
            number2 = "";
        }
        TallerexLogger.log(null, "Api", "Request: SendVerificationCall; url: " + API_VERIFY_CALL + "/" + number2 + "/" + countryIso);
        mClient.get(API_VERIFY_CALL + "/" + number2 + "/" + countryIso, handler);
    }

    /**
     * Plain GET with the fixed credentials and no parameters.
     */
    public void getAnalyticsEvents(AsyncHttpResponseHandler handler) {

        setAuth("<api-user>", "<api-password>");
        TallerexLogger.log(null, "Api", "Request: GetAnalyticsEvents");
        mClient.get(API_ANALYTICS_EVENTS, handler);
    }

    /**
     * Posts the install attribution fields as one JSON object, authenticated with the user's
     * stored credentials. JSONObject.put with a null value removes the key, so any null argument
     * is left out of the body instead of being sent as null.
     */
    public void sendInstallCampain(String userName, String source, String medium, String campaign, String gclid, String label, String value, AsyncHttpResponseHandler handler) {
        setAuth(this.name, this.passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("Username", userName);
            jObj.put("Source", source);
            jObj.put("Medium", medium);
            jObj.put("Campaign", campaign);
            jObj.put("Gclid", gclid);
            jObj.put("Label", label);
            jObj.put("Value", value);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
        }
        TallerexLogger.log(null, "Api", "Request: InsertUserMarketingData; post: " + jsondat);
        mClient.post(mContext, API_INSTALL_CAMPAIN, entity, "application/json", handler);
    }

    /**
     * Posts the package registration id and its final date, authenticated with the fixed
     * credentials.
     */
    public void unsubscribe(String regId, String finalDate, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("PackageRegistrationID", regId);
            jObj.put("FinalDate", finalDate);
            // replaceAll strips every backslash from the serialized text. org.json writes "/" as
            // "\/", so a value such as "x/y" reaches the server as "x/y" rather than "x\/y".
            jsondat = jObj.toString().replaceAll("\\\\","");
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: SetPackageFinalDate; post: " + jsondat);
        mClient.post(mContext, API_REGISTR_PACK_UNSUBSCRIBE, entity, "application/json", handler);
    }

    /**
     * Registers the device token synchronously on its own SyncHttpClient with the fixed
     * credentials and returns the reply text. If building the body throws, the exception's message
     * is returned instead, so callers receive either reply text or an error message through the
     * same String.
     */
    public String updateREGID(Context context, String accountId, String unused1, String unused2, String unused3, String regId, String version, String deviceType, String lang) {
        // The anonymous subclass makes the client's failure hook return null instead of a message.
        SyncHttpClient cl = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, "<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";

        try {
            JSONObject jObj = new JSONObject();
            // The device id is produced by IoUtils.generateDeviceID from the context and the app's
            // package name on each call.
            jObj.put("deviceUniqueID", IoUtils.generateDeviceID(context, context.getPackageName()));
            jObj.put("deviceToken", regId);
            jObj.put("deviceType", deviceType);
            jObj.put("accountId", accountId);
            jObj.put("appversion", version);
            jObj.put("language", lang);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        TallerexLogger.log(null, "Api", "Request: UpdateDeviceToken; post: " + jsondat);
        return cl.post(mContext, API_UPDATE_GCM, entity, "application/json");
    }

    /**
     * Short form that takes the call mode from the PREFS_CALL_BACK preference, which is false when
     * unset.
     */
    public void getDTMFCode(String phone, String numToSend, AsyncHttpResponseHandler handler) {
        getDTMFCode(phone, numToSend, handler, Prefs.getBoolean("PREFS_CALL_BACK", false));
    }

    /**
     * Requests outgoing call data from the V2 endpoint. It builds a separate AsyncHttpClient with
     * timeout 2000 and the user's credentials, so the shared client's headers and timeout are left
     * untouched and this request gives up much sooner than the default 17000.
     */
    public void getDTMFCode(String phone, String numToSend, AsyncHttpResponseHandler handler, boolean isCallBack) {
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.setTimeout(2000);
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("destination", phone);
            // sendcli is added only when the number is non-null and non-empty.
            if(numToSend!=null&&!numToSend.isEmpty())jObj.put("sendcli", numToSend);
            // CurrentCallerID is left out only when AuthNumberManager.alwaysUseDTMF() is true and
            // the call is not a callback. Traced: true with isCallBack false omits it, true with
            // isCallBack true includes it, and false includes it either way.
            if(!AuthNumberManager.alwaysUseDTMF()||isCallBack)
            jObj.put("CurrentCallerID", AuthNumberManager.getAuthNumber());
            // CallType is a text flag: "Callback" when isCallBack is set, otherwise "Callthrough".
            jObj.put("CallType", isCallBack? "Callback": "Callthrough");
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            // If the body cannot be built, the handler receives the exception with null content
            // and nothing is sent.
            handler.onFailure(e, null);
            return;
        }
        TallerexLogger.log(null, "Api", "Request: url: " + API_INIT_OUT_CALL_REQUEST_V2 + "post: " + jsondat);
        cl.post(mContext, API_INIT_OUT_CALL_REQUEST_V2, entity, "application/json", handler);
    }

    /**
     * Posts the device type and registration id on its own client with timeout 2000 to fetch the
     * authenticated caller id. A stored GCM_REG_ID is required even when withoutDeviceId is true;
     * in that case both fields are sent as empty strings instead of "android" and the id.
     */
    public void getAuthCallerID(final AsyncHttpResponseHandler handler, boolean withoutDeviceId) {
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.setTimeout(2000);
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        StringEntity entity = null;
        String regId = Prefs.getString("GCM_REG_ID");
        if(regId==null||regId.equalsIgnoreCase("")){// no Reg ID: report failure
            handler.onFailure(new Exception("No RegID"), null);
            return;
        }
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("deviceType", withoutDeviceId?"": "android");
            jObj.put("deviceId", withoutDeviceId?"":regId);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            return;
        }
        TallerexLogger.log(null, "Api", "Request: GetAuthenticatedCallerId; post: " + jsondat);
        cl.post(mContext, API_GET_AUTH, entity, "application/json", handler);
    }

    /**
     * Makes no setAuth call of its own, so it sends whatever headers the shared client holds from
     * earlier requests. phone goes into the path without encoding, and useCLI goes as "true" or
     * "false".
     */
    public void getCLINumbers(String phone,boolean useCLI ,AsyncHttpResponseHandler handler) {
        TallerexLogger.log(null, "Api", "Request: GetAvailableCLIToSend_Balance; url: " + API_ACCOUNT + "/" + phone+"/"+useCLI);
        mClient.get(API_ACCOUNT + "/" + phone+"/"+useCLI, handler);
    }


    /**
     * GET with the URL-encoded prefix. If encoding throws, prefix2 stays "" and the URL ends in a
     * bare "/".
     */
    public void getCallByPrefix(String prefix, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        String prefix2 = "";
        try {
            prefix2 = URLEncoder.encode(prefix, "UTF-8");
        } catch (Exception e) {
        }
        TallerexLogger.log(null, "Api", "Request: GetCallPriceByPrefix; url: " + API_GET_CALL_BY_PREFIX + "/" + prefix2);
        mClient.get(API_GET_CALL_BY_PREFIX + "/" + prefix2, handler);
    }

    /**
     * Plain GET of the credit endpoint, authenticated with the user's stored credentials.
     */
    public void getAccountCredit(AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetAccountCredit; url: " + API_ACCOUNT_GET_CREDIT);
        mClient.get(API_ACCOUNT_GET_CREDIT, handler);
    }

    /**
     * POSTs an empty JSON object, "{}", to the location endpoint. Like getCLINumbers, it makes no
     * setAuth call, so its headers come from whatever earlier request set them on the shared
     * client.
     */
    public void getIpLocation(AsyncHttpResponseHandler handler) {
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(e, null);
            return;
        }
        TallerexLogger.log(null, "Api", "Request: IP2Location; url: " + API_GET_IP_LOCATION);
        mClient.post(mContext, API_GET_IP_LOCATION, entity, "application/json", handler);
    }

    /**
     * GET with the encoded prefix and the encoded authorized number as two path segments. When
     * AuthNumberManager reports no number, the handler gets a failure and nothing is sent. If
     * encoding throws, prefix2 is reset to "" and authCLI keeps the value it had at that point.
     */
    public void getCallPricesByPrefixNew(String prefix, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        String prefix2 = "";
        String authCLI = "";
        try {
            prefix2 = URLEncoder.encode(prefix, "UTF-8");
            if(AuthNumberManager.isAuthNumberEmpty()) {
                handler.onFailure(new Exception("No authorized SIM number for callback price"), null);
                return;
            }
            authCLI = URLEncoder.encode(AuthNumberManager.getAuthNumber(), "UTF-8");

        } catch (Exception e) {
            prefix2 = "";
        }
        TallerexLogger.log(null, "Api", "Request: GetCallPricesByPrefix; url: " + API_GET_CALL_BY_PREFIX_NEW + "/" + prefix2+"/"+authCLI);
        mClient.get(API_GET_CALL_BY_PREFIX_NEW + "/" + prefix2+"/"+authCLI, handler);
    }

    /**
     * The URL carries the encoded phone first and the encoded country code second: the local named
     * iso holds the phone, and number holds the country code. A value that fails to encode leaves
     * its local as "", and the request still goes out.
     */
    public void getIncomingCallInfo(String phone,String sidedCountryIso2, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        String iso = "";
        String number = "";
        try {
            number = URLEncoder.encode(sidedCountryIso2, "UTF-8");
            iso = URLEncoder.encode(phone, "UTF-8");
        } catch (Exception e) {
        }
        TallerexLogger.log(null, "Api", "Request: IncomingCallInquiry; url: " + API_GET_INCOMING_CALL_INFO + "/" + iso + "/" + number);
        mClient.get(API_GET_INCOMING_CALL_INFO + "/" + iso + "/" + number, handler);
    }

    /**
     * userName is appended raw, without URL encoding, so it must already be valid as a path
     * segment.
     */
    public void getUserInfo(String userName, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetUserByUserName; url: " + API_GET_USER_BY_NAME + "/" + userName);
        mClient.get(API_GET_USER_BY_NAME + "/" + userName, handler);
    }

    public void getCountryCoordinates(String countryIso, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        // countryIso must be non-null, since toUpperCase runs outside any try. For example, "gb"
        // requests the URL ending in "/GB".
        String isoUpper = countryIso.toUpperCase();
        TallerexLogger.log(null, "Api", "Request: ShowDidCountryCoordinates; url: " + API_GET_COUNTRY_COORDINATES + "/" + isoUpper);
        mClient.get(API_GET_COUNTRY_COORDINATES + "/" + isoUpper, handler);
    }

    /**
     * Blocking form of getUserInfo on its own SyncHttpClient, with the user's credentials. It
     * returns whatever the client's get returns, and that client's failure hook yields null.
     */
    public String getUserSyncInfo(String userName) {
        SyncHttpClient cl = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetUserByUserName; url: " + API_GET_USER_BY_NAME + "/" + userName);
        return cl.get(API_GET_USER_BY_NAME + "/" + userName);
    }

    /**
     * The access number is saved under PREFS_LAST_SENT_ACCESS_NUMBER before the body is built, so
     * it stays stored even when the body fails or the server rejects the request.
     */
    public void setAccessNumber(String accountId, String accounAccessType, String accessNumber, AsyncHttpResponseHandler handler) {
        Prefs.save("PREFS_LAST_SENT_ACCESS_NUMBER", accessNumber);
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("AccountId", accountId);
            jObj.put("SelectionType", accounAccessType);
            jObj.put("CustomNumber", accessNumber);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: SetAccountCustomAccessNumber; post: " + jsondat);
        mClient.post(mContext, API_SET_CUSTOM_ACCESS_NUMBER, entity, "application/json", handler);
    }

    /**
     * Posts one call id under "callid". If the body cannot be built, the handler is told and
     * nothing is sent.
     */
    public void removeCalls(String callId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("callid", callId);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: RemoveCallsFromUserHistory; post: " + jsondat);
        mClient.post(mContext, API_REMOVE_CALLS, entity, "application/json", handler);
    }

    /**
     * The language argument is sent as "UserId" and useStuff as "videoname".
     */
    public void getVideos(String language,String useStuff,AsyncHttpResponseHandler handler){
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("UserId", language);
            jObj.put("videoname", useStuff);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: Get_GetStartedVideos; post: " + jsondat);
        mClient.post(mContext, API_GET_VIDEOS, entity, "application/json", handler);
    }

    /**
     * Posts the coupon code to the credit coupon endpoint, authenticated with the user's stored
     * credentials.
     */
    public void useCreditCoupon(String couponCode, AsyncHttpResponseHandler handler){
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("CouponCode", couponCode);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: UseCreditCoupon; post: " + jsondat);
        mClient.post(mContext, API_USE_CREDIT_COUPON, entity, "application/json", handler);
    }

    /**
     * FromTime and ToTime go into the body exactly as the caller passes them, with no formatting
     * here.
     */
    public void getBillingHistory(String fromTime, String toTime, AsyncHttpResponseHandler handler){
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("FromTime", fromTime);
            jObj.put("ToTime", toTime);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: AccountBillingHistory; post: " + jsondat);
        mClient.post(mContext, API_GET_BILLING, entity, "application/json", handler);
    }

    /**
     * orderId is appended raw as the only path segment.
     */
    public void getOrderSummaryById(String orderId,AsyncHttpResponseHandler handler){
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetOrderSummaryById; url: " + API_GET_ORDER_SUMMARY + "/" + orderId);
        mClient.get(API_GET_ORDER_SUMMARY + "/" + orderId, handler);
    }

    /**
     * sendTo is always "Support". The phoneNumber field, filled from countriCode, is added only
     * when that value is non-null and non-empty.
     */
    public void sendContactUsMessage(String subject, String message, String countriCode,AsyncHttpResponseHandler handler){
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("subject", subject);
            jObj.put("message", message);
            jObj.put("sendTo", "Support");
            if(countriCode!=null&&!countriCode.isEmpty()){
                jObj.put("phoneNumber", countriCode);
            }
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: ContactUs; post: " + jsondat);
        mClient.post(mContext, API_CONTACT_US, entity, "application/json", handler);
    }

    /**
     * Fire-and-forget post: there is no caller handler, and a body error returns without any
     * report. A null or empty action is sent as "101".
     */
    public void sendUserLog(String message,String action) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("Message", message);
            jObj.put("DeviceType", "Android");
            if(action != null && !action.isEmpty()){
                jObj.put("Action", action);
            }else{
                jObj.put("Action", "101");
            }
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            return;
        }
        TallerexLogger.log(null, "Api", "Request: ApllicationUserLog; post: " + jsondat);
        // The inline handler only calls the base methods, so the reply is not passed anywhere
        // else.
        mClient.post(mContext,API_USER_LOG,entity, "application/json", new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Posts AccountId and OverrideNumber to set the account's caller id.
     */
    public void updateCallerID(String accountId, String callerId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("AccountId", accountId);
            jObj.put("OverrideNumber", callerId);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: UpdateAccountCallerId; post: " + jsondat);
        mClient.post(mContext, API_UPDATE_CALLER_ID, entity, "application/json", handler);
    }

    /**
     * GET with accountId as the single path segment after the caller-id endpoint.
     */
    public void getAccountCallerId(String accountId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: ShowDidLocations; url: " + API_SHOW_DID_SUB_LOCATION);
        mClient.get(API_GET_CALLER_ID + "/" + accountId, handler);
    }

    /**
     * countriCode is appended raw as the single path segment.
     */
    public void showDidSubLocation(String countriCode, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: ShowDidLocations; url: " + API_SHOW_DID_SUB_LOCATION);
        mClient.get(API_SHOW_DID_SUB_LOCATION + "/" + countriCode, handler);
    }

    /**
     * No path parameters. The multilanguage variant below calls a separate endpoint.
     */
    public void getSupportedDestionation(AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetSupportedDestinations; url: " + API_GET_SUPPORTED_DISTENATION);
        mClient.get(API_GET_SUPPORTED_DISTENATION, handler);
    }

    public void getSupportedDestinationsMultilanguage(AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null,"Api", "Request: GetSupportedDestinationsMultiLanguage; url: " + API_GET_SUPPORTED_DISTENATION_MLANG);
        mClient.get(API_GET_SUPPORTED_DISTENATION_MLANG, handler);
    }

    /**
     * A null region is replaced by "ALL", and the value is upper-cased before it goes into the
     * path, so "eu" and "EU" request the same URL.
     */
    public void getAccessNumberForRegion(String x, AsyncHttpResponseHandler handler){
        setAuth(name,passwd);
        if(x==null)x="ALL";
        TallerexLogger.log(null, "Api", "Request: GetAccessNumberForRegion; url: " + API_GET_ACCESS_NUMBER_FOR_REGIONS + "/"+x.toUpperCase());
        mClient.get(API_GET_ACCESS_NUMBER_FOR_REGIONS + "/"+x.toUpperCase(), handler);
    }

    /**
     * Blocking email update that returns the reply text or an error message. The two-argument
     * StringEntity sets the body charset to UTF-8 explicitly; the one-argument form used by many
     * other methods leaves the charset to the library default.
     */
    public String syncUpdateEmail(String userName, String email) {
        SyncHttpClient cl = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("UserName", userName);
            jObj.put("EmailAddress", email);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        TallerexLogger.log(null, "Api", "Request: UpdateUserEmail; post: " + jsondat);
        return cl.post(mContext, API_UPDATE_USER_EMAIL, entity, "application/json");
    }

    /**
     * The passwd parameter shadows the field. The Authorization header is built from the stored
     * this.passwd, while the new password goes in the body, so later requests keep using the
     * stored password until setPassName changes it.
     */
    public String syncUpdatePasswd(String userName, String passwd) {
        SyncHttpClient cl = new SyncHttpClient() {

            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, name, this.passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("UserName", userName);
            jobj.put("Password", passwd);
            jsondat = jobj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        // Only the masked copy is passed to the log; the entity built above still carries the real
        // password.
        TallerexLogger.log(null, "Api", "Request: UpdateUserPassword; post: " + maskFields(jsondat, "Password"));

        return cl.post(mContext, API_UPDATE_USER_PASSWD, entity, "application/json");
    }

    /**
     * Blocking name update, with the body encoded as UTF-8 so that names outside ASCII are sent as
     * written.
     */
    public String syncUpdateUserName(String firstName, String lastName, String userName) {
        SyncHttpClient cl = new SyncHttpClient() {

            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("FirstName", firstName);
            jobj.put("LastName", lastName);
            jobj.put("UserName", userName);
            jsondat = jobj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        TallerexLogger.log(null, "Api", "Request: UpdateUserName; post: " + jsondat);
        return cl.post(mContext, API_UPDATE_USER_NAME, entity, "application/json");
    }

    /**
     * Blocking GET of a user's calls. userName goes into the path raw and numOfCalls as its
     * decimal text, so 20 gives a URL ending in "/20".
     */
    public String getUserCallsSync(String userName, int numOfCalls) {
        SyncHttpClient cl = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String exception) {
                return null;
            }
        };
        setDefaultSSL(cl);
        setAuth(cl, name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetCallsForUser; url: " + API_GET_USER_CALLS + "/" + userName + "/" + numOfCalls);
        return cl.get(API_GET_USER_CALLS + "/" + userName + "/" + numOfCalls);
    }

    /**
     * GET of the DID country list with no parameters.
     */
    public void getDidCountries(AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null,"Api", "Request: ShowDidCountries; url: " + API_GET_USER_CALLS);
        mClient.get(API_SHOW_DID_COUNTRIES, handler);
    }

    /**
     * sub is appended raw as the single path segment.
     */
    public void getCountriesPrice(String sub, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null,"Api", "Request: GetCountryPrice; url: " + API_GET_COUNTRY_PRICE + "/" + sub);
        mClient.get(API_GET_COUNTRY_PRICE + "/" + sub, handler);
    }

    /**
     * Always requests the fixed live params URL, which initApiUrls never changes, with the fixed
     * credentials.
     */
    public void getAppParams(AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        TallerexLogger.log(null,"Api", "Request: GetApplicationParams; url: "+ API_GET_APP_PARAMS_LIVE);
        mClient.get(API_GET_APP_PARAMS_LIVE, handler);
    }

    /**
     * The path is sub, then a fixed "1", then packageId and lang. For example, sub "GB", packageId
     * "7" and lang "en" give a URL ending in "/GB/1/7/en".
     */
    public void getDidApp(String sub, String sectionId, String packageId, String lang, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        String url = API_SHOW_DID_PRODUCT_APP + "/" + sub + "/1/" + packageId + "/" + lang;
        TallerexLogger.log(null,"Api", "Request: ShowDidProductsAPP; url: " + url);
        mClient.get(url, handler);
    }

    /**
     * V2 puts sectionId in the second segment, so sectionId "3" with the same other values gives a
     * URL ending in "/GB/3/7/en".
     */
    public void getDidApp_V2(String sub, String sectionId, String packageId, String lang , AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        String url = API_SHOW_DID_PRODUCT_APP_V2 + "/" + sub + "/" + sectionId + "/" + packageId + "/" + lang;
        TallerexLogger.log(null,"Api", "Request: ShowDidProductsAPP_V2; url: " + url);
        mClient.get(url, handler);
    }

    /**
     * logId is passed to TallerexLogger.log as its first argument. That log call sits inside the
     * try, so nothing is logged when the body fails.
     */
    public void updateUser(String logId, String accountId, String refId, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("accountid", accountId);
            jObj.put("refid", refId);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
            TallerexLogger.log(logId, "Api", "Request: UpdateUser; post: " + jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        mClient.post(mContext, API_UPDATE_USER, entity, "application/json", handler);
    }

    /**
     * Registers a package with the fixed credentials. StockCheckNeeded goes as the text "true",
     * while ApprovedCreditOffer goes as a JSON boolean, and couponCode is added only when it is
     * non-null.
     */
    public void registerPacakge(String userName, String packageId, String divertNumber, String countriCode, String countryIso2, boolean approved, String coupon, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("UserName", userName);
            jObj.put("ProductId", packageId);
            jObj.put("DivertNumber", divertNumber);
            jObj.put("TallerexCountryCode", countriCode);
            jObj.put("IsoCountryCode", countryIso2);
            jObj.put("StockCheckNeeded", "true");
            jObj.put("ApprovedCreditOffer", approved);
            if (coupon != null)jObj.put("couponCode", coupon);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: RegisterToPackageSubscription; post: " + jsondat);
        // Raises the shared client's timeout to 60000, the same value as TIMEOUT_LONG, and leaves
        // it there for every later request until resetTimeout or a new ApiClient sets it back.
        mClient.setTimeout(60000);
        mClient.post(mContext, API_REGISTR_PACK_SUBSCRIPTION, entity, "application/json", handler);
    }

    /**
     * Posts the registration id and the new line name, with the body encoded as UTF-8.
     */
    public void setLineName(String regId,String newName,AsyncHttpResponseHandler handler ){
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("packageregistrationid", regId);
            jObj.put("linename", newName);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null,"");
        }
        TallerexLogger.log(null, "Api", "Request: PostLineName; post: " + jsondat);
        mClient.post(mContext,API_SET_LINE_NAME,entity,"application/json",handler);
    }

    /**
     * The card value is sent as paymentmethod and expireTime as paymenttype. amount becomes its
     * decimal text, so 25 gives "25".
     */
    public void openPayment(String accountId, String cardNum, String expireTime, int amount, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("accountid", accountId);
            jObj.put("paymentmethod", cardNum);
            jObj.put("paymenttype", expireTime);
            jObj.put("amount", "" + amount);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        // In the logged text only, the paymentmethod value is replaced by "***".
        TallerexLogger.log(null,"Api", "Request: OpenPayment; post: " + maskFields(jsondat, "paymentmethod"));
        mClient.post(mContext, API_PAYMENT_OPEN, entity, "application/json", handler);
    }

    /**
     * Uses the same endpoint as openPayment, but the last argument is sent as
     * PackageRegistrationID instead of an amount.
     */
    public void openSubscription(String accountId, String cardNum, String expireTime, String amount, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("accountid", accountId);
            jObj.put("paymentmethod", cardNum);
            jObj.put("paymenttype", expireTime);
            jObj.put("PackageRegistrationID", "" + amount);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: OpenPayment; post: " + maskFields(jsondat, "paymentmethod"));
        mClient.post(mContext, API_PAYMENT_OPEN, entity, "application/json", handler);
    }

    /**
     * Sends only the account id and the new payment method. The masked log call sits inside the
     * try, so nothing is logged when the body fails.
     */
    public void changePayment(String accountId, String cardNum, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("accountid", accountId);
            jObj.put("paymentmethod", cardNum);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
            TallerexLogger.log(null, "Api", "Request: ChangePaymentMethod; post: " + maskFields(jsondat, "paymentmethod"));
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        mClient.post(mContext, API_PAYMENT_CHANGE_CREDIT_CARD, entity, "application/json", handler);
    }

    /**
     * Amount goes as text, so 10 gives "10". The log call passes "Buy Credits" as its first
     * argument.
     */
    public void refillCredits(String accountId, int amount, AsyncHttpResponseHandler handler) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("AccountID", accountId);
            jObj.put("Amount", "" + amount);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
            TallerexLogger.log("Buy Credits", "Api", "Request: RefillCredit; post: " + jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        mClient.post(mContext, API_PAYMENT_REFILL_CREDIT, entity, "application/json", handler);
    }

    /**
     * Turns automatic refill on or off with the fixed credentials. There is no caller callback;
     * the local handler only passes the result text to TallerexLogger.log.
     */
    public void setAutorefill(String accountId, boolean status) {
        setAuth("<api-user>", "<api-password>");
        StringEntity entity = null;
        String jsondat = "";

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, String cont) {
                super.onSuccess(status, cont);
                TallerexLogger.log(null, "Api", "SetAccountAutoRefill Response success: "+cont);
            }

            @Override
            public void onFailure(Throwable exception, String cont) {
                super.onFailure(exception, cont);
                TallerexLogger.log(null, "Api", "SetAccountAutoRefill Response fail: "+cont);
            }
        };

        try {
            // The amount and threshold come from the stored AppParams row, and their getters are
            // only called when status is true. Switching off therefore sends Amount 0 and
            // Refill_th -1 even when the row is null. Switching on with a null row throws, and the
            // catch reports to the local handler and sends nothing.
            AppParams appParm = Select.from(AppParams.class).fetchSingle();
            JSONObject jObj = new JSONObject();
            jObj.put("AccountID", accountId);
            jObj.put("Status", status);
            jObj.put("Amount", status ? appParm.getAutoRefillAmount() : Integer.valueOf(0));
            jObj.put("Refill_th", status ? appParm.getAutoRefillThreshold() : Integer.valueOf(-1));
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
            TallerexLogger.log(null, "Api", "Request: SetAccountAutoRefill; post: " + jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        mClient.post(mContext, API_PAYMENT_SET_AUTOREFILL, entity, "application/json", handler);
    }

    /**
     * accountId is sent as PackageRegistrationId and cardNum as username.
     */
    public void payForExistingPackage(String accountId, String cardNum, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("PackageRegistrationId", accountId);
            jObj.put("username", cardNum);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: Payment/PayForExistingPackage; post: " + jsondat);
        mClient.post(mContext, API_PAYMENT_FOR_EXISTING, entity, "application/json", handler);
    }

    /**
     * Posts the product id, the price as the caller's string, and the coupon code, authenticated
     * with the user's stored credentials.
     */
    public void validateCoupon(String couponCode, String price, String pid, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("productDefId", pid);
            jObj.put("DIDPrice", price);
            jObj.put("couponCode", couponCode);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: Payment/ValidateCoupon; post: " + jsondat);
        mClient.post(mContext, API_PAYMENT_VALIDATE_COUPON, entity, "application/json", handler);
    }

    /**
     * accountId is sent in a POST body as packageregistrationid.
     */
    public void getExtensions(String accountId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("packageregistrationid", accountId);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: Feature/GetExtensions; post: " + jsondat);
        mClient.post(mContext, API_GET_EXTENSIONS, entity, "application/json", handler);
    }

    /**
     * Posts the extension fields read from ext, with the body encoded as UTF-8.
     */
    public void insertExtension(Extension ext, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("packageregistrationid", ext.getPackRegId());
            jObj.put("extnumber", ext.getNumber());
            jObj.put("divert", ext.getDivert());
            jObj.put("directToVM", ext.getDirectToVM());
            jObj.put("active", ext.getActive());
            jObj.put("desc", ext.getDescription());
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: Feature/InsertExtension; post: " + jsondat);
        mClient.post(mContext, API_INSERT_EXTENSION, entity, "application/json", handler);
    }

    public void updateExtension(Extension ext, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("packageregistrationid", ext.getPackRegId());
            jObj.put("extnumber", ext.getNumber());
            // extnumber and currentextnumber both come from ext.getNumber(), so the body carries
            // the same number under both keys.
            jObj.put("currentextnumber", ext.getNumber());
            jObj.put("didpoolid", ext.getDidPoolId());
            jObj.put("divert", ext.getDivert());
            jObj.put("directToVM", ext.getDirectToVM());
            jObj.put("active", ext.getActive());
            jObj.put("desc", ext.getDescription());
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: Feature/UpdateExtension; post: " + jsondat);
        // Leaves the shared client on the long timeout for later requests until resetTimeout or a
        // new ApiClient restores the default.
        mClient.setTimeout(TIMEOUT_LONG);
        mClient.post(mContext, API_UPDATE_EXTENSION, entity, "application/json", handler);
    }

    /**
     * enable goes into the path as "true" or "false", ahead of regId.
     */
    public void enableAAM(String regId, boolean enable, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: EnableAAM; url: " + API_ENABLE_AAM + "/" + enable + "/" + regId);
        mClient.get(API_ENABLE_AAM + "/" + enable + "/" + regId, handler);
    }

    /**
     * Same feature endpoint as getSMSFeature; only the last path segment differs, "Extensions"
     * here and "IncomingSMS" there.
     */
    public void getExtensionsFeature(String accountId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetFeature; url: " + API_GET_FEATURE + "/" + accountId + "/Extensions");
        mClient.get(API_GET_FEATURE + "/" + accountId + "/Extensions", handler);
    }

    public void getSMSFeature(String accountId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetFeature; url: " + API_GET_FEATURE + "/" + accountId + "/IncomingSMS");
        mClient.get(API_GET_FEATURE + "/" + accountId + "/IncomingSMS", handler);
    }

    /**
     * Posts the package and product registration ids together with the number to divert to.
     */
    public void setDivertNumber(String regId, String divertId, String divertNumber, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("PackageRegistrationId", regId);
            jObj.put("ProductRegistrationId", divertId);
            jObj.put("PhoneNumber", divertNumber);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: SetDivertNumber; post: " + jsondat);
        mClient.post(mContext, API_SET_DIVERT_NUMBER, entity, "application/json", handler);
    }

    /**
     * option and time are sent as text, and a null time becomes the text "null" through string
     * concatenation. A null email removes the Email key, since JSONObject.put drops null values.
     */
    public void setVoiceOptions(String regId, int option, String email, String time, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("PackageRegistrationId", regId);
            jObj.put("VoiceMailOption", "" + option);
            jObj.put("Email", email);
            jObj.put("Timetovoicemail", "" + time);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: SetVoiceMailOptions; post: " + jsondat);
        mClient.post(mContext, API_SET_VOICE_MAIL_OPTIONS, entity, "application/json", handler);
    }

    /**
     * enable is sent as a JSON boolean under the "enable" key.
     */
    public void setSMSEnabled(String regId, boolean enable, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("PackageRegistrationId", regId);
            jObj.put("enable", enable);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat);
        } catch (Exception e) {
            handler.onFailure(null, "");
        }
        TallerexLogger.log(null, "Api", "Request: SetSMSOptions; post: " + jsondat);
        mClient.post(mContext, API_SET_SMS_ENABLED, entity, "application/json", handler);
    }

    /**
     * Sends the message with the ASCII flag and message count given by the caller. The body is
     * UTF-8, and the shared client stays on the long timeout afterwards.
     */
    public void sendSMS(String from, String to, String message, boolean isAscii, int numberMsg, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("from", from);
            jObj.put("to", to);
            jObj.put("msg", message);
            jObj.put("isAscii", isAscii);
            jObj.put("numOfMessages", numberMsg);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: SendSMS; post: " + jsondat);
        mClient.setTimeout(TIMEOUT_LONG);
        mClient.post(mContext, API_SEND_SMS, entity, "application/json", handler);
    }

    /**
     * countryISO is appended raw as the single path segment.
     */
    public void getVerificationCodeAuth(String countryISO, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: SendSMSAuthorization; url: " + API_SEND_SMS_VERIFY + "/" + countryISO);
        mClient.get(API_SEND_SMS_VERIFY + "/" + countryISO, handler);
    }

    /**
     * The calling number and the code go raw into the path, in that order.
     */
    public void verifyCodeAuth(String callingNumber, String code, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: AuothorizeSMSCode; url: " + API_AUTH_VERIFY + "/" + callingNumber + "/" + code);
        mClient.get(API_AUTH_VERIFY + "/" + callingNumber + "/" + code, handler);
    }

    /**
     * The URL ends with a trailing "/" and carries no parameters.
     */
    public void getAuthorizedCLIs(AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetAuthorizedCLIs; url: " + API_GET_AUTHS + "/");
        mClient.get(API_GET_AUTHS + "/", handler);
    }

    /**
     * Four raw path segments in this order: linterentId, toTime, fromTime, recentId. The to-time
     * comes before the from-time.
     */
    public void getSMSMessages(String linterentId, String toTime, String fromTime, String recentId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        String api = linterentId + "/" + toTime + "/" + fromTime + "/" + recentId;
        TallerexLogger.log(null, "Api", "Request: GetSMSMessages; url: " + API_GET_SMS + "/" + api);
        mClient.get(API_GET_SMS + "/" + api, handler);
    }

    /**
     * number is appended raw as the single path segment.
     */
    public void getSMSPrice(String number, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: GetSMSPriceByPrefix; url: " + API_GET_SMS_PRICE + "/" + number);
        mClient.get(API_GET_SMS_PRICE + "/" + number, handler);
    }

    /**
     * enabled goes into the path as "true" or "false", ahead of messageRegId.
     */
    public void setVmgEnabled(boolean enabled, String messageRegId, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        TallerexLogger.log(null, "Api", "Request: EnableVMG; url: " + API_VMG_ENABLED + "/" + enabled + "/" + messageRegId);
        mClient.get(API_VMG_ENABLED + "/" + enabled + "/" + messageRegId, handler);
    }

    /**
     * Uploads a WAV file as multipart form data through MultipartUploadRequest, not the shared
     * client, with a random UUID as the upload id. The Authorization header is built here from the
     * stored name and passwd, since setAuth only writes to HTTP client objects. Errors thrown
     * while setting up the upload are logged, and nothing is reported back to the caller.
     */
    public void setPersonalGreeting(Context context, String filename, String regId, String DID) {
        String uploadId = UUID.randomUUID().toString();
        String url = API_SET_PERSONAL_GREETING;
        try {
            new MultipartUploadRequest(context, uploadId, url)
                    .addFileToUpload(filename, "file", new File(filename).getName(), "audio/wav")
                    .addHeader("Authorization", "Basic " + android.util.Base64.encodeToString(new String(name + ":" + this.passwd).getBytes(), android.util.Base64.NO_WRAP))
                    .addParameter("DID", DID).addParameter("PackageRegistrationID", regId)
                    .setNotificationConfig(new UploadNotificationConfig()).setMaxRetries(1).startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * Same upload as setPersonalGreeting but sent to the menu endpoint, with its DID parameter
     * named "did" in lower case where the greeting upload uses "DID".
     */
    public void setAAM(Context context, String filename, String regId, String DID) {
        String uploadId = UUID.randomUUID().toString();
        String url = API_SET_AAM;
        try {
            new MultipartUploadRequest(context, uploadId, url)
                    .addFileToUpload(filename, "file", new File(filename).getName(), "audio/wav")
                    .addHeader("Authorization", "Basic " + android.util.Base64.encodeToString(new String(name + ":" + this.passwd).getBytes(), android.util.Base64.NO_WRAP))
                    .addParameter("did", DID).addParameter("PackageRegistrationID", regId)
                    .setNotificationConfig(new UploadNotificationConfig()).setMaxRetries(1).startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * A leading "+" is dropped before the number goes into the path, so "+15551234" becomes
     * "15551234". A null number throws at startsWith.
     */
    public void ackRemoteAuth(String callerNumber, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        if(callerNumber.startsWith("+"))callerNumber = callerNumber.substring(1);
        TallerexLogger.log(null, "Api", "Request: ClearAuthenticatedCallerIdOverride; url: " + API_ACK_AUTH + "/" + callerNumber);
        mClient.get(API_ACK_AUTH + "/" + callerNumber, handler);
    }

    /**
     * Posts the two-letter country code under "iso2", with the body encoded as UTF-8.
     */
    public void setHomeCountry(String countryISO2, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("iso2", countryISO2);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: SetUserHomeCountry; post: " + jsondat);
        mClient.post(mContext, API_SET_HOME_COUNTRY, entity, "application/json", handler);
    }

    /**
     * option is sent as a JSON boolean under DTMFOption.
     */
    public void setDTMFOption(boolean option, AsyncHttpResponseHandler handler) {
        setAuth(name, passwd);
        StringEntity entity = null;
        String jsondat = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("DTMFOption", option);
            jsondat = jObj.toString();
            entity = new StringEntity(jsondat,"utf-8");
        } catch (Exception e) {
            handler.onFailure(null, "");
            return;
        }
        TallerexLogger.log(null, "Api", "Request: SetUserShortDialingOptions; post: " + jsondat);
        mClient.post(mContext, API_SET_DTMF_OPTION, entity, "application/json", handler);
    }
}
