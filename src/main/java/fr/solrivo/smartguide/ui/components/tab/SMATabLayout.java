package fr.solrivo.smartguide.ui.components.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * SMATabLayout : tab bar whose tabs show an icon and a title, set up as a builder:
 * titles(..).icons(..).stateListColorTitle(..).viewPager(..).textSize(..).create(mode).
 * Icons and title colours follow the selected state of their tab.
 */
public class SMATabLayout extends TabLayout {

    protected List<String> titles = new ArrayList<>();
    protected List<Drawable> icons = new ArrayList<>();
    protected ColorStateList titleColors;
    protected ViewPager viewPager;
    protected int textSize = 12;
    protected Typeface typeface;
    protected List<TextView> titleViews = new ArrayList<>();

    public SMATabLayout(Context context) {
        super(context);
    }

    public SMATabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMATabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SMATabLayout titles(List<String> titles) {
        this.titles = titles;
        return this;
    }

    /**
     * Icons in tab order; a null entry gives a tab without icon.
     */
    public SMATabLayout icons(List<Drawable> icons) {
        this.icons = icons;
        return this;
    }

    public SMATabLayout stateListColorTitle(ColorStateList colors) {
        this.titleColors = colors;
        return this;
    }

    /**
     * The pager whose page follows the selected tab and the other way round.
     */
    public SMATabLayout viewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        return this;
    }

    /**
     * Title size, in sp
     */
    public SMATabLayout textSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * Title typeface, applied to the tabs already created too.
     */
    public SMATabLayout typeFace(Typeface typeface) {
        this.typeface = typeface;
        if (typeface != null) {
            for (TextView title : titleViews) title.setTypeface(typeface);
        }
        return this;
    }

    /**
     * Builds one tab per title.
     */
    public SMATabLayout create(SMATabMode mode) {
        removeAllTabs();
        titleViews.clear();
        Context context = getContext();
        for (int i = 0; i < titles.size(); i++) {
            LinearLayout tabView = new LinearLayout(context);
            tabView.setOrientation(mode == SMATabMode.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            tabView.setGravity(Gravity.CENTER);

            Drawable icon = icons != null && i < icons.size() ? icons.get(i) : null;
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                iconView.setDuplicateParentStateEnabled(true);
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                tabView.addView(iconView, new LinearLayout.LayoutParams(size, size));
            }

            TextView titleView = new TextView(context);
            titleView.setText(titles.get(i));
            titleView.setGravity(Gravity.CENTER);
            titleView.setMaxLines(mode == SMATabMode.VERTICAL ? 2 : 1);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            if (titleColors != null) titleView.setTextColor(titleColors);
            if (typeface != null) titleView.setTypeface(typeface);
            titleView.setDuplicateParentStateEnabled(true);
            tabView.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            titleViews.add(titleView);

            Tab tab = newTab().setCustomView(tabView);
            addTab(tab, viewPager == null ? i == 0 : viewPager.getCurrentItem() == i);
        }

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
            addOnTabSelectedListener(new ViewPagerOnTabSelectedListener(viewPager));
        }
        return this;
    }
}
