package fr.solrivo.smartguide.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ParseException
import android.os.Handler
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.utils.geofence.GeofenceListener

/**
 * Shows a prompt only for geofence entries whose details start with "poi:" and match a known POI;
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

        // Copied into a val so the posted lambdas can treat it as non-null.
        val foundPoi = poi
        if(foundPoi != null) {
            val poiTitle = foundPoi.title

            //Used to put code in queue to let isAppActive be up to date before
            Handler(activity.mainLooper).post ({
                //Checks if activity is visible
                if(activity.isAppActive){

                    val alertDialogBuilder = AlertDialog.Builder(activity)

                    alertDialogBuilder.setMessage(poiTitle)
                    alertDialogBuilder.setPositiveButton("yes",DialogInterface.OnClickListener { _, _ ->
                        if("fr.solrivo.smartguide.data.content.POI" == foundPoi.javaClass.canonicalName) {
                            // Both latitude and longitude must be set, or the non-null assertions
                            // throw when "yes" is tapped.
                            val position  = intArrayOf(foundPoi.latitude!!, foundPoi.longitude!!)
                            val poiData: MutableList<POI> = ArrayList()

                            //Passing element (POI) which will be draw as Marker (+ navigation) on the map.
                            poiData.add(foundPoi)

                            val poiFrame = MapsViewFrame(activity, poiData, position, true, false, true)
                            MapsDialog(activity, foundPoi.title, poiFrame).show()

                        }
                    })
                    alertDialogBuilder.setNegativeButton("no",DialogInterface.OnClickListener { _, _ ->
                        //Nothing
                    })

                    // The dialog is built inside the posted block, so the activity is checked for
                    // being active first.
                    val alertDialog = alertDialogBuilder.create()

                    alertDialog.show()
                }

            })

        }
    }

    override fun onLocationExit(details: String) {

    }
}
