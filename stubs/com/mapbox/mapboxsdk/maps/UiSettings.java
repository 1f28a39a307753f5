// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
  private boolean attributionEnabled = true;
  private boolean logoEnabled = true;

  /**
   * Only keeps the flag here; no view is shown or hidden.
   */
  public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }
  public boolean isAttributionEnabled() { return attributionEnabled; }
  public void setLogoEnabled(boolean enabled) { logoEnabled = enabled; }
  public boolean isLogoEnabled() { return logoEnabled; }
}
