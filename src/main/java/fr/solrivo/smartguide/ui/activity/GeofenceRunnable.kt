/*
 * Tells the user that a geofence around a point of interest has been reached, using the
 * description and POI captured when the runnable was built. If the activity is in the foreground,
 * it replaces any open activity dialog with a two-button alert whose Discover button opens that
 * POI's screen. Otherwise it posts a system notification with the same text.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.notifications.CustomNotification

internal class GeofenceRunnable(private val activity: MainActivity, private val dialogDescription: String, private val passedPOI: POI) : Runnable {

    override fun run() {
        val lifecycle = activity.lifecycle
        // isAtLeast(RESUMED) holds only in the RESUMED state, so an activity that is started but
        // paused or stopped gets the notification instead of a dialog.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Closes any previous dialog before the field is overwritten, so only one geofence
            // dialog is left showing.
            activity.dialog?.cancel()
            activity.dialog = SMADialog(activity).apply {
                setCustomlayout(R.layout.dialog_2_buttons, object : SMADialogListener {
                    // Styles the dialog_2_buttons views with the appSession keys resolved through
                    // assetManager.
                    override fun onCreate(dialog: Dialog) {
                        // Background
                        dialog.findViewById<LinearLayout>(R.id.dialog_background).background = activity.assetManager.getColorDrawable(activity.appSession.BACKGROUND_DIALOG_BACKGROUND)
                        // Message
                        val message = dialog.findViewById<TextView>(R.id.dialog_message)
                        // The text is the alert string, a line break, then the description, for
                        // example "<alert>\nOld harbour".
                        message.text = activity.getString(R.string.GEOFENCING_ALERT) + "\n" + dialogDescription
                        message.typeface = activity.assetManager.getTypeFace(activity.appSession.FONT_DIALOG_TEXT)
                        message.setTextColor(Color.parseColor(activity.appSession.COLOR_DIALOG_TEXT))
                        // Cancel button
                        val cancel = dialog.findViewById<Button>(R.id.dialog_button_left)
                        cancel.setOnClickListener { dialog.cancel() }
                        cancel.text = activity.getString(R.string.WORDING_CANCEL)
                        cancel.setTextColor(activity.assetManager.getStateListColor()
                            .selected(activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                            .inverse(activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
                        // Discover button
                        val more = dialog.findViewById<Button>(R.id.dialog_button_right)
                        // Opens the POI screen built by StructureManager from the stored POI's
                        // title, player_type and idx, then closes the alert.
                        more.setOnClickListener {
                            activity.replaceFragment(StructureManager.getPOIViewController(
                                activity,
                                passedPOI.title,
                                passedPOI.player_type,
                                0,
                                passedPOI.idx
                            ))
                            dialog.cancel()
                        }
                        more.text = activity.getString(R.string.GEOFENCING_DISCOVER)
                        more.setTextColor(activity.assetManager.getStateListColor()
                            .selected(activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                            .inverse(activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
                    }
                })
                // A tap outside does nothing, so the dialog closes only through one of its two
                // buttons.
                cancelableOnTouchOutside(false)
            }
            activity.dialog?.show()
        } else {
            // The notification is titled with the app's label and carries the same two-line text
            // as the dialog.
            CustomNotification().display(activity, activity.applicationInfo.loadLabel(activity.packageManager).toString(), activity.getString(R.string.GEOFENCING_ALERT) + "\n" + dialogDescription, 100)
        }
    }

}
