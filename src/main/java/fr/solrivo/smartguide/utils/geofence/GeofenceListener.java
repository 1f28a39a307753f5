package fr.solrivo.smartguide.utils.geofence;

/**
 * Receives the geofence transitions; details is the geofence request id, for example "poi:12".
 */
public interface GeofenceListener {

    /**
     * Called when the device enters the geofence with this request id.
     */
    void onLocationEnter(String details);

    void onLocationExit(String details);
}
