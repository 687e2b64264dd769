/*
 * Parses a whitespace-separated latitude, longitude and zoom string once into final fields that
 * the getters return.
 */
package com.tallerex.mobile.utils;

/**
 * A map position read from a "lat lon zoom" string, e.g. "32.08 34.78 7".
 */
public class LatLongZoom {

    private final double latitude;
    private final double longitude;
    private final float zoomLevel;

    public LatLongZoom(String latLonZoom) {
        // Trimming and splitting on whitespace runs let extra spaces through. Fewer than three
        // parts throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] parts = latLonZoom.trim().split("\\s+");
        latitude = Double.parseDouble(parts[0]);
        longitude = Double.parseDouble(parts[1]);
        zoomLevel = Float.parseFloat(parts[2]);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }
}
