// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {
  private PropertyFactory() { }

  public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
  public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
  public static PropertyValue<Float[]> iconOffset(Float[] value) { return new PropertyValue<>("icon-offset", value); }
  public static PropertyValue<String> iconAnchor(String value) { return new PropertyValue<>("icon-anchor", value); }
}
