package fr.solrivo.smartguide.ui.components.tagfilter;

/**
 * Called when a tag of a TagView is tapped, with its position in the TagView.
 */
public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
