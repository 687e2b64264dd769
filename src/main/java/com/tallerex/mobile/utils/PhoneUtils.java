package com.tallerex.mobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.data.models.userinfo.Product;

import java.util.List;
import java.util.Locale;

public class PhoneUtils {

    /**
     * Splits a number into its country code, national number and the international digits to dial
     * (no "+"). The region may be ISO2 or ISO3, in any case. An empty number gives empty fields
     * (SetAuthNumberFragment parses the unset auth number); a number that does not parse is kept
     * as its typed digits, with no code split off.
     */
    public static PhoneStruct parseNumber(String region, String number) {
        if (number == null || number.isEmpty()) return new PhoneStruct();
        if (region != null && region.length() == 3) region = App.iso3TOiso2(region.toUpperCase(Locale.US));
        region = region == null ? "" : region.toUpperCase(Locale.US);
        try {
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, region);
            PhoneStruct ps = new PhoneStruct();
            ps.setCode(String.valueOf(pn.getCountryCode()));
            ps.setPhone(PhoneNumberUtil.getInstance().getNationalSignificantNumber(pn));
            ps.setOriginalPhone(ps.getCode() + ps.getPhone());
            return ps;
        } catch (NumberParseException e) {
            PhoneStruct ps = new PhoneStruct();
            ps.setPhone(number.replaceAll("\\D", ""));
            ps.setOriginalPhone(ps.getPhone());
            return ps;
        }
    }

    /**
     * The SIM country (else the network country) as TelephonyManager gives it, e.g. "il"; "" if
     * unknown.
     */
    public static String getCountryISO(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return "";
        String iso = tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) iso = tm.getNetworkCountryIso();
        return iso == null ? "" : iso;
    }

    /**
     * The SIM line number, "" when unknown or not permitted.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String n = tm == null ? null : tm.getLine1Number();
            return n == null ? "" : n;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * The display name of the contact with this number, or null.
     */
    public static String getNameByPhone(Context context, String phone) {
        String[] data = lookup(context, phone);
        return data == null ? null : data[0];
    }

    /**
     * [name, contact id] of the contact with this number, or null.
     */
    public static String[] getNameAndPhotoByPhone(Context context, String phone) {
        return lookup(context, phone);
    }

    private static String[] lookup(Context context, String phone) {
        if (phone == null || phone.isEmpty()) return null;
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            c = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);
            if (c != null && c.moveToFirst()) return new String[]{c.getString(0), String.valueOf(c.getLong(1))};
        } catch (Exception e) {
            // no READ_CONTACTS permission, or no contacts provider
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    public static String getContryNameByIso2(String iso2) {
        return iso2 == null ? "" : new Locale("", iso2).getDisplayCountry();
    }

    /**
     * The offline dial string: access number, a pause, the PIN and "#" (encoded for a tel: URI),
     * a pause and the destination; CallManager.callDial appends the final "#".
     */
    public static String generatePhone(String accessNumber, String pin, String realPhone) {
        String result = accessNumber + ",";
        if (pin != null && !pin.isEmpty()) result += pin + "%23,";
        return result + realPhone;
    }

    /**
     * The PackageRegistrationID of the stored product whose DID is this number (digits compared),
     * or null.
     */
    public static String findPackageByNumber(String did) {
        if (did == null) return null;
        String digits = did.replaceAll("\\D", "");
        if (digits.isEmpty()) return null;
        List<Product> products = Select.from(Product.class).fetch();
        for (Product p : products) {
            if (p.getDID() != null && digits.equals(p.getDID().replaceAll("\\D", ""))) return p.getPack_reg_id();
        }
        return null;
    }
}
