/*
 * Calls the backend REST API through Apache HttpClient for SMS verification, login and user
 * registration, plus an external IP lookup, and turns the JSON replies into objects with Gson.
 * Each public entry point first sets the shared fields securityLevel, authorizationNeeded, login
 * and password, then calls getResult or getPostResult, which read those fields through getB64Auth
 * to build a Basic Authorization header. Because of this, the fields must be set before the
 * request helper runs, and one call's values carry into the next call. When a reply is not 200 or
 * a request throws, the helpers return null after writing error_code and error_description into
 * the shared preferences. Callers therefore see null and can read the reason from there.
 */
package com.tallerex.mobile.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.Account;
import com.tallerex.mobile.common.ExternalIP;
import com.tallerex.mobile.common.LoginResult;
import com.tallerex.mobile.common.ServiceError;
import com.tallerex.mobile.common.ServiceErrorDescriptions;
import com.tallerex.mobile.common.TallerexConstants;
import com.tallerex.mobile.common.User;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.utils.UntrustSSLSocketFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class BackendManager {
    private SharedPreferences sPref;
    /**
     * Shared editor used by setAuthenticationError and populateErrorObject to write error_code and
     * error_description.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    /**
     * Credentials for the Authorization header. getB64Auth overwrites them with the fixed
     * application pair at level 3, and fills them from preferences at level 2 when they are null
     * or empty.
     */
    private String login;
	private String password;
    private boolean fbLogin;
    /*
     * Values used:
     * 2 - login:password of the user
     * 3 - shared application credentials
     */
    private int securityLevel = 3;


	/**
	 * Read by every request helper except makeGetRequest. getResult sets it back to true before
	 * executing, so login and getExternalIP drop the header for exactly one GET.
	 */
	private boolean authorizationNeeded = true;

	public BackendManager(Context context){
        this.context = context;
        // Opens the same private preferences file that holds the error fields and the stored login
        // and password fallbacks.
        this.sPref = context.getSharedPreferences("TallerexPrefsFile", context.MODE_PRIVATE);
        this.editor = sPref.edit();
	}

    /**
     * Returns the parsed JSON string reply, or null on a transport failure, a non-200 status or a
     * parse failure. The countryCode is inserted into the path without encoding.
     */
    public String sendSMSVerification(String countryCode, String phone){
        this.securityLevel = 3;
        String method = TallerexConstants.SendSMSVerification;
        String correctPhone = phone;
        try{
            // The phone is URL-encoded because it is a path segment, so "+34 600" becomes
            // "%2B34+600". If encoding fails, the raw phone is kept.
            correctPhone = URLEncoder.encode((phone), "UTF-8");
        }catch(Exception e){
        }
        String url = TallerexConstants.baseUrl+method+"/"+countryCode+"/"+correctPhone;
        TallerexLogger.log("SignUp / Login", "Api", "Request: SendSmsVerification; url: "+url);
        InputStream instream = getResult(url);
        if(instream == null){
            TallerexLogger.log("SignUp / Login", "Api", "SendSmsVerification Response fail: ");
            return null;
        }
        Gson gson = new Gson();
        InputStreamReader reader;
        String result;
        try {
            reader = new InputStreamReader(instream, "UTF-8");
            // The body must be a JSON string literal, so "\"ok\"" yields ok; an empty body yields
            // null.
            result = gson.fromJson(reader, String.class);
            String symResult;
            // A null result is replaced by the text "null" so that Log.i is never handed a null
            // message.
            if(result == null) {
                symResult = "null";
            }else{
                symResult = result;
            }
            Log.i("RESP", symResult);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            TallerexLogger.log("SignUp / Login", "Api", "SendSmsVerification Response fail: ");
            return null;
        }
    }

    /**
     * Returns null on failure and "" on any 200 reply; the body is not read.
     */
    public String verifySMSCode(String countryCode, String verificationCode){
        this.securityLevel = 3;
        String method = TallerexConstants.VerifySMSCode;
        // Unlike sendSMSVerification, the default here is "", so if encoding fails the URL ends in
        // "/".
        String correctCode = "";
        try{
            correctCode = URLEncoder.encode((verificationCode), "UTF-8");
        }catch(Exception e){
        }
        String url = TallerexConstants.baseUrl+method+"/"+countryCode+"/"+correctCode;
        TallerexLogger.log("SignUp / Login", "Api", "Request: VerifySmsCode; url: "+url);
        InputStream instream = getResult(url);
        if(instream == null){
            TallerexLogger.log("SignUp / Login", "Api", "VerifySmsCode Response fail: ");
            return null;
        }
        return "";
    }

    public LoginResult login(String login, String password, boolean fb){
        // Level 2 with authorizationNeeded cleared: this GET carries no Authorization header and
        // the credentials travel in the path. The stored fields are then used by getB64Auth for
        // later level-2 requests.
        this.securityLevel = 2;
        this.authorizationNeeded = false;
        this.login = login;
        this.password = password;
        this.fbLogin = fb;
        String method = TallerexConstants.Login;
        String correctMail = "";
        String correctPasw = "";
        try{
            correctMail = URLEncoder.encode((login), "UTF-8");
            correctPasw = URLEncoder.encode((password), "UTF-8");
        }catch(Exception e){
        }
		String url = TallerexConstants.baseUrl + method+"/"+correctMail+"/"+correctPasw; 
		// the password part of the url is masked in the log
		TallerexLogger.log("SignUp / Login", "Api", "Request: Login; url: "+TallerexConstants.baseUrl + method+"/"+correctMail+"/***");
        InputStream instream = getResult(url);
        if(instream == null){
            TallerexLogger.log("SignUp / Login", "Api", "Login Response fail: ");
            return null;
        }
        Gson gson = new Gson();
        InputStreamReader reader;
        LoginResult result = null;
        try {
            reader = new InputStreamReader(instream, "UTF-8");
            result = gson.fromJson(reader, LoginResult.class);
        } catch (Exception e) {
            TallerexLogger.log("SignUp / Login", "Api", "Login Response fail: ");
            return null;
        }
        // A body that parses to null, such as an empty one, gives a LoginResult built from ""
        // instead of null. A null return therefore means only a transport, status or parse
        // failure.
        if(result == null) {
            return new LoginResult("");
        }
        return result;
    }

    public Account registerUser(User user) {
        // Level 3 means getB64Auth replaces the login and password set just below with the
        // application credentials when it builds the header for this POST.
        this.securityLevel = 3;
        this.login = user.getEmailAddress();
        this.password = user.getPassword();
        String method = TallerexConstants.RegisterUser;
        String url = TallerexConstants.baseUrl + method;
        InputStream instream = null;
        Map<String, String> params = new HashMap<String, String>();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        params.put("FirstName", firstName);
        params.put("LastName", lastName);
        // Facebook users carry an "fb:" prefix, which is stripped before sending, so "fb:abc" is
        // sent as "abc". The password field itself keeps the prefix.
        if(user.isFb()){
            params.put("Password", user.getPassword().replace("fb:", ""));
        }else{
            params.put("Password", user.getPassword());
        }
        params.put("EmailAddress", user.getEmailAddress());
        params.put("Currency", user.getCurrency());
        params.put("CurrencyCode", user.getCurrencyCode());
        params.put("UserIp", user.getUserIp());
        params.put("SystemTimeZone", user.getSystemTimeZone());
        params.put("BrowserLanguage", user.getBrowserLanguage());
        params.put("SessionID", user.getSessionID());
        params.put("UserLanguage", user.getUserLanguage());

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonParams = gson.toJson(params, Map.class);
            // the password is masked in the log
            Map<String, String> loggedParams = new HashMap<String, String>(params);
            loggedParams.put("Password", "***");
            TallerexLogger.log("SignUp / Login", "Api", "Request: RegisterUser; params: "+gson.toJson(loggedParams, Map.class));
            // A serialization failure lands in the catch below and leaves instream null, so it is
            // reported the same way as a failed request.
            instream = getPostResult(url, jsonParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(instream == null){
            TallerexLogger.log("SignUp / Login", "Api", "RegisterUser Response fail: ");
            return null;
        }
        Gson gson = new Gson();
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(instream, "UTF-8");
            return gson.fromJson(reader, Account.class);
        } catch (Exception e) {
            e.printStackTrace();
            TallerexLogger.log("SignUp / Login", "Api", "RegisterUser Response fail: ");
            return null;
        }
    }

    /**
     * A plain GET to an external IP lookup service with no Authorization header. Any failure
     * returns null.
     */
    public ExternalIP getExternalIP(){
        try{
            // Cleared so the app credentials are not sent to the third-party host. getResult
            // restores the flag afterwards.
            this.authorizationNeeded = false;
            String url = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
            TallerexLogger.log("SignUp / Login", "Api", "Request: "+url);
            InputStream instream = getResult(url);
            if(instream == null){
                TallerexLogger.log("SignUp / Login", "Api", "http://ip2country.sourceforge.net/ip2c.php?format=JSON Response fail: ");
                return null;
            }
            Gson gson = new Gson();
            InputStreamReader reader;
            try {
                reader = new InputStreamReader(instream, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                TallerexLogger.log("SignUp / Login", "Api", "http://ip2country.sourceforge.net/ip2c.php?format=JSON Response fail: ");
                return null;
            }
            // Parse exceptions thrown here are caught by the outer catch and also return null.
            return gson.fromJson(reader, ExternalIP.class);
        }catch(Exception e){
            TallerexLogger.log("SignUp / Login", "Api", "http://ip2country.sourceforge.net/ip2c.php?format=JSON Response fail: ");
        }
        return null;
    }

    /**
     * Returns the response body stream on a 200 reply and null otherwise, and the caller must read
     * and close the stream. The Authorization header is added only when authorizationNeeded is
     * set.
     */
    public InputStream getResult(String url) {
        DefaultHttpClient client = getHttpClient();
        HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/json");
		if(this.authorizationNeeded){
			get.setHeader("Authorization", getB64Auth());
		}
		// The flag is reset before the request runs, so even a failed call leaves the next request
		// authorized.
		this.authorizationNeeded = true;
        try {
            HttpResponse response = client.execute(get);
            StatusLine status = response.getStatusLine();
            // Any status other than 200, including other 2xx codes, is treated as an error. The
            // error body is parsed into preferences.
            if(status.getStatusCode() != 200){
                populateErrorObject(response.getEntity().getContent());
                return null;
            }
            return response.getEntity().getContent();
        } catch (Exception e) {
            try{
                // The cause's message is checked when one exists. For example, "Authentication
                // required" lowercases to contain "auth" and is recorded as error 13.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                String errMsg = cause.getMessage();
                if(errMsg != null && errMsg.toLowerCase().contains("auth")){
                    setAuthenticationError();
                }
                // The request is aborted so that the connection is released.
                get.abort();
                return null;
            }catch(Exception e2){
                setAuthenticationError();
                return null;
            }
        }
    }

    /**
     * Records error code 13 with the localized user-does-not-exist text. commit() writes
     * synchronously before returning.
     */
    private void setAuthenticationError(){
        editor.putInt("error_code", 13);
        editor.putString("error_description", context.getResources().getString(R.string.user_does_not_exist));
        editor.commit();
    }

    /**
     * Reads a ServiceError JSON body and stores its code and description. A null stream or a null
     * parse result leaves the preferences unchanged.
     */
    private void populateErrorObject(InputStream instream){
        if(instream == null){
            return;
        }
        Gson gson = new Gson();
        InputStreamReader reader;
        ServiceError serviceError = null;
        try {
            reader = new InputStreamReader(instream, "UTF-8");
            // Only UnsupportedEncodingException is caught here, so a Gson parse error propagates
            // to the caller's catch.
            serviceError = gson.fromJson(reader, ServiceError.class);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        if(serviceError != null) {
            editor.putInt("error_code", serviceError.getErrorCode());
            String errorDesc = serviceError.getDescription();
            // A local string resource mapped to the code takes precedence over the server's
            // description text.
            Integer localDescRes = ServiceErrorDescriptions.getErrorDescription(serviceError.getErrorCode());
            if(localDescRes != null){
                errorDesc = context.getResources().getString(localDescRes);
            }
            editor.putString("error_description", errorDesc);
            editor.commit();
        }
    }

    /**
     * POST counterpart of getResult that sends params as a UTF-8 JSON body. It reads
     * authorizationNeeded but does not reset it.
     */
    public InputStream getPostResult(String url, String params) throws Exception {
        DefaultHttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
        // The StringEntity constructor sits outside the try, so an encoding failure here is thrown
        // to the caller, which is why the method declares Exception.
        StringEntity entity = new StringEntity(params, "UTF-8");
        post.setEntity(entity);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        if(this.authorizationNeeded){
            post.setHeader("Authorization", getB64Auth());
        }
        try {
            HttpResponse response = client.execute(post);
            StatusLine status = response.getStatusLine();
            if(status.getStatusCode() != 200){
                populateErrorObject(response.getEntity().getContent());
                return null;
            }
            return response.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String errMsg = cause.getMessage();
            if(errMsg != null && errMsg.toLowerCase().contains("auth")){
                setAuthenticationError();
            }
            post.abort();
            return null;
        }
    }
		
	/**
	 * Always sends the Authorization header, whatever the value of authorizationNeeded.
	 * BasicResponseHandler returns the body as a string and throws for statuses of 300 and above,
	 * and that exception reaches the caller unhandled.
	 */
	public String makeGetRequest(String url) throws Exception{
        DefaultHttpClient client = getHttpClient();
        HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/json");
		get.setHeader("Authorization", getB64Auth());
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		String responseBody = client.execute(get, responseHandler);
		return responseBody;
	}
	
	/**
	 * Returns the raw response with no status check. The caller must check the status and consume
	 * the entity.
	 */
	public HttpResponse makeRequest(String url, String params) throws Exception{
        DefaultHttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
		// No charset is given, so the body uses the entity's default charset rather than the UTF-8
		// that getPostResult sets.
		StringEntity entity = new StringEntity(params);
		post.setEntity(entity);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");
		if(this.authorizationNeeded){
			post.setHeader("Authorization", getB64Auth());
		}
		HttpResponse response = client.execute(post);
		return response;
	}
	
	// Stores the chosen credentials in the login/password fields
	private String getB64Auth(){
        // Level 3 always uses the fixed application pair. Any other level uses the stored fields,
        // falling back to the "login" and "password" preferences when they are null or empty.
        if(securityLevel == 3){
            this.login = "YOUR_API_LOGIN";
            this.password = "YOUR_API_PASSWORD";
        }else{
            String login = this.login;
            if(login == null || login.isEmpty()){
                this.login = sPref.getString("login", "YOUR_API_LOGIN");
            }
            String password = this.password;
            if(password == null || password.isEmpty()){
                this.password = sPref.getString("password", "YOUR_API_PASSWORD");
            }
        }
        String s = this.login +":"+ this.password;

        // NO_WRAP keeps the Base64 text on one line, because a line break would corrupt the header
        // value.
        String asB64 = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        String auth = "Basic "+ asB64;
        return auth;
	}

    /**
     * Builds a new client for every request, so no connection pool is shared between calls.
     */
    public DefaultHttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // https goes through a socket factory that verifies server certificates
            SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
            SSLSocketFactory socket_factory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", socket_factory, 443));
        } catch (Exception e) {
        }
        return client;
    }
}
