package fr.solrivo.smartguide.data.beacon;

/**
 * Told when a validated beacon is detected, and when no beacon is detected any more.
 */
public interface BeaconMapListener {
    /**
     * Receives the whole Beacon, with its map layer and message fields.
     */
    void onBeaconDetected(Beacon beacon);

    void noBeaconDetected();
}
