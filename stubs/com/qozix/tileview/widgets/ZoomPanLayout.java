// Small working replacement of the library com.qozix:tileview (class ZoomPanLayout), which no
// registry here serves. A ViewGroup that scales and pans a content of a given base size
// (setSize) within scale limits; written from this app's callers.
package com.qozix.tileview.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class ZoomPanLayout extends ViewGroup {

  /** How the lowest scale follows the view size: content fits in, fills it, or no rule. */
  public enum MinimumScaleMode { FILL, FIT, NONE }

  public interface ZoomPanListener {
    enum Origination { DRAG, FLING, PINCH }
    void onPanBegin(int x, int y, Origination origin);
    void onPanUpdate(int x, int y, Origination origin);
    void onPanEnd(int x, int y, Origination origin);
    void onZoomBegin(float scale, Origination origin);
    void onZoomUpdate(float scale, Origination origin);
    void onZoomEnd(float scale, Origination origin);
  }

  private int baseWidth, baseHeight, scaledWidth, scaledHeight;
  private float scale = 1f, minScale = 0f, maxScale = 1f, effectiveMinScale = 0f;
  private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
  private final List<ZoomPanListener> listeners = new ArrayList<>();
  private final OverScroller scroller;
  private final GestureDetector gestures;
  private final ScaleGestureDetector scaleGestures;
  private ValueAnimator slide;
  private boolean dragging, pinching;

  public ZoomPanLayout(Context context) { this(context, null); }

  public ZoomPanLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }

  public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
    setClipChildren(true);
    scroller = new OverScroller(context);
    gestures = new GestureDetector(context, new Gestures());
    scaleGestures = new ScaleGestureDetector(context, new Pinch());
  }

  // ---- size and scale ----

  /** Size of the content at scale 1. */
  public void setSize(int width, int height) {
    baseWidth = width;
    baseHeight = height;
    updateScaledSize();
    calculateMinimumScale();
    requestLayout();
  }

  public int getBaseWidth() { return baseWidth; }
  public int getBaseHeight() { return baseHeight; }
  public int getScaledWidth() { return scaledWidth; }
  public int getScaledHeight() { return scaledHeight; }
  public float getScale() { return scale; }
  public float getMinScale() { return minScale; }
  public float getMaxScale() { return maxScale; }

  public void setScaleLimits(float min, float max) {
    minScale = min;
    maxScale = max;
    calculateMinimumScale();
    setScale(scale);
  }

  public void setMinScale(float min) { setScaleLimits(min, maxScale); }
  public void setMaxScale(float max) { setScaleLimits(minScale, max); }

  public void setMinimumScaleMode(MinimumScaleMode mode) {
    minimumScaleMode = mode;
    calculateMinimumScale();
    setScale(scale);
  }

  /** Sets the scale (clamped to the limits), keeping the top-left corner of the view in place. */
  public void setScale(float newScale) {
    setScaleAt(newScale, 0, 0);
  }

  /** Sets the scale keeping the content point at the view's centre in place. */
  public void setScaleFromCenter(float newScale) {
    setScaleAt(newScale, getWidth() / 2f, getHeight() / 2f);
  }

  private void setScaleAt(float newScale, float focusX, float focusY) {
    newScale = clampScale(newScale);
    float previous = scale;
    if (newScale == previous) {
      constrainScroll();
      return;
    }
    float ratio = newScale / previous;
    int x = Math.round((getScrollX() + focusX) * ratio - focusX);
    int y = Math.round((getScrollY() + focusY) * ratio - focusY);
    scale = newScale;
    updateScaledSize();
    scrollTo(x, y);
    onScaleChanged(newScale, previous);
    requestLayout();
    invalidate();
  }

  /** Hook for subclasses, called after every change of scale. */
  protected void onScaleChanged(float currentScale, float previousScale) { }

  private float clampScale(float s) {
    float low = Math.max(minScale, effectiveMinScale);
    return Math.max(low, Math.min(Math.max(low, maxScale), s));
  }

  private void updateScaledSize() {
    scaledWidth = (int) (baseWidth * scale);
    scaledHeight = (int) (baseHeight * scale);
  }

  private void calculateMinimumScale() {
    effectiveMinScale = 0f;
    if (baseWidth <= 0 || baseHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
    float w = (float) getWidth() / baseWidth, h = (float) getHeight() / baseHeight;
    if (minimumScaleMode == MinimumScaleMode.FIT) effectiveMinScale = Math.min(w, h);
    else if (minimumScaleMode == MinimumScaleMode.FILL) effectiveMinScale = Math.max(w, h);
  }

  // ---- scrolling ----

  public int getScrollLimitX() { return Math.max(0, scaledWidth - getWidth()); }
  public int getScrollLimitY() { return Math.max(0, scaledHeight - getHeight()); }

  @Override
  public void scrollTo(int x, int y) {
    super.scrollTo(Math.max(0, Math.min(getScrollLimitX(), x)), Math.max(0, Math.min(getScrollLimitY(), y)));
  }

  private void constrainScroll() { scrollTo(getScrollX(), getScrollY()); }

  public void scrollToAndCenter(int x, int y) {
    scrollTo(x - getWidth() / 2, y - getHeight() / 2);
  }

  /** Animated scroll to (x, y) in scaled pixels. */
  public void slideTo(int x, int y) {
    if (slide != null) slide.cancel();
    scroller.forceFinished(true);
    final int sx = getScrollX(), sy = getScrollY();
    final int dx = x - sx, dy = y - sy;
    slide = ValueAnimator.ofFloat(0f, 1f);
    slide.setDuration(400);
    slide.addUpdateListener(a -> {
      float f = (float) a.getAnimatedValue();
      scrollTo(sx + Math.round(dx * f), sy + Math.round(dy * f));
    });
    slide.start();
  }

  public void slideToAndCenter(int x, int y) {
    slideTo(x - getWidth() / 2, y - getHeight() / 2);
  }

  /** Animated change of scale around the view's centre. */
  public void smoothScaleFromCenter(float target) {
    if (slide != null) slide.cancel();
    slide = ValueAnimator.ofFloat(scale, clampScale(target));
    slide.setDuration(400);
    slide.addUpdateListener(a -> setScaleFromCenter((float) a.getAnimatedValue()));
    slide.start();
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      for (ZoomPanListener l : listeners) l.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
      if (scroller.isFinished()) {
        for (ZoomPanListener l : listeners) l.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
      }
      postInvalidateOnAnimation();
    }
  }

  public void addZoomPanListener(ZoomPanListener listener) { listeners.add(listener); }
  public void removeZoomPanListener(ZoomPanListener listener) { listeners.remove(listener); }

  // ---- layout: every child covers the scaled content, from the top-left corner ----

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
    int h = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
    measureChildren(w, h);
    setMeasuredDimension(resolveSize(scaledWidth, widthMeasureSpec), resolveSize(scaledHeight, heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    calculateMinimumScale();
    float clamped = clampScale(scale);
    if (clamped != scale) {
      // The view size is known only now: apply the scale limits that depend on it.
      float previous = scale;
      scale = clamped;
      updateScaledSize();
      onScaleChanged(scale, previous);
      measureChildren(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
    }
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) child.layout(0, 0, scaledWidth, scaledHeight);
    }
    constrainScroll();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    calculateMinimumScale();
  }

  // ---- touch: drag pans, fling, pinch zooms around the fingers, double tap zooms in ----

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return dragging || pinching || ev.getPointerCount() > 1;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    scaleGestures.onTouchEvent(ev);
    gestures.onTouchEvent(ev);
    int action = ev.getActionMasked();
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
      dragging = false;
      if (scroller.isFinished()) {
        for (ZoomPanListener l : listeners) l.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  private class Gestures extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      if (slide != null) slide.cancel();
      scroller.forceFinished(true);
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
      if (pinching) return false;
      if (!dragging) {
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (ZoomPanListener l : listeners) l.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
      }
      scrollBy((int) dx, (int) dy);
      for (ZoomPanListener l : listeners) l.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
      if (pinching) return false;
      scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, getScrollLimitX(), 0, getScrollLimitY());
      for (ZoomPanListener l : listeners) l.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
      postInvalidateOnAnimation();
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      float target = scale * 2f > maxScale ? clampScale(0f) : scale * 2f;
      for (ZoomPanListener l : listeners) l.onZoomBegin(scale, null);
      setScaleAt(target, e.getX(), e.getY());
      for (ZoomPanListener l : listeners) l.onZoomEnd(scale, null);
      return true;
    }
  }

  private class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
      pinching = true;
      for (ZoomPanListener l : listeners) l.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
      setScaleAt(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
      for (ZoomPanListener l : listeners) l.onZoomUpdate(scale, ZoomPanListener.Origination.PINCH);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
      pinching = false;
      for (ZoomPanListener l : listeners) l.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
    }
  }
}
