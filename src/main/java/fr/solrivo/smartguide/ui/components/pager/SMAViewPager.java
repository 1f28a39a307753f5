package fr.solrivo.smartguide.ui.components.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * SMAViewPager : ViewPager of fragments, set up as a builder:
 * fragmentManager(..).transformer(..).setFragments(..).create().
 * The pages are tagged with the pager id, so pagers of one screen need distinct ids.
 */
public class SMAViewPager extends ViewPager {

    protected FragmentManager fragmentManager;
    protected List<Fragment> fragments = new ArrayList<>();
    protected FragmentAdapter fragmentAdapter;
    protected boolean swipeable = true;

    public SMAViewPager(Context context) {
        super(context);
    }

    public SMAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMAViewPager fragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    /**
     * Sets the pages; once create() was called, the pager shows the new list at once.
     */
    public SMAViewPager setFragments(List<Fragment> fragments) {
        this.fragments = new ArrayList<>(fragments);
        if (fragmentAdapter != null) fragmentAdapter.notifyDataSetChanged();
        return this;
    }

    public SMAViewPager transformer(Transition transition) {
        if (transition == Transition.FLIP_HORIZONTAL) {
            setPageTransformer(false, new FlipHorizontalTransformer());
        }
        return this;
    }

    /**
     * Builds the adapter of the pages and sets it.
     */
    public SMAViewPager create() {
        fragmentAdapter = new FragmentAdapter(fragmentManager);
        setAdapter(fragmentAdapter);
        return this;
    }

    /**
     * false disables paging by swipe; pages then change only through setCurrentItem.
     */
    public void swipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }

    protected class FragmentAdapter extends FragmentPagerAdapter {

        @SuppressWarnings("deprecation")
        FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public long getItemId(int position) {
            // The fragment tag is built from this id, so a replaced list does not reuse an old
            // page at the same position
            return System.identityHashCode(fragments.get(position));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = fragments.indexOf(object);
            return position >= 0 ? position : PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * The current page turns around its vertical axis and the next one appears on its back.
     */
    protected static class FlipHorizontalTransformer implements PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            // Pages are stacked at the same place; only the half-turn decides which one shows
            page.setTranslationX(-position * page.getWidth());
            page.setCameraDistance(page.getWidth() * 20f);
            page.setRotationY(180f * Math.max(-1f, Math.min(1f, position)));
            // The stacked pages past the half-turn are hidden, so they neither show nor take the
            // touches of the page in front
            page.setVisibility(Math.abs(position) < 0.5f ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
