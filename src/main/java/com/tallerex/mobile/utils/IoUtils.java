package com.tallerex.mobile.utils;

import android.content.Context;
import android.provider.Settings;

import com.tallerex.mobile.data.Prefs;

import java.util.UUID;

public class IoUtils {

    /**
     * A stable id of this app on this device: derived from ANDROID_ID, or from a random UUID kept
     * in Prefs when the device has none.
     */
    public static String generateDeviceID(Context context, String packageName) {
        String base = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (base == null || base.isEmpty()) {
            base = Prefs.getString("PREFS_DEVICE_UUID");
            if (base.isEmpty()) {
                base = UUID.randomUUID().toString();
                Prefs.save("PREFS_DEVICE_UUID", base);
            }
        }
        return UUID.nameUUIDFromBytes((packageName + ":" + base).getBytes()).toString();
    }
}
