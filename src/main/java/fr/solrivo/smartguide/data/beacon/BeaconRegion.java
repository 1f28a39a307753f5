package fr.solrivo.smartguide.data.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of beacon_region.json: the region's uuid and major, and its beacons.
 */
public class BeaconRegion {
    public String proximity_uuid;
    public Integer major;
    /**
     * Starts empty, so it is not null when nothing sets it.
     */
    public List<Beacon> beacons = new ArrayList<>();
}
