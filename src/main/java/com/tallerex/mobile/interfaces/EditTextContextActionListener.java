/*
 * Listener notified of copy, paste and cut actions on an edit text.
 */
package com.tallerex.mobile.interfaces;

public interface EditTextContextActionListener {

    void onTextCopy();

    void onTextPaste();

    void onTextCut();

}
