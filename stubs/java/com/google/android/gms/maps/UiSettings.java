// Stand-in for the Maps UiSettings: the gesture and zoom-control switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mGestures = true;
    private boolean mZoomControls = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }
}
