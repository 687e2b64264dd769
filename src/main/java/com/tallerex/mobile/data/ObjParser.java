/*
 * Turns server JSON into model objects with Jackson, ignoring unknown properties. Each list parser
 * returns an empty list instead of null when the text is malformed or decodes to null, while
 * parseAppParams returns null on failure. parseUserInfo also filters the user's packages and, as
 * side effects, writes the home country to Prefs and pushes DTMF and forced auth-number settings
 * into AuthNumberManager. Each of those later steps reads the same text again as a JSONObject.
 */
package com.tallerex.mobile.data;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.CLINumber;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.data.models.CountryPrice;
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ObjParser {

    public static AppParams parseAppParams(String json){
        AppParams obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            // Ignoring unknown properties lets new server fields pass without failing the whole
            // parse; any other error yields null.
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<AppParams>() {});
        }catch(Exception e){
            obj = null;
        }
        return obj;
    }


    public static UserInfo parseUserInfo(String json){
        // Starts as an empty UserInfo so a failure before readValue finishes still returns a
        // non-null object; once readValue succeeds, later failures keep the parsed object.
        UserInfo obj = new UserInfo();
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<UserInfo>() {});

            // drop packages that are not active or have no products
            for (Iterator<Package> iterator = obj.getPackages().iterator(); iterator.hasNext(); ) {
                Package p = iterator.next();
                // Status is compared directly, so a package with a null status, or a null package
                // list, throws into the outer catch and skips every later step, including the
                // Prefs and AuthNumberManager updates.
                if (p.getStatus().equals("InProcess") || p.getStatus().equals("Disable")) {
                    iterator.remove();
                    continue;
                }
                List<Product> lp = p.getProduct();
                if(lp==null){
                    iterator.remove();
                    continue;
                }
                // A product list that is present but empty is dropped the same way as a missing
                // one.
                if(lp.size()==0)
                    iterator.remove();
            }

            JSONObject jo = new JSONObject(json);
            // The three access-number fields are set in order, so a missing later field leaves the
            // earlier ones set; a missing object leaves all three unchanged.
            try {
                JSONObject jsonObject = jo.getJSONObject("CustomAccessNumber");

                obj.setCurrentAccessNumber(jsonObject.getString("CurrentAccessNumber"));
                obj.setAccessNumberOverrideType(jsonObject.getString("AccessNumberOverrideType"));
                obj.setAccessNumberSelectionType(jsonObject.getString("AccessNumberSelectionType"));
            }catch (Exception ee){
            }

            try {
                String hc = jo.getString("HomeCountry");

                if(hc!=null && !hc.isEmpty()) {
                    // "0" means no home country, and both prefs are saved empty.
                    boolean global = hc.equals("0");

                    if (!global) {
                        // For example "FR" saves "FRA" as the ISO-3 code and "FR" as the country;
                        // a code with no ISO-3 form throws and both prefs keep their old values.
                        Locale locale = new Locale("", hc);

                        Prefs.save("PREFS_PROFILE_SELECTED_ISO", locale.getISO3Country());
                        Prefs.save("PREFS_PROFILE_SELECTED_COUNTRY", locale.getCountry());
                    } else {
                        Prefs.save("PREFS_PROFILE_SELECTED_ISO", "");
                        Prefs.save("PREFS_PROFILE_SELECTED_COUNTRY", "");
                    }
                }
            } catch (Exception e) {
            }

            try {

                boolean b = jo.getBoolean("APP_AlwaysUseDTMF");
                // Applied only when the field is present and readable as a boolean; otherwise the
                // DTMF setting is left as it was.
                AuthNumberManager.setAlwaysUseDTMF(b, null);


            } catch (Exception e) {
            }

            // Outside its own try, so a missing CustomAuthNumber object ends parsing here but,
            // being the last step, skips nothing else; a non-forced entry clears the remote auth
            // number with an empty string.
            JSONObject jsonObject = jo.getJSONObject("CustomAuthNumber");
            boolean isForced = jsonObject.getBoolean("Forced");
            if(isForced)
                AuthNumberManager.setAuthRemote(jsonObject.getString("AuthNumber"));
            else
                AuthNumberManager.setAuthRemote("");


        } catch (Exception e) {
        }

        return obj;
    }


    public static List<CountryPrice> parseCountriesPrice(String json) {
        List<CountryPrice> obj = null;
        try {
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<CountryPrice>>() {
            });
        } catch (Exception e) {
            obj = null;
        }

        // Null from readValue, as for the JSON text "null", is also replaced by an empty list.
        if (obj == null)
            obj = new ArrayList<>();
        return obj;
    }


    public static List<Country> parseCountries(String json){
        List<Country> obj = null;

        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<Country>>() {});
        }catch(Exception e){
            obj = null;
        }
        // Same fallback as the other list parsers, so callers can iterate without a null check.
        if(obj==null)
            obj = new ArrayList<Country>();

        return obj;
    }


    public static List<DidCountry> parseDidCountries(String json){
        List<DidCountry> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<DidCountry>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<DidCountry>();

        return obj;
    }


    public static List<SubLocation> parseSubLocation(String json){
        List<SubLocation> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<SubLocation>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<SubLocation>();

        return obj;
    }

    public static List<AccessCountry> parseAccessCountries(String json){
        List<AccessCountry> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<AccessCountry>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<AccessCountry>();

        return obj;
    }



    public static List<CLINumber> parseCLINumbers(String json){
        List<CLINumber> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<CLINumber>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<CLINumber>();
        // Logs the count even when parsing failed, so l=0 covers both empty and invalid input.
        Log.i("PARSE", "l="+ obj.size());
        return obj;
    }

    public static List<Call> parseCalls(String json){
        List<Call> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<Call>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<Call>();
        return obj;
    }


    public static List<Product> parseProducts(String json){
        List<Product> obj = null;
        try{
            ObjectMapper m = new ObjectMapper();
            m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            obj = m.readValue(json, new TypeReference<List<Product>>() {});
        }catch(Exception e){
            obj = null;
        }
        if(obj==null)
            obj = new ArrayList<Product>();
        return obj;
    }

}
