/*
 * Switches a persisted debug-logging mode on and off, shows alerts while it is on, and mails the
 * log file. The mode lives in the PREFS_DEBUG_MODE_WITH_LOGS preference and is cached in isDebug,
 * and enableDebugMode updates both together. Every alert shows only while the mode is on.
 * debugDialogOpen is shared by all three alert methods and their button handlers, and records
 * whether one of them is on screen so showDebugEnabledAlert can avoid stacking a second. Sending
 * logs also ends the logger session and turns the mode off.
 */
package com.tallerex.mobile.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tallerex.mobile.R;

import java.io.File;

public class DebugManager {
    public static final String DEBUG_CMD_START = "startlogs";
    public static final String DEBUG_CMD_STOP = "stoplogs";
    public static final String DEBUG_CMD_SEND = "sendlogs";

    /**
     * Set true right after an alert is shown and reset by each button or cancel handler; only
     * showDebugEnabledAlert reads it.
     */
    private static boolean debugDialogOpen = false;


    public static void checkCommand(Activity activity, String command) {
        if (command == null) {
            return;
        }

        // Commands match case-insensitively, so "StartLogs" becomes "startlogs" and enables the
        // mode; the stop and send commands both go to openLogs, and any other text does nothing.
        String cmd = command.toLowerCase();
        if (cmd.equals(DEBUG_CMD_START)) {
            enableDebugMode(true);
        } else if (cmd.equals(DEBUG_CMD_STOP)) {
            openLogs(activity);
        } else if (cmd.equals(DEBUG_CMD_SEND)) {
            openLogs(activity);
        }
    }


    /**
     * Null means not yet read; isDebugMode fills it once from prefs and later calls return the
     * cached value.
     */
    private static Boolean isDebug = null;
    private static void clearLog() {
        try {
            File f = new File(TallerexLogger.getFileLogPath());
            f.delete();
        } catch (Exception e) {
        }
    }


    public static void openLogs(Activity activity) {

        try {
            Intent actionSend = new Intent(Intent.ACTION_SEND);
            actionSend.setType("message/rfc822");
            actionSend.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
            // The user name falls back to "anonymous" when the preference is absent or Prefs has
            // no context.
            actionSend.putExtra(Intent.EXTRA_SUBJECT, "Tallerex logs for user " + Prefs.getString("PREFS_USER_NAME", "anonymous"));
            actionSend.putExtra(Intent.EXTRA_TEXT, "Tallerex logs for user " + Prefs.getString("PREFS_USER_NAME", "anonymous"));
            File f = new File(TallerexLogger.getFileLogPath());
            // Attaches the log file by a file URI whether or not the file currently exists.
            actionSend.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            activity.startActivity(Intent.createChooser(actionSend, "Send mail..."));

            // These run only if the chooser started; an exception before them leaves the session
            // open and the mode on.
            TallerexLogger.endSession();
            enableDebugMode(false);

        } catch (Exception e) {
        }

    }


    public static boolean isDebugMode() {
        if (isDebug == null) {
            isDebug = Prefs.getBoolean("PREFS_DEBUG_MODE_WITH_LOGS", false);
        }
        return isDebug;
    }


    public static void enableDebugMode(boolean enable) {
        isDebug = enable;
        Prefs.save("PREFS_DEBUG_MODE_WITH_LOGS", enable);
    }

    public static void checkForDebugAlert(Activity activity) {
        try {
            if (activity == null) {
                return;
            }

            if (!isDebugMode()) {
                return;
            }

            // Unlike showDebugEnabledAlert, this path ignores debugDialogOpen, so it can show a
            // second alert over one already open.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.alert_debug_mode);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    debugDialogOpen = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    debugDialogOpen = false;
                }
            });
            builder.show();
            // Set after show(); both OK and a cancel clear it again.
            debugDialogOpen = true;
        } catch (Exception e) {

        }
    }


    public static void showDebugEnabledAlert(Activity activity, boolean isCancelable) {
        // Returns early while any alert from this class is marked open.
        if (debugDialogOpen) {
            return;
        }

        try {
            if (activity == null) {
                return;
            }

            if (!isDebugMode()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.alert_debug_mode);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    debugDialogOpen = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    debugDialogOpen = false;
                }
            });
            // When isCancelable is false only OK dismisses the dialog, so the cancel listener will
            // not fire.
            builder.setCancelable(isCancelable);
            builder.show();
            debugDialogOpen = true;
        } catch (Exception e) {

        }
    }

    public static void showDebugActionsAlert(final Activity _activity) {
        try {
            if (_activity == null) {
                return;
            }

            if (!isDebugMode()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setMessage(R.string.alert_debug_mode_actions);
            builder.setPositiveButton(R.string.send_logs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends logs and, through openLogs, also turns debug mode off.
                    openLogs(_activity);
                    debugDialogOpen = false;
                }
            });

            builder.setNeutralButton(R.string.stop_logs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Turns the mode off without sending or deleting the log file.
                    enableDebugMode(false);
                    debugDialogOpen = false;
                }
            });

            builder.setNegativeButton(R.string.cancel_lower, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    debugDialogOpen = false;
                }
            });
            // Not cancelable, so one of the three buttons must be pressed, and each resets
            // debugDialogOpen.
            builder.setCancelable(false);
            builder.show();
            debugDialogOpen = true;
        } catch (Exception e) {

        }
    }


}
