/*
 * Shared constants: request field names, preference file and keys, login modes, service error
 * codes, intent extra keys and request codes, and relative API endpoint paths. The base URL is a
 * mutable static that initApiUrls rebuilds from API_BASE_PATTERN, so code that reads baseUrl sees
 * whatever host was set last.
 */
package com.tallerex.mobile.common;

public class TallerexConstants {

    /**
     * initApiUrls replaces the %URL% token in this pattern with a host; the field is not final, so
     * it is read at each call.
     */
    public static String API_BASE_PATTERN = "https://%URL%/api/";

    /**
     * Holds its initial value until initApiUrls overwrites it; nothing here synchronizes writes
     * and reads across threads.
     */
    public static String baseUrl = "https://api-sandbox.example/api/";
    public static final String USER_FIRST_NAME = "FirstName";
    public static final String USER_LAST_NAME = "LastName";
    public static final String USER_PASSWORD = "Password";
    public static final String USER_EMAIL_ADDRESS = "EmailAddress";
    public static final String CURRENCY = "Currency";
    public static final String CURRENCY_CODE = "CurrencyCode";

    public static final String USER_IP = "UserIp";
    public static final String SYSTEM_TIME_ZONE = "SystemTimeZone";
    public static final String BROWSER_LANGUAGE = "BrowserLanguage";
    public static final String SESSION_ID = "SessionID";
    public static final String USER_LANGUAGE = "UserLanguage";

    public static final String LANG_UNCHANGED = "unchanged";

    /**
     * Name of the SharedPreferences file; the keys below it are the entries stored in that file.
     */
    public static final String PREFS_NAME = "TallerexPrefsFile";
    public static final String HASHED_PASSWORD = "hashed_password";
    public static final String AUTHENTICATED = "authenticated";
    public static final String ACCOUNT_ID = "account_id";
    public static final String SIGN_UP_VERIFIED = "sign_up_verified";

    public static final String LOGIN_KEY = "login";
    public static final String PASSWORD_KEY = "password";
    public static final String ERROR_DESCRIPTION = "error_description";
    public static final String ERROR_CODE = "error_code";
    /**
     * Values 1 to 3 tell the login, sign-up and Facebook login flows apart.
     */
    public static final int LOGIN_MODE = 1;
    public static final int SIGNUP_MODE = 2;
    public static final int FB_LOGIN_MODE = 3;
    /**
     * Service error codes; ServiceErrorDescriptions keys its message map on these values, so
     * renumbering one here changes which message it shows.
     */
    public static final int USER_ALREADY_EXISTS_CODE = 11;
    public static final int USER_PAST_ACTIVATION_CODE = 34;
    public static final int USER_DOES_NOT_EXISTS_CODE = 13;
    public static final int USER_WRONG_PASSWORD_CODE = 33;
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final String GET_IP_URL = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
    public static final String COUNTRY_CODE = "country_code";
    public static final String COUNTRY_SHORT_NUMBER = "country_prefix";
    public static final String COUNTRY_NAME = "country_name";
    public static final String DEFAULT_LOGIN = "default_user";
    public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
    /**
     * Request codes for the country picker; GET_COUNTRY_TYPE takes COUNTRY_TYPE_HOME (1) or
     * COUNTRY_TYPE_ORIGIN (2).
     */
    public static final int GET_COUNTRY = 1111;
    public static final int GET_ORIGIN_COUNTRY = 2222;
    public static final String GET_COUNTRY_TYPE = "country_type";
    public static final String GET_COUNTRY_MODE = "country_mode";
    public static final String COUNTRY_CODE2 = "country_code2";

    public static final int COUNTRY_TYPE_HOME = 1;
    public static final int COUNTRY_TYPE_ORIGIN = 2;
    public static final String COUNTRY_MODE_ALL = "ALL";

    /**
     * Endpoint paths relative to the API root and without a leading slash; they are non-final
     * statics.
     */
    public static String Login = "Users/Login";
    public static String RegisterUser = "Users/RegisterUser";
    public static String GetSupportedDestinations = "Utils/GetSupportedDestinations";
    public static String ShowDidCountry = "Utils/ShowDidCountries";
    public static String GetAccessNumberForCountry = "Utils/GetAccessNumberForCountry";
    public static String GetUserByUserName = "Account/GetUserByUserName";
    public static String SendSMSVerification = "Utils/SendSmsVerification";
    public static String VerifySMSCode = "Utils/VerifySmsCode";

    public static void initApiUrls(String baseUrl){
        TallerexConstants.baseUrl = TallerexConstants.API_BASE_PATTERN
                .replace("%URL%", baseUrl);
    }

    public static final int SECURITY_LEVEL_USER = 2;
    public static final int SECURITY_LEVEL_API_MANAGER = 3;
}
