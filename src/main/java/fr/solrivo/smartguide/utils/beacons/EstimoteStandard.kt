/*
 * Ranges beacons with the Estimote BeaconManager and matches them to app beacons by minor value.
 * The manager is stored on the MainActivity passed as context, and the ranging listener is
 * attached before connecting. Ranging of the single region starts only once the manager's service
 * reports ready. The region's UUID and major come from the first app beacon.
 */
package fr.solrivo.smartguide.utils.beacons

import android.content.Context

import com.estimote.sdk.Beacon
import com.estimote.sdk.BeaconManager
import com.estimote.sdk.Region

import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.ui.activity.MainActivity

import java.util.UUID

class EstimoteStandard {

    fun init(
        activityContext: Context,
        beaconInterface: BeaconInterface
    ) {
        val beaconManager = BeaconManager(activityContext)
        (activityContext as MainActivity).beaconManager = beaconManager

        // Set scan periods
        beaconManager.setBackgroundScanPeriod(500, 2000)
        beaconManager.setForegroundScanPeriod(500, 2000)

        // Setup listener
        beaconManager.setRangingListener(object : BeaconManager.RangingListener {
            override fun onBeaconsDiscovered(
                region: Region,
                beaconsFound: List<Beacon>
            ) {
                if (beaconsFound.isNotEmpty()) {
                    // Only the first discovered beacon is matched. With results of minor 5 then
                    // minor 7, only app beacons with minor 5 are reported, each in a separate
                    // call.
                    val beacon: Beacon = beaconsFound[0]

                    AppContent.instance?.beacons?.forEach { beaconAppLvl ->
                        if (beaconAppLvl.minor != null) {
                            if (beaconAppLvl.minor == beacon.minor) {
                                beaconInterface.onBeaconDetected(beaconAppLvl)
                            }
                        }
                    }
                } else {
                    // An empty scan result reports a loss with null, because no single beacon is
                    // known.
                    beaconInterface.onBeaconNoLongerDetected(null)
                }
            }
        })

        // If the beacon list is empty, get(0) throws. If the list is null, UUID.fromString
        // receives null.
        val region = Region(
            "BEACON_REGION",
            UUID.fromString(AppContent.instance?.beacons?.get(0)?.proximity_uuid),
            AppContent.instance?.beacons?.get(0)?.major, null
        )

        beaconManager.connect(object : BeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                beaconManager.startRanging(region)
            }
        })
    }

}
