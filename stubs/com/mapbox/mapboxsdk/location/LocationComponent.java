// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;

/** Keeps the user's location puck state; draws nothing. */
public final class LocationComponent {
  private LocationComponentActivationOptions options;
  private boolean enabled;
  private int cameraMode = CameraMode.NONE;
  private int renderMode = RenderMode.NORMAL;
  private Location lastKnownLocation;

  public void activateLocationComponent(LocationComponentActivationOptions options) { this.options = options; }

  public boolean isLocationComponentActivated() { return options != null; }

  public void setLocationComponentEnabled(boolean enabled) {
    checkActivated();
    this.enabled = enabled;
  }

  public boolean isLocationComponentEnabled() { return enabled; }

  public void setCameraMode(int mode) {
    checkActivated();
    cameraMode = mode;
  }

  public int getCameraMode() { return cameraMode; }

  public void setRenderMode(int mode) {
    checkActivated();
    renderMode = mode;
  }

  public int getRenderMode() { return renderMode; }

  public void forceLocationUpdate(Location location) {
    checkActivated();
    lastKnownLocation = location;
  }

  public Location getLastKnownLocation() { return lastKnownLocation; }

  private void checkActivated() {
    if (options == null) throw new IllegalStateException("The LocationComponent has to be activated with one of the LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
  }
}
