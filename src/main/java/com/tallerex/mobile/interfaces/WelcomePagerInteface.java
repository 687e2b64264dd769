/*
 * Lets a welcome pager turn a page or cancel a pending turn.
 */
package com.tallerex.mobile.interfaces;

public interface WelcomePagerInteface {
    void turnPage();
    void cancelTurnPage();
}
