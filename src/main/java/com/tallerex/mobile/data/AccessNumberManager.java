/*
 * Chooses the access number the app dials through and keeps the local AccessCountry table in step
 * with the server. getCurrentAccessNumber either returns the number stored in the user info or
 * delegates to getAutoAccessNumber. That method gets a country code from selectCurrentISO and
 * queries AccessCountry; among several matches it takes the nearest by stored coordinates, or else
 * the one with the highest priority. Country codes and coordinates come from Prefs keys, and
 * updateAccessNumbers refreshes the rows these lookups read.
 */
package com.tallerex.mobile.data;

import android.content.Context;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.utils.GeoUtils;
import com.tallerex.mobile.utils.PhoneUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessNumberManager {

    /**
     * Returns null without an activity or user info. Override type "1" wins; otherwise selection
     * type "0" means automatic choice and any other value falls back to the stored number. For
     * example, override null with selection "0" calls getAutoAccessNumber, but override "1" with
     * selection "0" still returns the stored number.
     */
    public static String getCurrentAccessNumber(MainActivity mainActivity, boolean changeAccessNumber) {
        if (mainActivity != null && mainActivity.getUserInfo() != null) {
            String accessNumberSelectionType = mainActivity.getUserInfo().getAccessNumberSelectionType();
            // Null types become empty strings so the equals checks cannot throw.
            if (accessNumberSelectionType == null) {
                accessNumberSelectionType = "";
            }
            String accessNumberOverrideType = mainActivity.getUserInfo().getAccessNumberOverrideType();

            if (accessNumberOverrideType == null) {
                accessNumberOverrideType = "";
            }

            if (accessNumberOverrideType.equals("1")) {
                return mainActivity.getUserInfo().getCurrentAccessNumber();
            } else if (accessNumberSelectionType.equals("0")) {
                return getAutoAccessNumber(mainActivity);
            } else {
                return mainActivity.getUserInfo().getCurrentAccessNumber();
            }
        }
        return null;
    }

    /**
     * Strips dashes before matching DIDShortNumber, so "12-34" is looked up as "1234", and returns
     * the first match's ISO3 code or null. The user info and its current number must be non-null.
     */
    public static String getCurrentAccessCountryISO3(MainActivity mainActivity) {
        String phonenumber = mainActivity.getUserInfo().getCurrentAccessNumber().replaceAll("-", "");
        List<AccessCountry> results = Select.from(AccessCountry.class).where("DIDShortNumber=?", phonenumber).fetch();
        if (results.size() == 0)
            return null;
        return results.get(0).getCountryISO3();
    }

    /**
     * Returns null when no country code is known or no positive-priority row matches it. A chosen
     * number is also reported to the server when it differs from the last one sent.
     */
    public static String getAutoAccessNumber(final MainActivity mainActivity) {
        String access_number = null;
        String countryISO = selectCurrentISO(mainActivity);

        boolean use_gps_lat_lon = false;
        // With GPS on, a stored IP country that disagrees with the selected code replaces it, and
        // distances then use IP coordinates. Example: selected "US" with last IP "DE" gives "DE"
        // and IP coordinates, while last IP empty or "us" keeps "US" and uses GPS coordinates.
        // With GPS off, IP coordinates are used.
        if (mainActivity.isGpsEnabled()) {
            String oldIso = countryISO;
            String lastIpIso = Prefs.getString("PREFS_LAST_IP_COUNTRY_ISO");
            if (lastIpIso.length() == 0 || countryISO.equalsIgnoreCase(lastIpIso)) {
                countryISO = oldIso;
            } else {
                countryISO = lastIpIso;
            }
            use_gps_lat_lon = lastIpIso.length() == 0 || oldIso.equalsIgnoreCase(lastIpIso);
        }
        if (countryISO.length() > 0) {
            countryISO = countryISO.toUpperCase();
            // Only rows with priority above zero can be chosen.
            List<AccessCountry> results = Select.from(AccessCountry.class).where("CountryISO2=? AND Priority>" + 0, countryISO).fetch();
            if (results.size() == 1) {
                access_number = results.get(0).getAccessNumber();
            } else if (results.size() > 1) {
                //select nearest number
                String latitude_from = "PREFS_LAST_IP_LAT";
                String longitude_from = "PREFS_LAST_IP_LON";
                if (use_gps_lat_lon) {
                    latitude_from = "PREFS_LAST_GPS_LAT";
                    longitude_from = "PREFS_LAST_GPS_LON";
                }
                // With the "0" default, a missing coordinate measures distance from latitude or
                // longitude zero.
                double lat = Double.valueOf(Prefs.getString(latitude_from, "0"));
                double lon = Double.valueOf(Prefs.getString(longitude_from, "0"));
                AccessCountry useCountry = getNearestAccessCountry(results, lat, lon);
                // Null, which also covers coordinates that fail to parse, falls back to the
                // highest priority row.
                if (useCountry == null) {
                    //use by priority
                    Collections.sort(results, new Comparator<AccessCountry>() {
                        @Override
                        public int compare(AccessCountry lhs, AccessCountry rhs) {
                            if (lhs == null || rhs == null) {
                                return 0;
                            }
                            return lhs.getPriority() == rhs.getPriority()
                                    ? 0
                                    : lhs.getPriority() > rhs.getPriority() ? -1 : 1;
                        }
                    });
                    access_number = results.get(0).getAccessNumber();
                } else {
                    access_number = useCountry.getAccessNumber();
                }
            }
        }
        String lastAccessNumber = Prefs.getString("PREFS_LAST_SENT_ACCESS_NUMBER", "");
        // The number is sent only when it differs, ignoring case, from
        // PREFS_LAST_SENT_ACCESS_NUMBER. The method returns without waiting for the request.
        if (access_number != null && !access_number.equalsIgnoreCase(lastAccessNumber)) {
            mainActivity.getApiClient().setAccessNumber(mainActivity.getUserInfo().getAccountId(), "0", access_number, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    super.onSuccess(statusCode, responseBody);
                }

                @Override
                public void onFailure(Throwable t, String content) {
                    super.onFailure(t, content);
                }
            });
        }
        return access_number;
    }

    /**
     * Scans for the smallest GeoUtils distance among positive-priority rows, keeping the earlier
     * row on a tie. Any exception, such as an unparseable stored coordinate, makes it return null.
     */
    private static AccessCountry getNearestAccessCountry(List<AccessCountry> accessCountries, double latitude, double longitude) {
        try {
            AccessCountry minDistanceCountry = null;
            double minDistance = Double.MAX_VALUE;
            for (int i = 0; i < accessCountries.size(); i++) {
                AccessCountry country = accessCountries.get(i);
                double distance = GeoUtils.calculateDistance(Double.valueOf(country.getLatitude()), Double.valueOf(country.getLongitude()), latitude, longitude);
                if (distance < minDistance && country.getPriority() > 0) {
                    minDistance = distance;
                    minDistanceCountry = country;
                }
            }
            return minDistanceCountry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first non-empty code in the order GPS country, last IP country, PhoneUtils
     * device country, then the stored SIM country. The SIM country is returned even when it is
     * empty.
     */
    private static String selectCurrentISO(Context context) {
        String iso;
        iso = Prefs.getString("PREFS_GPS_ISO2");
        if (iso.length() > 0)
            return iso;
        iso = Prefs.getString("PREFS_LAST_IP_COUNTRY_ISO");
        if (iso.length() > 0)
            return iso;
        iso = PhoneUtils.getCountryISO(context);
        if (iso.length() > 0)
            return iso;
        iso = Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO");
        return iso;
    }

    /**
     * Requests all regions (null argument) and upserts rows by DIDNumber on a new thread. The
     * runnable runs on success and on failure; on success it runs on that worker thread.
     */
    public static void updateAccessNumbers(ApiClient apiClient, final Runnable runnable) {
        apiClient.getAccessNumberForRegion(null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String responseBody) {
                super.onSuccess(statusCode, responseBody);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TallerexLogger.log("Dashboard", "Api", "GetAccessNumberForRegion ALL Response success: " + responseBody);
                            List<AccessCountry> accessCountries = ObjParser.parseAccessCountries(responseBody);
                            for (AccessCountry country : accessCountries) {
                                AccessCountry existCountry = Select.from(AccessCountry.class).where("DIDNumber=?", country.getDIDNumber()).fetchSingle();
                                // Existing rows get only these six fields copied, and their other
                                // columns keep their stored values. Unknown DID numbers are saved
                                // as new rows.
                                if (existCountry != null) {
                                    existCountry.setShortNumber(country.getShortNumber());
                                    existCountry.setCountryISO3(country.getCountryISO3());
                                    existCountry.setCountryISO2(country.getCountryISO2());
                                    existCountry.setCountryDialCode(country.getCountryDialCode());
                                    existCountry.setDIDShortNumber(country.getDIDShortNumber());
                                    existCountry.setCountryName(country.getCountryName());
                                    existCountry.save();
                                } else {
                                    country.save();
                                }
                            }

                            // The flag is cleared only when parsing and every save succeed. An
                            // exception skips this step, and the runnable still runs.
                            Prefs.save("PREFS_NEED_UPDATE_ACCESS_COUNTRY", false);
                        } catch (Exception ex) {

                        }
                        runnable.run();
                    }
                }).start();
            }

            @Override
            public void onFailure(Throwable t, String content) {
                super.onFailure(t, content);
                TallerexLogger.log("Dashboard", "Api", "GetAccessNumberForRegion ALL Response fail: " + content);
                runnable.run();
            }
        });
    }
}
