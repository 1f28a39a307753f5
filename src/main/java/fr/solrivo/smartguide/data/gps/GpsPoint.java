/*
 * Holds a mutable latitude/longitude pair in degrees, built from raw values or copied from an
 * Android Location; toString prints both with six decimals.
 */
package fr.solrivo.smartguide.data.gps;

import android.location.Location;

public class GpsPoint {
    public double latitude;
    public double longitude;

    public GpsPoint(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }
    public GpsPoint(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
    @Override
    public String toString(){
        return String.format("[%f %f]", latitude, longitude);
    }
}
