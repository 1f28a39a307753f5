/*
 * Callback that HeadsetManager calls when audio output becomes noisy.
 */
package fr.solrivo.smartguide.utils.assets.audio

interface BecomingNoisyListener {
    fun onBecomingNoisy()
}
