// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A style layer: an id, the source it reads (if any) and its properties by name. */
public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, PropertyValue<?>> properties = new HashMap<>();

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() { return id; }
  public String getSourceId() { return sourceId; }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> v : values) properties.put(v.name, v);
  }

  public PropertyValue<?> getProperty(String name) { return properties.get(name); }

  public PropertyValue<String> getVisibility() {
    PropertyValue<?> v = properties.get("visibility");
    return new PropertyValue<>("visibility", v == null ? Property.VISIBLE : (String) v.getValue());
  }
}
