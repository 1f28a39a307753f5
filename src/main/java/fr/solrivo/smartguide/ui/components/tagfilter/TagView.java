package fr.solrivo.smartguide.ui.components.tagfilter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TagView : tags shown as rounded chips that flow from line to line. A tap on a chip is reported to
 * the OnTagClickListener, after which the chips are redrawn with the colours of their tags.
 */
public class TagView extends ViewGroup {

    protected List<Tag> tags = new ArrayList<>();
    protected OnTagClickListener onTagClickListener;

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    /**
     * Adds the tags after those already shown.
     */
    public void addTags(List<Tag> newTags) {
        for (Tag tag : newTags) {
            final int position = tags.size();
            tags.add(tag);
            TextView chip = new TextView(getContext());
            chip.setText(tag.title);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            int padH = dp(12), padV = dp(6);
            chip.setPadding(padH, padV, padH, padV);
            chip.setOnClickListener(v -> {
                if (onTagClickListener != null) onTagClickListener.onTagClick(position, tag);
                refreshTags();
            });
            addView(chip);
        }
        refreshTags();
    }

    /**
     * Gives every tag the given colours ("#RRGGBB" strings) and marks it unselected.
     */
    public void unselectAllTags(String backgroundColor, String textColor, String borderColor) {
        for (Tag tag : tags) {
            tag.setLayoutColor(Color.parseColor(backgroundColor));
            tag.setTagTextColor(Color.parseColor(textColor));
            tag.setLayoutBorderColor(Color.parseColor(borderColor));
            tag.selected = false;
        }
        refreshTags();
    }

    // Applies the colours, typeface and the shared text size to each chip
    protected void refreshTags() {
        for (int i = 0; i < tags.size() && i < getChildCount(); i++) {
            Tag tag = tags.get(i);
            TextView chip = (TextView) getChildAt(i);
            GradientDrawable background = new GradientDrawable();
            background.setColor(tag.getLayoutColor());
            background.setStroke(dp(1), tag.getLayoutBorderColor());
            background.setCornerRadius(dp(16));
            chip.setBackground(background);
            chip.setTextColor(tag.getTagTextColor());
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, TagConstants.DEFAULT_TAG_TEXT_SIZE);
            if (tag.typeface != null) chip.setTypeface(tag.typeface);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int spacing = dp(8);
        int x = 0, lineHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, unbounded ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (!unbounded && x > 0 && x + w > maxWidth) {
                height += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int spacing = dp(8);
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
