/*
 * Builds a plain-text support report about the device: network state, SIM number and country,
 * roaming, system language, location-provider state, the last geocoded city and country, and the
 * current access number. load gathers the raw values and turns yes/no checks and blanks into
 * localized markers. applyPatterns then joins each value to its localized label as "label: value",
 * and getFullReport concatenates those eight lines and caches the result. load must run before
 * getFullReport or the getters give anything useful. After destroy drops the Context, a later load
 * gathers nothing new.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.location.LocationManager;

import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.PhoneUtils;

import java.util.Locale;

public class SupportInfoManager {

    // Patterns
    private String mLocationPattern;
    private String mGpsPattern;
    private String mLanguagePattern;
    private String mConnectionStatePattern;
    private String mRoamingPattern;
    private String mSimCountryPattern;
    private String mSimNumberPattern;
    private String mAccessNumberPattern;

    // Values
    private String mLocation;
    private String mGpsStatus;
    private String mLanguage;
    private String mConnectionState;
    private String mIsRoaming;
    private String mSimCountry;
    private String mSimNumber;
    private String mAccessNumber;

    // Markers
    private String mMarkerOn;
    private String mMarkerOff;
    private String mMarkerNone;

    // Cache
    private String mFullInfo;
    /**
     * Set by load even when no Context was available, and cleared by destroy. While it is false,
     * getFullReport returns null and load does its work even without isReload.
     */
    private boolean isLoaded;
    private Context mContext;

    /**
     * Every value, label and marker starts as an empty string, so the getters return "" and
     * getFullReport returns null until load runs.
     */
    public SupportInfoManager(Context context) {
        mContext = context;

        mLocation = "";
        mGpsStatus = "";
        mLanguage = "";
        mConnectionState = "";
        mIsRoaming = "";
        mSimCountry = "";
        mSimNumber = "";
        mAccessNumber = "";

        // Patterns
        mLocationPattern = "";
        mGpsPattern = "";
        mLanguagePattern = "";
        mConnectionStatePattern = "";
        mRoamingPattern = "";
        mSimCountryPattern = "";
        mSimNumberPattern = "";
        mAccessNumberPattern = "";

        // Markers
        mMarkerOn = "";
        mMarkerOff = "";
        mMarkerNone = "";

        // Status
        mFullInfo = "";
        isLoaded = false;
    }

    /**
     * Labels and the on/off/none markers are read from string resources on every call. This also
     * resets each pattern field to its bare label, so applyPatterns does not append to an earlier
     * "label: value" result on reload. Without a Context nothing changes.
     */
    private void loadPatterns() {
        if (mContext != null) {
            mLocationPattern = mContext.getString(R.string.su_info_title_location);
            mConnectionStatePattern = mContext.getString(R.string.su_info_title_connection_state);
            mAccessNumberPattern = mContext.getString(R.string.su_info_title_access_num);
            mRoamingPattern = mContext.getString(R.string.su_info_title_is_roaming);
            mSimCountryPattern = mContext.getString(R.string.su_info_title_sim_country);
            mSimNumberPattern = mContext.getString(R.string.su_info_title_sim_number);
            mGpsPattern = mContext.getString(R.string.su_info_title_location_state);
            mLanguagePattern = mContext.getString(R.string.su_info_title_language);

            mMarkerOn = mContext.getString(R.string.su_info_true);
            mMarkerOff = mContext.getString(R.string.su_info_false);
            mMarkerNone = mContext.getString(R.string.su_info_empty);
        }
    }

    /**
     * Must run after loadPatterns and after the values are gathered, because each bare label L
     * becomes "L: " + value. A second call without loadPatterns in between would append another ":
     * value".
     */
    private void applyPatterns() {
        mLanguagePattern = mLanguagePattern + ": " + mLanguage;
        mConnectionStatePattern = mConnectionStatePattern + ": " + mConnectionState;
        mAccessNumberPattern = mAccessNumberPattern + ": " + mAccessNumber;

        mRoamingPattern = mRoamingPattern + ": " + mIsRoaming;
        mSimCountryPattern = mSimCountryPattern + ": " + mSimCountry;
        mSimNumberPattern = mSimNumberPattern + ": " + mSimNumber;
        mGpsPattern = mGpsPattern + ": " + mGpsStatus;
        mLocationPattern = mLocationPattern + ": " + mLocation;
    }

    public void destroy() {
        isLoaded = false;
        mContext = null;
    }

    /**
     * Returns null until load has run. The eight lines are each "label: value\n", in a fixed order
     * that differs from the field order. They are built once and reused until load(…, true) clears
     * the cache.
     */
    public String getFullReport() {
        if (!isLoaded) return null;
        if (mFullInfo == null || mFullInfo.length() == 0) {
            mFullInfo = "";

            mFullInfo += mAccessNumberPattern + "\n";
            mFullInfo += mConnectionStatePattern + "\n";
            mFullInfo += mGpsPattern + "\n";
            mFullInfo += mLanguagePattern + "\n";
            mFullInfo += mLocationPattern + "\n";
            mFullInfo += mRoamingPattern + "\n";
            mFullInfo += mSimCountryPattern + "\n";
            mFullInfo += mSimNumberPattern + "\n";
        }

        return mFullInfo;
    }

    /**
     * Without isReload, a call after a successful load returns at once and keeps the old values.
     * With isReload, the cached report is dropped so that getFullReport rebuilds it. isLoaded
     * becomes true even when mContext is null, and in that case no values or patterns change.
     */
    public void load(MainActivity activity, boolean isReload) {
        if (!isReload && isLoaded) return;

        if (isReload) {
            mFullInfo = null;
        }

        loadPatterns();

        if (mContext != null) {

            // Connection state
            mConnectionState = NetUtils.isNetworkAvailable(mContext) ? mMarkerOn : mMarkerOff;

            // Sim number
            mSimNumber = PhoneUtils.getPhoneNumber(mContext);
            // A null or empty number from the phone is shown as the none marker.
            if (mSimNumber == null || mSimNumber.length() == 0) {
                mSimNumber = mMarkerNone;
            }

            // Sim country
            mSimCountry = PhoneUtils.getContryNameByIso2(PhoneUtils.getCountryISO(mContext));

            // Is roaming

            mIsRoaming = PhoneUtils.isRoaming(mContext) ? mMarkerOn : mMarkerOff;

            // Sys language
            mLanguage = Locale.getDefault().getDisplayLanguage();

            // Gps state location

            mGpsStatus = mMarkerOff;
            String city;
            String country;
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // The provider state is on when either GPS or network location is enabled, not only
            // GPS.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mGpsStatus = mMarkerOn;
            }


            // Current location
            city = Prefs.getString("PREFS_CURRENT_GPS_CITY_NAME");
            country = Prefs.getString("PREFS_CURRENT_GPS_COUNTRY_FULL_NAME");
            if (country == null || country.length() == 0) {
                country = mMarkerNone;
            }

            if (city == null || city.length() == 0) {
                city = mMarkerNone;
            }

            // Each missing part becomes the none marker. Only when both parts are missing does the
            // location collapse to a single marker; otherwise a country "X" with no city gives "X,
            // " followed by the none marker.
            if (city.equals(mMarkerNone) && country.equals(mMarkerNone)) {
                mLocation = mMarkerNone;
            } else {
                mLocation = country + ", " + city;
            }


            // Access number
            mAccessNumber = AccessNumberManager.getCurrentAccessNumber(activity, false);
            // A null access number is treated as empty. If it is still empty after a second lookup
            // with the same arguments, the none marker is shown.
            if (mAccessNumber == null) {
                mAccessNumber = "";
            }
            if (mAccessNumber.length() == 0) {
                String accessNumber = AccessNumberManager.getCurrentAccessNumber(activity, false);

                if (accessNumber == null || accessNumber.length() == 0) {
                    mAccessNumber = mMarkerNone;
                } else {
                    mAccessNumber = accessNumber;
                }
            }

            // Runs only with a Context, after every value above is set.
            applyPatterns();
        }

        isLoaded = true;
    }


    public String getLocationPattern() {
        return mLocationPattern;
    }

    public String getGpsPattern() {
        return mGpsPattern;
    }

    public String getLanguagePattern() {
        return mLanguagePattern;
    }

    public String getConnectionStatePattern() {
        return mConnectionStatePattern;
    }

    public String getRoamingPattern() {
        return mRoamingPattern;
    }

    public String getSimCountryPattern() {
        return mSimCountryPattern;
    }

    public String getSimNumberPattern() {
        return mSimNumberPattern;
    }

    public String getAccessNumberPattern() {
        return mAccessNumberPattern;
    }
}
