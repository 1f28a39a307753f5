/*
 * Registers an Estimote Proximity SDK zone for each app beacon that has a tag, and reports entry
 * and exit to a BeaconInterface on the UI thread. The context must be a MainActivity, which holds
 * the observer handles. Existing handles are stopped and cleared first. Then one observer built
 * from the cloud credentials starts observing each zone, and each returned handle goes back to the
 * activity. Beacons with a null tag are skipped, and a null AppContent instance or beacon list
 * throws.
 */
package fr.solrivo.smartguide.utils.beacons

import android.content.Context
import android.util.Log

import com.estimote.proximity_sdk.api.EstimoteCloudCredentials
import com.estimote.proximity_sdk.api.ProximityObserverBuilder
import com.estimote.proximity_sdk.api.ProximityZoneBuilder

import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.ui.activity.MainActivity

import org.slf4j.LoggerFactory

class EstimoteProximity {

    fun init(
        activityContext: Context,
        beaconInterface: BeaconInterface,
        appId: String, appToken: String
    ) {

        val main = activityContext as MainActivity

        // Stopping the earlier handles first keeps a repeated init from leaving old zones active
        // alongside the new ones.
        for (observer in main.proximityObservers) {
            observer.stop()
        }
        main.proximityObservers.clear()

        val cloudCredentials = EstimoteCloudCredentials(appId, appToken)

        val proximityObserver =
            ProximityObserverBuilder(activityContext, cloudCredentials)
                .onError {
                    // Log.e is skipped when the error has no message, while the SLF4J logger still
                    // receives it.
                    it.message?.let { message -> Log.e("Estimote proximity", message) }
                    LoggerFactory.getLogger(EstimoteProximity::class.java).error(it.message)
                }
                .withLowPowerMode()
                .withTelemetryReportingDisabled()
                .build()

        // Beacons
        for (beacon in AppContent.instance!!.beacons!!) {
            // ignore null tags
            if (beacon.estimote_tag != null) {
                // define zone
                val zoneBuilder = ProximityZoneBuilder()

                // for tag
                val rangeBuilder = zoneBuilder.forTag(beacon.estimote_tag!!)

                // A beacon with no radius falls back to the SDK's far range.
                val callbackBuilder = if (beacon.estimote_radius != null) {
                    rangeBuilder.inCustomRange(beacon.estimote_radius!!)
                } else {
                    rangeBuilder.inFarRange()
                }

                // add callbacks
                callbackBuilder.onEnter {
                    // The earlier cast smart-casts activityContext to MainActivity, which makes
                    // runOnUiThread available, so listener calls always run on the UI thread.
                    activityContext.runOnUiThread {
                        beaconInterface.onBeaconDetected(beacon)
                    }
                }

                callbackBuilder.onExit {
                    activityContext.runOnUiThread {
                        beaconInterface.onBeaconNoLongerDetected(beacon)
                    }
                }

                // build zone
                val zone = callbackBuilder.build()
                main.addProximityObserver(proximityObserver.startObserving(zone))
            }
        }
    }

}
