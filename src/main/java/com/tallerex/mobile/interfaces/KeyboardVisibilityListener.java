/*
 * Listener told whether the soft keyboard is now shown.
 */
package com.tallerex.mobile.interfaces;

public interface KeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean isShown);
}
