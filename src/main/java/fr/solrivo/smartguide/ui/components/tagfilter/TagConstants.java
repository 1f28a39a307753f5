package fr.solrivo.smartguide.ui.components.tagfilter;

import android.graphics.Color;

/**
 * Default look of the tags. The values are shared: changing one affects every tag built and every
 * TagView laid out afterwards.
 */
public class TagConstants {
    /**
     * Text size, in sp
     */
    public static int DEFAULT_TAG_TEXT_SIZE = 14;
    public static int DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor("#FBFBFB");
    public static int DEFAULT_TAG_TEXT_COLOR = Color.parseColor("#BABABA");
    public static int DEFAULT_TAG_LAYOUT_BORDER_COLOR = Color.parseColor("#BABABA");
}
