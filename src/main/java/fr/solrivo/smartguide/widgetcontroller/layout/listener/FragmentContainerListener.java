package fr.solrivo.smartguide.widgetcontroller.layout.listener;

/**
 * Callback interface for a fragment container
 * 
 */
public interface FragmentContainerListener {
	/**
	 * Called when the closing animation is finished
	 */
	public void onCloseAnimationFinish();

	/**
	 * Called when the opening animation is finished
	 */
	public void onOpenAnimationFinish();
}
