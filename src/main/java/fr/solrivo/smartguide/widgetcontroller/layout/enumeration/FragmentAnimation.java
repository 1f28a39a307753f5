package fr.solrivo.smartguide.widgetcontroller.layout.enumeration;

/**
 * Enumeration for the different animations of child fragments
 * 
 */
public enum FragmentAnimation {
	/**
	 * NULL means no animation is applied; the other values name the transition used when a child
	 * fragment opens or closes.
	 */
	NULL, CIRCULAR, SLIDE_RIGHT, FADE, FLIP;
}
