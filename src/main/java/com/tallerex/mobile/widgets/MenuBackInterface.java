package com.tallerex.mobile.widgets;

/**
 * Single callback for back presses that returns a boolean.
 */
public interface MenuBackInterface {

    /**
     * Called when the back button is pressed.
     */
    public boolean onBackPressed();
}
