// Plain stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk:mapbox-android-sdk), a
// native renderer that cannot load on the JVM: see MapboxMap. The view draws nothing itself (it
// holds the views the code adds); a tap is a map click, a drag pans the camera, a double tap
// zooms in. Written from this app's callers.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapView extends FrameLayout {

  private final MapboxMap map = new MapboxMap(this);
  private final Handler main = new Handler(Looper.getMainLooper());
  private final GestureDetector gestures;
  private boolean destroyed;

  public MapView(Context context) { this(context, null); }

  public MapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

  public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent e) { return true; }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return map.dispatchClick(map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        PointF centre = new PointF(getWidth() / 2f + dx, getHeight() / 2f + dy);
        map.setCameraPosition(new CameraPosition.Builder().target(map.getProjection().fromScreenLocation(centre)).build());
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        map.setCameraPosition(new CameraPosition.Builder().zoom(map.getCameraPosition().zoom + 1).build());
        return true;
      }
    });
  }

  /** The map comes on the main looper, as once the SDK has set it up. */
  public void getMapAsync(OnMapReadyCallback callback) {
    main.post(() -> { if (!destroyed) callback.onMapReady(map); });
  }

  public void onCreate(Bundle savedInstanceState) { destroyed = false; }
  /**
   * These lifecycle calls do nothing here; the SDK's view starts, pauses and frees its renderer in
   * them.
   */
  public void onStart() { }
  public void onResume() { }
  public void onPause() { }
  public void onStop() { }
  public void onSaveInstanceState(Bundle outState) { }
  public void onLowMemory() { }
  public void onDestroy() { destroyed = true; }

  @Override
  public boolean onTouchEvent(MotionEvent event) { return gestures.onTouchEvent(event) || super.onTouchEvent(event); }
}
