package com.tallerex.mobile.utils;

import android.app.Activity;
import android.content.Intent;

public class ShareUtils {

    /**
     * Opens the system chooser with the apps that can send plain text.
     */
    public static void shareMultipleFiltered(Activity activity, String body, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (subject != null && !subject.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
