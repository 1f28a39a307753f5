// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
  public static final CameraPosition DEFAULT = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

  public final LatLng target;
  public final double zoom;
  public final double bearing;
  public final double tilt;

  public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
  }

  /**
   * Unlike the SDK's class, there is no equals or hashCode here, and bearing and tilt go
   * unprinted.
   */
  @Override
  public String toString() { return "Target: " + target + ", Zoom:" + zoom; }

  public static final class Builder {
    private LatLng target;
    private double zoom = -1;
    private double bearing = -1;
    private double tilt = -1;

    public Builder() { }

    public Builder target(LatLng target) { this.target = target; return this; }
    public Builder zoom(double zoom) { this.zoom = zoom; return this; }
    public Builder bearing(double bearing) { this.bearing = bearing; return this; }
    public Builder tilt(double tilt) { this.tilt = tilt; return this; }

    /** Unset values (null target, -1) keep those of the current camera when applied. */
    public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
  }
}
