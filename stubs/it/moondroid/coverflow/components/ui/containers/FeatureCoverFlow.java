// Small working replacement of the library it.moondroid.coverflow (class FeatureCoverFlow), which
// no registry here serves. An AdapterView that lays out its adapter's views in a row, the current
// one centred and the others smaller at its sides; a drag or fling scrolls between them and it
// reports the item that ends up centred. A tap on the centred item is an item click; a tap on a
// side item scrolls to it. Written from this app's callers.
package it.moondroid.coverflow.components.ui.containers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the adapter's views in a row around a scroll offset, centring one item and shrinking
 * the items beside it. Drags, flings and taps move that offset, and the centred position is
 * reported to the listener once a scroll settles.
 */
public class FeatureCoverFlow extends AdapterView<Adapter> {

  public interface OnScrollPositionListener {
    void onScrolledToPosition(int position);
    void onScrolling();
  }

  /** Share of the view's width that one item slot takes. */
  private static final float SLOT = 0.6f;

  private Adapter adapter;
  private OnScrollPositionListener scrollListener;
  private int reflectionOpacity;
  /** Scroll offset in pixels: item i is centred when offset == i * slotWidth. */
  private float offset;
  private int pendingPosition = -1;
  private final SparseArray<View> shown = new SparseArray<>();
  private final List<View> recycled = new ArrayList<>();
  private final GestureDetector gestures;
  private ValueAnimator settle;
  private boolean dragging;

  private final DataSetObserver observer = new DataSetObserver() {
    @Override public void onChanged() { reset(); }
    @Override public void onInvalidated() { reset(); }
  };

  public FeatureCoverFlow(Context context) { this(context, null); }

  public FeatureCoverFlow(Context context, AttributeSet attrs) { this(context, attrs, 0); }

  public FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    gestures = new GestureDetector(context, new Gestures());
  }

  @Override public Adapter getAdapter() { return adapter; }

  @Override
  public void setAdapter(Adapter newAdapter) {
    if (adapter != null) adapter.unregisterDataSetObserver(observer);
    adapter = newAdapter;
    if (adapter != null) adapter.registerDataSetObserver(observer);
    offset = 0;
    reset();
  }

  private void reset() {
    removeAllViewsInLayout();
    shown.clear();
    recycled.clear();
    requestLayout();
    invalidate();
  }

  /**
   * The opacity is only stored and handed back, and nothing in this class draws a reflection. The
   * library's FeatureCoverFlow, by contrast, draws reflections of its items at this opacity.
   */
  public void setReflectionOpacity(int opacity) { reflectionOpacity = opacity; }
  public int getReflectionOpacity() { return reflectionOpacity; }

  public void setOnScrollPositionListener(OnScrollPositionListener listener) { scrollListener = listener; }

  private int count() { return adapter == null ? 0 : adapter.getCount(); }

  private float slotWidth() { return Math.max(1f, getWidth() * SLOT); }

  /** Adapter position of the centred item, or -1 when empty. */
  public int getScrollPosition() {
    int n = count();
    if (n == 0) return -1;
    return Math.max(0, Math.min(n - 1, Math.round(offset / slotWidth())));
  }

  /** Centres the item at once, without animation. */
  public void scrollToPosition(int position) {
    if (settle != null) settle.cancel();
    if (getWidth() == 0) {
      pendingPosition = position;
      return;
    }
    offset = Math.max(0, Math.min(count() - 1, position)) * slotWidth();
    requestLayout();
    reportPosition();
  }

  @Override public View getSelectedView() { return shown.get(getScrollPosition()); }

  @Override public void setSelection(int position) { scrollToPosition(position); }

  private void reportPosition() {
    int p = getScrollPosition();
    if (p >= 0 && scrollListener != null) scrollListener.onScrolledToPosition(p);
  }

  private void setOffset(float value) {
    float max = Math.max(0, count() - 1) * slotWidth();
    offset = Math.max(0, Math.min(max, value));
    requestLayout();
    invalidate();
  }

  private void settleTo(int position) {
    if (settle != null) settle.cancel();
    float target = Math.max(0, Math.min(count() - 1, position)) * slotWidth();
    settle = ValueAnimator.ofFloat(offset, target);
    settle.setDuration(250);
    settle.addUpdateListener(a -> setOffset((float) a.getAnimatedValue()));
    settle.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;
      @Override public void onAnimationCancel(Animator a) { cancelled = true; }
      @Override public void onAnimationEnd(Animator a) { if (!cancelled) reportPosition(); }
    });
    settle.start();
  }

  // ---- layout ----

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (w * SLOT) : MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int n = count();
    if (n == 0 || getWidth() == 0) {
      removeAllViewsInLayout();
      shown.clear();
      return;
    }
    if (pendingPosition >= 0) {
      offset = Math.max(0, Math.min(n - 1, pendingPosition)) * slotWidth();
      pendingPosition = -1;
      // The listener learns of the centred item once it is placed, as after any scroll.
      post(this::reportPosition);
    }
    float slot = slotWidth();
    float centre = offset / slot;
    int half = (int) Math.ceil(getWidth() / 2f / slot) + 1;
    int first = Math.max(0, (int) Math.floor(centre) - half);
    int last = Math.min(n - 1, (int) Math.ceil(centre) + half);

    for (int i = shown.size() - 1; i >= 0; i--) {
      int pos = shown.keyAt(i);
      if (pos < first || pos > last) {
        View v = shown.valueAt(i);
        removeViewInLayout(v);
        recycled.add(v);
        shown.removeAt(i);
      }
    }
    int itemW = (int) (slot * 0.9f), itemH = getHeight();
    for (int pos = first; pos <= last; pos++) {
      View v = shown.get(pos);
      if (v == null) {
        View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        v = adapter.getView(pos, convert, this);
        LayoutParams lp = v.getLayoutParams();
        if (lp == null) lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addViewInLayout(v, -1, lp, true);
        shown.put(pos, v);
      }
      v.measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemH, MeasureSpec.EXACTLY));
      float distance = pos - centre;
      int cx = Math.round(getWidth() / 2f + distance * slot);
      v.layout(cx - itemW / 2, 0, cx - itemW / 2 + itemW, itemH);
      float s = 1f - 0.3f * Math.min(1f, Math.abs(distance));
      v.setScaleX(s);
      v.setScaleY(s);
      v.setZ(-Math.abs(distance));
    }
  }

  // ---- touch ----

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) { return dragging; }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    gestures.onTouchEvent(ev);
    int action = ev.getActionMasked();
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
      dragging = false;
      if (settle == null || !settle.isRunning()) settleTo(getScrollPosition());
    }
    super.dispatchTouchEvent(ev);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) { return true; }

  private class Gestures extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      if (settle != null) settle.cancel();
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
      if (!dragging) {
        if (Math.abs(dx) < Math.abs(dy)) return false;
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      }
      setOffset(offset + dx);
      if (scrollListener != null) scrollListener.onScrolling();
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
      int step = vx < 0 ? 1 : -1;
      settleTo(Math.round(offset / slotWidth()) + (Math.abs(vx) > 300 ? step : 0));
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      for (int i = 0; i < shown.size(); i++) {
        View v = shown.valueAt(i);
        if (e.getX() >= v.getLeft() && e.getX() < v.getRight()) {
          int pos = shown.keyAt(i);
          if (pos == getScrollPosition()) {
            performItemClick(v, pos, adapter.getItemId(pos));
          } else {
            settleTo(pos);
          }
          return true;
        }
      }
      return false;
    }
  }
}
