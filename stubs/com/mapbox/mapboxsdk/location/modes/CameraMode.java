// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.location.modes;

/** How the camera follows the user's location. */
public final class CameraMode {
  private CameraMode() { }

  public static final int NONE = 8;
  public static final int TRACKING = 24;
}
