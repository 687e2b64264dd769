/*
 * Single-method callback invoked on resume.
 */
package com.tallerex.mobile.interfaces;

public interface FragmentResumeListener {
    void onResume();
}
