// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see maps/MapboxMap. Written from this app's callers.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
  private final Context context;
  private final Style style;
  private final boolean useDefaultLocationEngine;

  private LocationComponentActivationOptions(Builder b) {
    context = b.context;
    style = b.style;
    useDefaultLocationEngine = b.useDefaultLocationEngine;
  }

  public Context context() { return context; }
  public Style style() { return style; }
  public boolean useDefaultLocationEngine() { return useDefaultLocationEngine; }

  public static Builder builder(Context context, Style style) { return new Builder(context, style); }

  public static final class Builder {
    private final Context context;
    private final Style style;
    private boolean useDefaultLocationEngine = true;

    Builder(Context context, Style style) {
      this.context = context;
      this.style = style;
    }

    public Builder useDefaultLocationEngine(boolean use) {
      useDefaultLocationEngine = use;
      return this;
    }

    public LocationComponentActivationOptions build() {
      if (style == null || !style.isFullyLoaded()) throw new IllegalArgumentException("Style in LocationComponentActivationOptions isn't fully loaded.");
      return new LocationComponentActivationOptions(this);
    }
  }
}
