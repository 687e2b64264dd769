/*
 * Exposes a fixed app id and reads the stored GCM registration token from Prefs.
 */
package com.tallerex.mobile.utils;

import com.tallerex.mobile.data.Prefs;

public class ChatManager {
    public static final String APPID = "YOUR_APP_ID";
    public static String getToken() {
        return Prefs.getString("GCM_REG_ID");
    }
}
