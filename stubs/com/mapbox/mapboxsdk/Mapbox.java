// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
  private static Mapbox instance;
  private final String accessToken;

  private Mapbox(String accessToken) { this.accessToken = accessToken; }

  public static synchronized Mapbox getInstance(Context context, String accessToken) {
    if (instance == null || accessToken != null) instance = new Mapbox(accessToken);
    return instance;
  }

  public static String getAccessToken() { return instance == null ? null : instance.accessToken; }
}
