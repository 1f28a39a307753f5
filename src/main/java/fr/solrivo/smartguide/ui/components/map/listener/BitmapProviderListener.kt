package fr.solrivo.smartguide.ui.components.map.listener

import android.content.Context
import fr.solrivo.smartguide.utils.assets.SMADrawable

/**
 * Loads the images of a map (tiles, overlay, callout disclosure) by file name; null when the file
 * does not exist.
 */
interface BitmapProviderListener {
    fun getDrawable(filenameDrawable: String?, context: Context): SMADrawable?
}
