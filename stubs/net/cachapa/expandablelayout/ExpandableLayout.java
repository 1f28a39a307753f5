// Small working replacement of the library net.cachapa:expandablelayout (class ExpandableLayout),
// which no registry here serves. A FrameLayout whose height goes from 0 (collapsed) to its
// children's height (expanded); written from this app's callers.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

  /**
   * This duration is fixed. The library also reads it from app:el_duration, which this stub
   * ignores.
   */
  private static final long DURATION = 300;
  private boolean expanded;
  /** 0 = collapsed, 1 = expanded. */
  private float expansion;
  private ValueAnimator animator;

  public ExpandableLayout(Context context) { this(context, null); }

  public ExpandableLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The library's own layout attribute, read by name: app:el_expanded="true".
    if (attrs != null) {
      for (int i = 0; i < attrs.getAttributeCount(); i++) {
        if ("el_expanded".equals(attrs.getAttributeName(i))) {
          expanded = attrs.getAttributeBooleanValue(i, false);
        }
      }
    }
    expansion = expanded ? 1f : 0f;
    if (!expanded) setVisibility(GONE);
  }

  public boolean isExpanded() { return expanded; }

  public void expand() { setExpanded(true, true); }
  public void collapse() { setExpanded(false, true); }
  public void toggle() { setExpanded(!expanded, true); }

  /** Sets the state at once, without animation. */
  public void setExpanded(boolean expand) { setExpanded(expand, false); }

  public void setExpanded(boolean expand, boolean animate) {
    if (animator != null) animator.cancel();
    expanded = expand;
    float target = expand ? 1f : 0f;
    if (!animate || expansion == target) {
      setExpansion(target);
      return;
    }
    animator = ValueAnimator.ofFloat(expansion, target);
    animator.setDuration(DURATION);
    animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue()));
    animator.start();
  }

  /** 0 to 1: how much of the children's height shows. */
  public float getExpansion() { return expansion; }

  private void setExpansion(float value) {
    expansion = value;
    setVisibility(value == 0f ? GONE : VISIBLE);
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int height = getMeasuredHeight();
    setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
  }

  @Override
  protected void onDetachedFromWindow() {
    if (animator != null) animator.end();
    super.onDetachedFromWindow();
  }
}
