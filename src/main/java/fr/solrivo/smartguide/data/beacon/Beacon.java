package fr.solrivo.smartguide.data.beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A beacon of app_content.json or beacon_region.json. The message and button fields can be
 * overwritten by the translations of beacon_notifications.json.
 */
public class Beacon implements Serializable {
    public int idx;
    public int tour_idx;
    public List<Integer> pois_idx = new ArrayList<>();

    /**
     * Prefix of the map tiles shown when the beacon is detected: "<map_layer_name>_<m>_01.png".
     */
    public String map_layer_name;

    /**
     * The iBeacon identity of the beacon; major and minor are boxed, so either may be null.
     */
    public String proximity_uuid;
    public Integer major;
    public Integer minor;

    /**
     * Boxed like major and minor, so a beacon without an Estimote tag or radius holds null here.
     */
    public String estimote_tag;
    public Double estimote_radius;

    public String message_title;
    public String message_text;
    public String button_text;
    public String button_url;
}
