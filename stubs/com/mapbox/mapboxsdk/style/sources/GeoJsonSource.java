// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

/** A source of GeoJSON features, kept as given. */
public class GeoJsonSource extends Source {
  private List<Feature> features = new ArrayList<>();

  public GeoJsonSource(String id) { super(id); }

  public GeoJsonSource(String id, Feature feature) {
    super(id);
    setGeoJson(feature);
  }

  public GeoJsonSource(String id, FeatureCollection collection) {
    super(id);
    setGeoJson(collection);
  }

  public void setGeoJson(Feature feature) {
    features = new ArrayList<>();
    features.add(feature);
  }

  public void setGeoJson(FeatureCollection collection) {
    features = collection.features() == null ? new ArrayList<>() : new ArrayList<>(collection.features());
  }

  public List<Feature> getFeatures() { return new ArrayList<>(features); }
}
