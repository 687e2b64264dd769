/*
 * Drawer layout that holds a back key listener through a getter and setter, and reports every
 * key-up event as not handled without passing it to DrawerLayout.
 */
package com.tallerex.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer layout that holds a back key listener
 *
 */

public class BackEnabledDrawerLayout extends DrawerLayout {

    private MenuBackInterface backKeyListener;

    public BackEnabledDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuBackInterface getBackKeyListener() {
        return backKeyListener;
    }

    public void setBackKeyListener(MenuBackInterface backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    /**
     * Returning false without calling super skips DrawerLayout's own key-up handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
