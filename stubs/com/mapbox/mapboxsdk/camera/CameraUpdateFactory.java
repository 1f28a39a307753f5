// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() { }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return map -> position;
  }

  public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
    return map -> new CameraPosition(latLng, zoom, -1, -1);
  }
}
