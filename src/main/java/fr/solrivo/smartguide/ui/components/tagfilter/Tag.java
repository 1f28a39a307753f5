package fr.solrivo.smartguide.ui.components.tagfilter;

import android.graphics.Typeface;

/**
 * Tag : one chip of a TagView. Its colours start from the TagConstants defaults; a TagView shows
 * changed colours when it next draws its tags (after each click callback).
 */
public class Tag {

    public String title;
    public String code;
    public Typeface typeface;
    public Boolean selected = false;
    protected int layoutColor = TagConstants.DEFAULT_TAG_LAYOUT_COLOR;
    protected int tagTextColor = TagConstants.DEFAULT_TAG_TEXT_COLOR;
    protected int layoutBorderColor = TagConstants.DEFAULT_TAG_LAYOUT_BORDER_COLOR;

    public Tag(String title, String code, Typeface typeface) {
        this.title = title;
        this.code = code;
        this.typeface = typeface;
    }

    public int getLayoutColor() {
        return layoutColor;
    }

    public void setLayoutColor(int layoutColor) {
        this.layoutColor = layoutColor;
    }

    public int getTagTextColor() {
        return tagTextColor;
    }

    public void setTagTextColor(int tagTextColor) {
        this.tagTextColor = tagTextColor;
    }

    public int getLayoutBorderColor() {
        return layoutBorderColor;
    }

    public void setLayoutBorderColor(int layoutBorderColor) {
        this.layoutBorderColor = layoutBorderColor;
    }
}
