/*
 * Declares a single callback for toggling video playback.
 */
package fr.solrivo.smartguide.ui.components.video

interface VideoEventInterface {
    fun onPlayPauseVideo()
}
