package fr.solrivo.smartguide.ui.components.tab;

/**
 * Placement of the icon of an SMATabLayout tab: above the title (VERTICAL) or before it
 * (HORIZONTAL)
 */
public enum SMATabMode {
    VERTICAL, HORIZONTAL
}
