// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
  private Property() { }

  public static final String VISIBLE = "visible";
  public static final String NONE = "none";
  public static final String ICON_ANCHOR_CENTER = "center";
  public static final String ICON_ANCHOR_BOTTOM = "bottom";
}
