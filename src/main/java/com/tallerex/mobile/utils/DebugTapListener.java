/*
 * Counts taps on a view to reach debug mode. A second tap must come within 250 ms of the first,
 * and the tenth within 2600 ms of the second, or the count drops back to 0. The tenth tap turns
 * debug mode on, or shows the debug actions when it is already on.
 */
package com.tallerex.mobile.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.tallerex.mobile.data.DebugManager;

public class DebugTapListener implements View.OnClickListener {
    private final Activity activity;
    private int clickCount = 0;
    private Handler handler = new Handler();
    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a lone tap is cleared here; once a second tap has come, the 2600 ms reset
            // decides.
            if (clickCount == 1) {
                clickCount = 0;
            }
        }
    };

    public DebugTapListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        clickCount++;

        if (clickCount == 1) {
            handler.postDelayed(clickRunnable, 250);
        } else if (clickCount == 10) {
            clickCount = 0;
            // Drops both pending resets, so neither clears the next round's taps.
            handler.removeCallbacksAndMessages(null);

            if (!DebugManager.isDebugMode()) {
                // isDebugMode() is false in this branch, so this passes true.
                DebugManager.enableDebugMode(!DebugManager.isDebugMode());
                DebugManager.showDebugEnabledAlert(activity, false);
            } else {
                DebugManager.showDebugActionsAlert(activity);
            }

        } else if (clickCount == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickCount = 0;
                }
            },2600);
        }

    }
}
