/*
 * Hooks to show and hide a waiting-for-callback indicator.
 */
package com.tallerex.mobile.interfaces;

public interface CallbackPopupInterface {
    void showWaitingForCallback();

    void hideWaitingForCallback();
}
