/*
 * Receives geofence events from the PendingIntent built by GeofenceManager and handles each one on
 * the IntentService worker thread. An event with an error is logged to both the Android log and
 * SLF4J, then dropped. For an enter or exit transition, it passes the request id of the first
 * triggering geofence to every listener in GeofenceManager.geofenceListenerList. Any other
 * transition code is logged as an error. getGeofenceTransitionDetails formats a summary of all
 * triggering geofences, but the handler discards that string.
 */
package fr.solrivo.smartguide.utils.geofence

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import org.slf4j.LoggerFactory

class GeofenceTransitionsIntentService : IntentService("GeofenceTransitionsIS") {


    protected var locationRequest: LocationRequest? = null

    companion object {
        protected const val TAG = "GeofenceTransitionsIS"
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        // Decodes the geofencing event that location services packed into the intent.
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Error geofencing")
            LoggerFactory.getLogger(GeofenceTransitionsIntentService::class.java).error("Error geofencing")
            return
        }

        val geofenceTransition = geofencingEvent.geofenceTransition
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get transition details.
            val triggeringGeofence = geofencingEvent.triggeringGeofences

            // Its returned string is not used or logged.
            getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofence)

            when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    if (GeofenceManager.geofenceListenerList.size > 0) {
                        for (geofenceListener in GeofenceManager.geofenceListenerList) {
                            // Only the first triggering id is sent: if zones "A" and "B" are
                            // entered in the same event, listeners receive only "A".
                            geofenceListener.onLocationEnter(geofencingEvent.triggeringGeofences[0].requestId)
                        }
                    }
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    if (GeofenceManager.geofenceListenerList.size > 0) {
                        for (geofenceListener in GeofenceManager.geofenceListenerList) {
                            // Same first-id rule as the enter branch, passed to onLocationExit
                            // instead.
                            geofenceListener.onLocationExit(geofencingEvent.triggeringGeofences[0].requestId)
                        }
                    }
                }
            }
        } else {
            // Log the error.
            Log.e(TAG, "error transition")
            LoggerFactory.getLogger(GeofenceTransitionsIntentService::class.java).error("error transition")
        }
    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The transition details formatted as String.
     */
    private fun getGeofenceTransitionDetails(
        context: Context,
        geofenceTransition: Int,
        triggeringGeofences: List<Geofence>
    ): String {

        // A code other than enter or exit maps to an empty label, which would give a result
        // starting with ": ".
        val geofenceTransitionString = when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "Enter geofencing zone"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "Exit geofencing zone"
            else -> ""
        }

        // Get the Ids of each geofence that was triggered.
        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }
        // For example, an enter event with ids "a" and "b" returns "Enter geofencing zone: a, b".
        val triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList)

        return "$geofenceTransitionString: $triggeringGeofencesIdsString"
    }

}
