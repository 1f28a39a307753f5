package fr.solrivo.smartguide.ui.components.pager;

/**
 * Page transitions of an SMAViewPager
 */
public enum Transition {
    /**
     * The page turns around its vertical axis to show the next one on its back
     */
    FLIP_HORIZONTAL
}
