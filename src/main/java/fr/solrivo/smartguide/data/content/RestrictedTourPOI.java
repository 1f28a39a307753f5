/*
 * Wraps a POI for display inside a tour: the constructor copies each POI field one by one and
 * keeps the given tour idx alongside.
 */
package fr.solrivo.smartguide.data.content;

/**
 * A POI as shown within a tour: a copy of the POI together with the tour's idx.
 */
public class RestrictedTourPOI extends POI {
    public int tour_idx;

    public RestrictedTourPOI(POI poi, int tourIdx) {
        this.idx = poi.idx;
        this.title = poi.title;
        this.subtitle = poi.subtitle;
        this.short_text = poi.short_text;
        this.long_text = poi.long_text;
        this.cartel_number = poi.cartel_number;
        this.player_type = poi.player_type;
        this.button_url = poi.button_url;
        this.button_url_2 = poi.button_url_2;
        this.extras = poi.extras;
        this.related_pois_idx = poi.related_pois_idx;
        // These lists are assigned, not copied, so the wrapper and the source POI share the same
        // related, media, point and tag lists, and a change to one shows in both.
        this.medias_roles = poi.medias_roles;
        this.map_points = poi.map_points;
        this.tags = poi.tags;
        this.filter_tags = poi.filter_tags;
        this.latitude = poi.latitude;
        this.longitude = poi.longitude;
        this.tour_idx = tourIdx;
    }
}
