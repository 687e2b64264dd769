/*
 * Progress dialog built from static show overloads. The shorter overloads fill in defaults
 * (indeterminate false, cancelable false, no cancel listener) and pass them on to the six-argument
 * form. That form builds the dialog with the ProgressDialog theme, sets the title and cancel
 * behaviour, adds a spinning ProgressBar, shows it and returns it so the caller can dismiss it
 * later.
 */
package com.tallerex.mobile.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tallerex.mobile.R;

public class TallerexProgressDialog extends Dialog {
    public static TallerexProgressDialog show(Context context, CharSequence title,
                                            CharSequence message) {
        return show(context, title, message, false);
    }

    public static TallerexProgressDialog show(Context context, CharSequence title,
                                            CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static TallerexProgressDialog show(Context context, CharSequence title,
                                            CharSequence message, boolean indeterminate,
                                            boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Must run on the UI thread, since it creates views and calls show; a null cancelListener
     * means cancelling calls no listener.
     */
    public static TallerexProgressDialog show(Context context, CharSequence title,
                                            CharSequence message, boolean indeterminate,
                                            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        TallerexProgressDialog dialog = new TallerexProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        ProgressBar progress = new ProgressBar(context);
        // addContentView keeps the bar at its own wrap-content size, so the dialog holds only the
        // spinner.
        dialog.addContentView(progress, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }

    /**
     * The theme comes from R.style.ProgressDialog, so the dialog's look is set in resources, not
     * in code.
     */
    public TallerexProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
    }
}
