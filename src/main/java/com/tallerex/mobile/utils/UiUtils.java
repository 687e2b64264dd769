/*
 * Static helpers for the soft keyboard, dp-to-pixel conversion and typeface overriding. The
 * keyboard helpers look up InputMethodManager from the given activity on each call. The visibility
 * listener builds its threshold on dipToPx and keeps its own per-registration flag.
 */
package com.tallerex.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.mobile.interfaces.KeyboardVisibilityListener;

public final class UiUtils {

    private static final int KEYBOARD_DELAY_MS = 300;

    private UiUtils() {
    }

    /**
     * Hides the soft keyboard; a null view falls back to the activity's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, or from the decor view when none is passed,
        // so a call without a view still targets this window.
        View target = view != null ? view : activity.getWindow().getDecorView();
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public static void showKeyboardDelay(final Activity activity, final EditText editText) {
        if (activity == null || editText == null) return;
        // Focus and the show request run together on the EditText's message queue after the delay,
        // so focus is requested just before the keyboard is asked for.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, KEYBOARD_DELAY_MS);
    }

    public static int dipToPx(Context context, float dip) {
        // Rounded to the nearest pixel: 100 dp at density 3.0 gives 300 px, and 1.5 dp at density
        // 1.5 gives 2.25, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }

    /**
     * Sets the typeface, with the given Typeface style (0 = normal), on every TextView under root.
     */
    public static void overrideFonts(Context context, View root, Typeface typeface, int style) {
        // Groups are only walked and never styled themselves. The recursion reaches TextView
        // leaves at any depth, including subclasses such as EditText and Button.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) overrideFonts(context, group.getChildAt(i), typeface, style);
        } else if (root instanceof TextView) {
            ((TextView) root).setTypeface(typeface, style);
        }
    }

    /**
     * Reports each change of the soft keyboard, taken as shown when the visible part of the
     * content view is more than 100dp shorter than the content view.
     */
    public static void setKeyboardVisibilityListener(Activity activity, final KeyboardVisibilityListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        final int threshold = dipToPx(activity, 100);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a first layout with the keyboard hidden reports nothing; the
            // listener is called only when the state differs from the last one reported.
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                // Shown when the root height minus the visible frame height exceeds the threshold.
                // At density 3, a 1920 px root with a 1100 px visible frame differs by 820 px,
                // which is above 300.
                boolean isShown = content.getRootView().getHeight() - r.height() > threshold;
                if (isShown != shown) {
                    shown = isShown;
                    listener.onKeyboardVisibilityChanged(isShown);
                }
            }
        });
    }
}
