package fr.solrivo.smartguide.data.content;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A map of the content: an image (or 360 panorama) map, or a Mapbox map when engine is "mapbox".
 */
public class Map implements Serializable {

    /**
     * A point of a POI on a map. map_x/map_y are fractions of the map image, map_lat/map_lng its
     * GPS position.
     */
    public static class MapPoint implements Serializable {
        public int map_idx;
        public double map_x;
        public double map_y;
        public double map_lat;
        public double map_lng;
        /**
         * 0 for the default pin, else the idx of the pin media.
         */
        public int pin_media_idx;
        /**
         * Radius in metres of the geofence around the point; 0 for none.
         */
        public int geofencing_radius;
    }

    /**
     * GPS position of a corner of the map image.
     */
    public static class CalibrationPoint implements Serializable {
        public double lat;
        public double lng;
    }

    public int idx;
    public Media.MediaRole media_role;

    private String engine;
    /**
     * Starts empty rather than null, so callers can iterate it directly.
     */
    private List<CalibrationPoint> calibration_points = new ArrayList<>();
    private Double start_lat;
    private Double start_lng;
    /**
     * -1 marks an unset zoom, since an int field cannot be null.
     */
    private int start_zoom = -1;
    private String url_mapbox_skinning;

    public String getEngine() {
        return engine;
    }

    public List<CalibrationPoint> getCalibrationPoints() {
        return calibration_points;
    }

    /**
     * Null when the start position is not set.
     */
    public LatLng getStartLocation() {
        // Both coordinates must be set; one alone gives no location.
        if (start_lat == null || start_lng == null) {
            return null;
        }
        return new LatLng(start_lat, start_lng);
    }

    /**
     * -1 when the start zoom is not set.
     */
    public int getStartZoom() {
        return start_zoom;
    }

    public String getUrlMapboxSkinning() {
        return url_mapbox_skinning;
    }

    /**
     * The first tour shown on this map, or null.
     */
    public Tour getTour() {
        // Scans every tour on each call. The first tour in AppContent order whose map_idx matches
        // is returned.
        for (Tour tour : AppContent.getInstance().getTours()) {
            if (tour.map_idx == idx) {
                return tour;
            }
        }
        return null;
    }
}
