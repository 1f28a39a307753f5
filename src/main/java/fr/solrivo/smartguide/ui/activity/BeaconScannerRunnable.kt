/*
 * Starts beacon scanning with the SDK chosen in the activity's beaconSdk and registers the
 * activity's beaconInterface as the receiver of detections. The proximity branch sets up a new
 * EstimoteProximity on every run. The standard branch runs at most once per activity, guarded by a
 * flag on the activity. Any other SDK value does nothing.
 */
package fr.solrivo.smartguide.ui.activity

import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.utils.beacons.EstimoteProximity
import fr.solrivo.smartguide.utils.beacons.EstimoteStandard

internal class BeaconScannerRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        when (activity.beaconSdk) {
            // Estimote proximity SDK
            Constants.Beacon.ESTIMOTE_PROXIMITY_SDK -> {
                // Runs on the calling thread, and nothing records that it has already started.
                EstimoteProximity().init(
                    activity,
                    activity.beaconInterface,
                    MainApp.estimoteAppId,
                    MainApp.estimoteAppToken
                )
            }
            // Standard Estimote SDK, started only once
            Constants.Beacon.ESTIMOTE_STANDARD_SDK -> {
                // The flag is set right after the init is handed to the UI thread, so a later run
                // skips even if that posted init has not run yet.
                if (!activity.oldSdkBeaconScanStarted) {
                    val estimoteStandard = EstimoteStandard()
                    activity.runOnUiThread {
                        estimoteStandard.init(activity, activity.beaconInterface)
                    }
                    activity.oldSdkBeaconScanStarted = true
                }
            }
            else -> return
        }
    }

}
