/*
 * Watches the audio output. It passes the system "becoming noisy" broadcast to a single listener
 * and reports whether a wired or Bluetooth A2DP output is connected. registerNoisyListener
 * registers the receiver and stores the listener. unregisterNoisyListener only unregisters the
 * receiver, so it must follow a register call.
 */
package fr.solrivo.smartguide.utils.assets.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

class HeadsetManager(
    private val context: Context
) {
    /**
     * Holds one listener; registering again replaces it. Unregistering does not clear it, but the
     * receiver no longer delivers.
     */
    private var becomingNoisyListener: BecomingNoisyListener? = null

    private val becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Only the noisy action is forwarded; with no listener set the broadcast is ignored.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                becomingNoisyListener?.onBecomingNoisy()
            }
        }
    }

    fun unregisterNoisyListener() {
        context.unregisterReceiver(becomingNoisyReceiver)
    }

    fun registerNoisyListener(becomingNoisyListener: BecomingNoisyListener) {
        context.registerReceiver(
            becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        )

        this.becomingNoisyListener = becomingNoisyListener
    }

    fun isHeadsetConnected(): Boolean{
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // API 23+ scans every audio device and stops at the first match; older versions use
        // AudioManager's own flags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
            var found = false
            for (device in devices) {
                // Only wired headphones, wired headsets and Bluetooth A2DP count; other output
                // types give false.
                if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    found = true
                    break
                }
            }
            found
        } else {
            audioManager.isWiredHeadsetOn || audioManager.isBluetoothA2dpOn
        }
    }
}
