// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.location.modes;

/** How the user's location is drawn. */
public final class RenderMode {
  private RenderMode() { }

  public static final int NORMAL = 18;
  public static final int COMPASS = 4;
  public static final int GPS = 8;
}
