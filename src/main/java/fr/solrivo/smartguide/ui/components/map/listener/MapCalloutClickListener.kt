package fr.solrivo.smartguide.ui.components.map.listener

import android.graphics.drawable.Drawable

/**
 * Callouts of a map: reports the tap on a callout with the index of its pin, and gives the
 * disclosure image a callout shows when it can be tapped.
 */
interface MapCalloutClickListener {
    fun onCalloutClick(pinIdx: Int)
    val calloutDisclosureDrawable: Drawable?
}
