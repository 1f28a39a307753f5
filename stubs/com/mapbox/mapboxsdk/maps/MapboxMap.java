// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk),
// whose map is drawn by native code that cannot load on the JVM. Nothing is drawn: the map keeps
// what the code gives it (camera, style with its sources, layers and images, listeners) and
// answers from it: style-loaded callbacks (on the main looper), a Web-Mercator projection of the
// camera, and queryRenderedFeatures computed from the camera, the visible symbol layers, their
// GeoJSON sources' points and their icon images. Written from this app's callers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection;
  private final LocationComponent locationComponent = new LocationComponent();
  private final List<OnMapClickListener> clickListeners = new ArrayList<>();
  private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
  private CameraPosition camera = CameraPosition.DEFAULT;
  private Style style;

  MapboxMap(MapView view) { projection = new Projection(this, view); }

  public UiSettings getUiSettings() { return uiSettings; }
  public Projection getProjection() { return projection; }
  public LocationComponent getLocationComponent() { return locationComponent; }

  // ---- camera ----

  public CameraPosition getCameraPosition() { return camera; }

  /** Values left unset in the position (null target, negative numbers) keep the current ones. */
  public void setCameraPosition(CameraPosition position) {
    camera = new CameraPosition(
        position.target != null ? position.target : camera.target,
        position.zoom >= 0 ? Math.min(25.5, position.zoom) : camera.zoom,
        position.tilt >= 0 ? position.tilt : camera.tilt,
        position.bearing >= 0 ? position.bearing : camera.bearing);
  }

  public void moveCamera(CameraUpdate update) { setCameraPosition(update.getCameraPosition(this)); }

  /** No animation here: the camera moves at once. */
  public void animateCamera(CameraUpdate update) { moveCamera(update); }

  // ---- style ----

  /** Starts loading a style; the callback comes on the main looper once it is loaded. */
  public void setStyle(String uri, Style.OnStyleLoaded callback) {
    final Style loading = new Style(uri);
    style = loading;
    if (callback != null) styleWaiters.add(0, callback);
    main.post(() -> {
      if (style != loading) return;
      loading.loaded = true;
      List<Style.OnStyleLoaded> waiters = new ArrayList<>(styleWaiters);
      styleWaiters.clear();
      for (Style.OnStyleLoaded waiter : waiters) waiter.onStyleLoaded(loading);
    });
  }

  public void setStyle(String uri) { setStyle(uri, null); }

  /** The style once loaded, else null. */
  public Style getStyle() { return style != null && style.loaded ? style : null; }

  public void getStyle(Style.OnStyleLoaded callback) {
    if (getStyle() != null) callback.onStyleLoaded(style);
    else styleWaiters.add(callback);
  }

  // ---- clicks ----

  public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }
  public void removeOnMapClickListener(OnMapClickListener listener) { clickListeners.remove(listener); }

  /** A tap on the map view: listeners in order, until one consumes it. */
  boolean dispatchClick(LatLng point) {
    for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
      if (listener.onMapClick(point)) return true;
    }
    return false;
  }

  // ---- features under a screen point ----

  /**
   * The point features of the visible symbol layers whose icon covers the screen point, topmost
   * layer first. An icon is its style image (24 dp when the image is missing), placed at the
   * projected point by icon-anchor (centre by default) and icon-offset.
   */
  public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
    List<Feature> found = new ArrayList<>();
    Style s = getStyle();
    if (s == null) return found;
    List<Layer> layers = s.getLayers();
    float density = projection.density();
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.get(i);
      if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
      if (Property.NONE.equals(layer.getVisibility().getValue())) continue;
      Source source = layer.getSourceId() == null ? null : s.getSource(layer.getSourceId());
      // Only GeoJSON point features are searched in this stub; the SDK queries every rendered
      // layer, whatever its source or geometry.
      if (!(source instanceof GeoJsonSource)) continue;
      Object imageName = value(layer, "icon-image");
      Bitmap image = imageName == null ? null : s.getImage(imageName.toString());
      // A missing image still gives a 24 dp hit box in this stub, while the SDK draws no icon for
      // it.
      float w = image != null ? image.getWidth() : 24 * density;
      float h = image != null ? image.getHeight() : 24 * density;
      Object offset = value(layer, "icon-offset");
      float ox = 0, oy = 0;
      if (offset instanceof Float[] && ((Float[]) offset).length == 2) {
        ox = ((Float[]) offset)[0] * density;
        oy = ((Float[]) offset)[1] * density;
      }
      boolean bottom = Property.ICON_ANCHOR_BOTTOM.equals(value(layer, "icon-anchor"));
      for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
        if (!(feature.geometry() instanceof Point)) continue;
        Point p = (Point) feature.geometry();
        PointF at = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
        float cx = at.x + ox, top = at.y + oy - (bottom ? h : h / 2);
        if (new RectF(cx - w / 2, top, cx + w / 2, top + h).contains(point.x, point.y)) found.add(feature);
      }
    }
    return found;
  }

  private static Object value(Layer layer, String name) {
    PropertyValue<?> v = layer.getProperty(name);
    return v == null ? null : v.getValue();
  }
}
