// Stand-in for the GCM client helper: keeps the "registered on server" flag in the app's SharedPreferences.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", flag).commit();
    }
}
