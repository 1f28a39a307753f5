/*
 * Collects circular, enter-only geofences through chained addGeofenceEnter calls, then init
 * registers them all in one request. Their events go through a PendingIntent to
 * GeofenceTransitionsIntentService. The request is built from geofenceList when init runs, so
 * geofences must be added before init, and geofences added later are not registered. Listeners are
 * stored in a companion-object list that the service reads directly to notify enter and exit
 * events. The completion result of the registration is ignored by onComplete.
 */
package fr.solrivo.smartguide.utils.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class GeofenceManager(private var context: Context) : OnCompleteListener<Void> {

    companion object {
        /**
         * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is 12 hours and matches
         * GEOFENCE_EXPIRATION_IN_HOURS.
         */
        const val GEOFENCE_EXPIRATION_IN_MILLISECONDS: Long = 1000 * 60 * 60 * 12
        private const val GEOFENCE_EXPIRATION_IN_HOURS: Long = 12
        /**
         * Static, so it is shared by every manager instance and by the service; nothing here ever
         * removes entries.
         */
        var geofenceListenerList = ArrayList<GeofenceListener>()
    }

    /**
     * Stays null until the first addGeofenceEnter call.
     */
    private var geofenceList : MutableList<Geofence>? = null
    private lateinit var geofencingClient: GeofencingClient
    private var locationListener: LocationListener = LocationListener {}
    private var geofencePendingIntent: PendingIntent? = null

    fun init() {
        geofencingClient = LocationServices.getGeofencingClient(context)
        geofencingClient.addGeofences(geofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this)
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private fun geofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()

        // With an enter initial trigger, a device that is already inside a zone when it is added
        // gets an enter event right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofenceList)

        return builder.build()
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        geofencePendingIntent?.apply {
            return this
        }

        // Request code 0 with the same service intent resolves to the same PendingIntent each
        // time, and FLAG_UPDATE_CURRENT refreshes its extras.
        val intent = Intent(context, GeofenceTransitionsIntentService::class.java)
        return PendingIntent.getService(
            context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT
        )
    }

    override fun onComplete(task: Task<Void>) {

    }

    /**
     * Returns this so calls can be chained; requestId is the value listeners later receive, and
     * the Int radius is widened to the float the builder takes.
     */
    fun addGeofenceEnter(requestId: String?, latitude: Double, longitude: Double, radiusInMeter: Int) : GeofenceManager {
        if (geofenceList == null) {
            geofenceList = ArrayList()
        }

        geofenceList!!.add(
            Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(
                    latitude,
                    longitude,
                    radiusInMeter.toFloat()
                )
                .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        )
        return this
    }

    fun addGeofenceListener(geofenceListener: GeofenceListener) {
        geofenceListenerList.add(geofenceListener)
    }
}
