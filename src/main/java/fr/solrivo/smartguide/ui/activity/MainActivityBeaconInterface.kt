/*
 * Receives beacon SDK callbacks for MainActivity and turns raw detections into one validated
 * beacon, using state kept on the activity. candidateBeacon is the latest distinct beacon seen,
 * and beaconZoneTimer is when it became the candidate. validBeacon is the last one accepted. On
 * each detection the candidate is updated first. It is then promoted when it differs from the
 * valid beacon and either the proximity SDK is in use or it has stayed long enough. Promotion may
 * show a message dialog and notifies every map listener. When a beacon is lost, both beacons are
 * cleared and the listeners are told.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.beacons.BeaconInterface

import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivityBeaconInterface(private val activity: MainActivity) : BeaconInterface {

    /**
     * Two beacons count as the same when both have a map_layer_name and the names are equal, or
     * when neither has one and their minor values match. A beacon with a layer name never equals
     * one without.
     */
    override fun onBeaconDetected(beacon: Beacon) {
        // A different beacon restarts the time spent in the zone
        if ((activity.candidateBeacon?.map_layer_name != null && beacon.map_layer_name != null && activity.candidateBeacon?.map_layer_name != beacon.map_layer_name)
            || (activity.candidateBeacon?.map_layer_name == null && beacon.map_layer_name == null && activity.candidateBeacon?.minor != beacon.minor)
            || ((activity.candidateBeacon?.map_layer_name == null) != (beacon.map_layer_name == null))
            || (activity.candidateBeacon == null)) {
            // The timer restarts only when the candidate changes, so repeated sightings of the
            // same beacon keep the first start time and the dwell keeps growing.
            activity.beaconZoneTimer = Date()
            activity.candidateBeacon = beacon
        }
        var zoneTimerInSecond: Long = 0
        activity.beaconZoneTimer?.let {
            // The dwell is truncated to whole seconds: a start at 12.000 s and a sighting at
            // 16.900 s give 4900 ms, which becomes 4.
            zoneTimerInSecond = TimeUnit.MILLISECONDS.toSeconds(Date().time - it.time)
        }
        // This is the same identity test, applied to the valid beacon and the candidate. The last
        // two clauses catch the first beacon ever, when validBeacon is null. Once the candidate
        // equals the valid beacon, nothing below runs again, so the dialog and the listeners fire
        // once per new beacon.
        if ((activity.validBeacon?.map_layer_name != null && activity.candidateBeacon?.map_layer_name != null && activity.validBeacon?.map_layer_name != activity.candidateBeacon?.map_layer_name)
            || (activity.validBeacon?.map_layer_name == null && activity.candidateBeacon?.map_layer_name == null && activity.validBeacon?.minor != activity.candidateBeacon?.minor)
            || ((activity.validBeacon?.map_layer_name == null) != (activity.candidateBeacon?.map_layer_name == null))
            || (activity.validBeacon == null && activity.candidateBeacon?.map_layer_name != null)
            || (activity.validBeacon == null && activity.candidateBeacon?.minor != null)) {
            // SDK 2 (Estimote proximity) validates at once, others wait in the zone
            if (AppStructure.instance?.beaconSdk == Constants.Beacon.ESTIMOTE_PROXIMITY_SDK || zoneTimerInSecond >= activity.secondInBeaconZone) {
                // From here on, this beacon is the one that later detections are compared against.
                activity.validBeacon = activity.candidateBeacon
                // A dialog is shown only when the detection just received has a non-empty
                // message_text. Otherwise promotion only notifies the listeners.
                if (beacon.message_text != null && beacon.message_text?.isNotEmpty() == true) {
                    val smaDialog = SMADialog(activity)
                    smaDialog.cancelableOnTouchOutside(false)
                    smaDialog.setCustomlayout(R.layout.dialog_2_buttons, object : SMADialogListener {
                        override fun onCreate(dialog: Dialog) {
                            // Replaces and cancels any earlier beacon dialog, so the cancel
                            // handlers always close the newest one.
                            activity.beaconDialog?.cancel()
                            activity.beaconDialog = dialog
                            dialog.findViewById<LinearLayout>(R.id.dialog_background).background = activity.assetManager.getColorDrawable(activity.appSession.BACKGROUND_DIALOG_BACKGROUND)
                            val message = dialog.findViewById<TextView>(R.id.dialog_message)
                            message.text = beacon.message_text
                            message.typeface = activity.assetManager.getTypeFace(activity.appSession.FONT_DIALOG_TEXT)
                            message.setTextColor(Color.parseColor(activity.appSession.COLOR_DIALOG_TEXT))
                            // The title view becomes visible only when the beacon has a non-empty
                            // title.
                            if (beacon.message_title != null && beacon.message_title?.isNotEmpty() == true) {
                                val title = dialog.findViewById<TextView>(R.id.dialog_title)
                                title.visibility = View.VISIBLE
                                title.text = beacon.message_title
                                title.typeface = activity.assetManager.getTypeFace(activity.appSession.FONT_DIALOG_TEXT)
                                title.setTextColor(Color.parseColor(activity.appSession.COLOR_DIALOG_TEXT))
                            }
                            val cancel = dialog.findViewById<Button>(R.id.dialog_button_left)
                            cancel.text = activity.getString(R.string.WORDING_CANCEL)
                            cancel.setTextColor(activity.assetManager.getStateListColor()
                                .selected(activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                                .inverse(activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
                            cancel.setOnClickListener { activity.beaconDialog?.cancel() }
                            val more = dialog.findViewById<Button>(R.id.dialog_button_right)
                            // The action button needs both a text and a URL. It opens that URL in
                            // a web view screen and closes the dialog. Without them it is hidden,
                            // leaving only Cancel.
                            if (beacon.button_text != null && beacon.button_url != null) {
                                more.setTextColor(activity.assetManager.getStateListColor()
                                    .selected(activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                                    .inverse(activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
                                more.text = beacon.button_text
                                more.setOnClickListener {
                                    activity.replaceFragment(StructureManager.getWebViewController(activity, beacon.button_url, "", false))
                                    activity.beaconDialog?.cancel()
                                }
                            } else {
                                more.visibility = View.GONE
                            }
                        }
                    })
                    smaDialog.show()
                }
                // Listeners receive the raw detection on every promotion, whether or not a dialog
                // was shown.
                for (beaconMapListener in activity.beaconMapListenerList) {
                    beaconMapListener.onBeaconDetected(beacon)
                }
            }
        }
    }

    /**
     * With the proximity SDK, beacon must not be null, because the !! throws before any state
     * changes.
     */
    override fun onBeaconNoLongerDetected(beacon: Beacon?) {
        when (activity.beaconSdk) {
            Constants.Beacon.ESTIMOTE_PROXIMITY_SDK -> {
                // With SDK 2 a lost beacon only clears state when its tag matches the current
                // candidate; losses of other beacons, or with no candidate left, are ignored.
                if (activity.candidateBeacon?.estimote_tag != beacon!!.estimote_tag)
                    return
            }
            // Any lost beacon clears the state.
            Constants.Beacon.ESTIMOTE_STANDARD_SDK -> {
                // Standard SDK: any lost beacon clears the current one
            }
            else -> return
        }
        // With both cleared, the next detection of any beacon becomes the candidate with a fresh
        // timer and must earn validation again.
        activity.candidateBeacon = null
        activity.validBeacon = null
        for (beaconMapListener in activity.beaconMapListenerList) {
            beaconMapListener.noBeaconDetected()
        }
    }

}
