/*
 * Callback fired once an authentication number has been selected.
 */
package com.tallerex.mobile.interfaces;

public interface AuthNumberSelectionCallback {
    void onAuthNumSelected();
}
