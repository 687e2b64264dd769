// Stand-in for the Maps GoogleMap: keeps camera, markers and settings, and reports load and camera moves; it draws no tiles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Padding is only stored here; in Maps it also shifts the camera's center and the map
     * controls.
     */
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mCameraListener;
    private OnMapLoadedCallback mLoadedCallback;
    private View mView;

    GoogleMap() {
    }

    /** Set by the map fragment once its view exists. */
    void setView(View view) {
        mView = view;
        watchLoad();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        watchLoad();
    }

    /** The map counts as loaded once its view has been laid out. */
    private void watchLoad() {
        final OnMapLoadedCallback callback = mLoadedCallback;
        if (callback == null || mView == null) return;
        mLoadedCallback = null;
        if (mView.isLaidOut()) {
            post(callback::onMapLoaded);
            return;
        }
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                post(callback::onMapLoaded);
            }
        });
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Ends at the update's position at once, then reports the move and onFinish. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        mCamera = update.position;
        final CameraPosition position = mCamera;
        post(() -> {
            if (mCameraListener != null) mCameraListener.onCameraChange(position);
            if (callback != null) callback.onFinish();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        mMarkers.add(m);
        return m;
    }

    public void clear() {
        mMarkers.clear();
    }

    /**
     * The Maps GoogleMap has no such method.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
