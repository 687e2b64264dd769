/*
 * Non-cancelable dialog shown before the runtime permission prompt. Its button dismisses it and
 * then asks the owning activity to request a fixed permission list under request code 911. Tapping
 * the privacy text opens the privacy page address read from the single stored AppParams row in a
 * browser. The activity passed in is kept because both the permission request and the browser
 * launch run through it.
 */
package com.tallerex.mobile.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.AppParams;

public class PrePermissionDialog extends Dialog implements
        View.OnClickListener {

    /**
     * An Activity and not just a Context, because ActivityCompat.requestPermissions and
     * startActivity are both called on it.
     */
    public Activity activity;
    public Dialog dialog;
    public Button yes;
    private TextView linkText;

    public PrePermissionDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pre_permisson_dialog);
        // Back and outside taps do not close it, so the only way out is the button, which also
        // triggers the permission request.
        setCancelable(false);
        yes = (Button) findViewById(R.id.btn_continue);

        yes.setOnClickListener(this);

        linkText = (TextView) findViewById(R.id.privacy_link);
        Spannable wordToSpan = new SpannableString(linkText.getText());

        // Colours characters 3 through 16 (the end index 17 is exclusive); setSpan throws if the
        // layout's text is shorter than 17 characters.
        wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#0000ee")), 3,17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        // The listener is on the whole TextView, so a tap anywhere on it opens the page, not only
        // on the coloured span.
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyLink();
            }
        });
    }

    private void requestAllPermissions(){
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE};
        // From Android 11 background location must be asked for on its own, after foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // remove on it would throw UnsupportedOperationException.
            List<String> list = new ArrayList<>(Arrays.asList(permissions));
            list.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permissions = list.toArray(new String[0]);
        }
        // The user's answers come back to the activity's permission-result callback with request
        // code 911, which that callback must match on.
        ActivityCompat.requestPermissions(activity, permissions, 911);
    }
    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog is gone before the system permission prompt appears.
        this.dismiss();
        requestAllPermissions();
    }

    private void openPrivacyLink(){
        // fetchSingle gives the first AppParams row, or null if the table is empty, in which case
        // the tap does nothing.
        AppParams params = Select.from(AppParams.class).fetchSingle();

        if (params != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getPrivacyPageURL()));

            // startActivity throws ActivityNotFoundException if no installed app can handle
            // ACTION_VIEW for the parsed address.
            activity.startActivity(browserIntent);
        }
    }

}
