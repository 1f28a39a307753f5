/*
 * Callbacks through which beacon scanners report beacons coming into and leaving range.
 */
package fr.solrivo.smartguide.utils.beacons

import fr.solrivo.smartguide.data.beacon.Beacon

interface BeaconInterface {
    fun onBeaconDetected(beaconFound: Beacon)
    fun onBeaconNoLongerDetected(beaconFound: Beacon?)
}
