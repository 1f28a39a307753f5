package fr.solrivo.smartguide.data.content

// Listener trigger when tour is changed by activeTags update
interface TourChangedListener {
    /**
     * Called by AppContent on each active tag add or removal, after the tag list has changed.
     */
    fun onTourChangedListener()

}
