/*
 * Shows the crash layout and wires its restart button, the only control on this screen, back to
 * LaunchActivity.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tallerex.mobile.R;

/**
 * Crash screen opened by DefExceptionHandler. Restart starts the app again from LaunchActivity in
 * a fresh task.
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_error);
        findViewById(R.id.error_restart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ErrorActivity.this, LaunchActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity left in the old task, so back from
                // LaunchActivity cannot land on a screen that was open when the crash happened.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
