package fr.solrivo.smartguide.data.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of POIs shown on one map.
 */
public class Tour implements Serializable {
    public int idx;
    public String title;
    public String summary;
    public int map_idx;
    /**
     * The idx values of the POIs, in tour order, all placed on the map map_idx.
     */
    public List<Integer> pois_idx = new ArrayList<>();
}
