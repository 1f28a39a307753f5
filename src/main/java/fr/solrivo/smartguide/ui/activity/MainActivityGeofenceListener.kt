package fr.solrivo.smartguide.ui.activity

import android.net.ParseException
import android.os.Handler
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.utils.geofence.GeofenceListener

/**
 * Shows the geofence alert only for geofence entries whose details start with "poi:" and match a known POI;
 * other details and all exits do nothing.
 */
class MainActivityGeofenceListener(private val activity: MainActivity) : GeofenceListener {

    override fun onLocationEnter(details: String) {
        var poi : POI? = null
        if(details.startsWith("poi:")){
            try {

                // For "poi:7" the split gives ["poi", "7"], so index 1 parses to 7. Trailing empty
                // pieces are dropped before indexing.
                val poiIdx = details.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
                poi = AppContent.getInstance()?.getPOI(poiIdx)

            }catch (e: ParseException){
                e.printStackTrace()
            }
        }

        // Copied into a val so it can be passed on as non-null.
        val foundPoi = poi
        if(foundPoi != null) {
            val poiTitle = foundPoi.title

            // The alert is queued on the main thread: a dialog when the activity is in front, a
            // notification otherwise.
            Handler(activity.mainLooper).post(GeofenceRunnable(activity, poiTitle, foundPoi))
        }
    }

    override fun onLocationExit(details: String) {

    }
}
