// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Web-Mercator projection from the camera (target at the view's centre, zoom; bearing and tilt
 * ignored): the world is 512 x 2^zoom density-independent pixels wide.
 */
public class Projection {
  private static final double MAX_LAT = 85.051128779806;
  private final MapboxMap map;
  private final View view;

  Projection(MapboxMap map, View view) {
    this.map = map;
    this.view = view;
  }

  float density() { return view.getResources().getDisplayMetrics().density; }

  private double worldSize() { return 512 * Math.pow(2, map.getCameraPosition().zoom) * density(); }

  private static double x(double lng, double world) { return (lng + 180) / 360 * world; }

  private static double y(double lat, double world) {
    double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
    return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
  }

  public PointF toScreenLocation(LatLng latLng) {
    double world = worldSize();
    LatLng centre = map.getCameraPosition().target;
    return new PointF(
        (float) (x(latLng.getLongitude(), world) - x(centre.getLongitude(), world) + view.getWidth() / 2.0),
        (float) (y(latLng.getLatitude(), world) - y(centre.getLatitude(), world) + view.getHeight() / 2.0));
  }

  public LatLng fromScreenLocation(PointF point) {
    double world = worldSize();
    LatLng centre = map.getCameraPosition().target;
    double px = x(centre.getLongitude(), world) + point.x - view.getWidth() / 2.0;
    double py = y(centre.getLatitude(), world) + point.y - view.getHeight() / 2.0;
    double lng = px / world * 360 - 180;
    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
    return new LatLng(lat, lng);
  }
}
