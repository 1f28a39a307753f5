// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map style: the sources, layers (bottom to top) and images that the code gives it. */
public class Style {

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  private final String uri;
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  boolean loaded;

  Style(String uri) { this.uri = uri; }

  public String getUri() { return uri; }
  public boolean isFullyLoaded() { return loaded; }

  public void addSource(Source source) {
    // The SDK throws CannotAddSourceException here, where this stub throws IllegalStateException.
    if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
    sources.put(source.getId(), source);
  }

  public Source getSource(String id) { return sources.get(id); }
  public List<Source> getSources() { return new ArrayList<>(sources.values()); }

  /** Like the SDK, a source that a layer still uses is not removed. */
  public boolean removeSource(String id) {
    for (Layer layer : layers) if (id.equals(layer.getSourceId())) return false;
    return sources.remove(id) != null;
  }

  public boolean removeSource(Source source) { return removeSource(source.getId()); }

  public void addLayer(Layer layer) {
    // The SDK throws CannotAddLayerException here, where this stub throws IllegalStateException.
    if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
    layers.add(layer);
  }

  public Layer getLayer(String id) {
    for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
    return null;
  }

  public List<Layer> getLayers() { return new ArrayList<>(layers); }

  public boolean removeLayer(String id) { return layers.remove(getLayer(id)); }

  public void addImage(String name, Bitmap image) { images.put(name, image); }

  public void addImage(String name, Drawable drawable) {
    int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, w, h);
    drawable.draw(canvas);
    images.put(name, bitmap);
  }

  public Bitmap getImage(String name) { return images.get(name); }
  public void removeImage(String name) { images.remove(name); }
}
