package fr.solrivo.smartguide.data.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import fr.solrivo.smartguide.application.Constants;

/**
 * A point of interest. Its media are reached through medias_roles, whose media AppSession links
 * when the content is loaded.
 */
public class POI implements Serializable {
    public int idx;
    public String title;
    public String subtitle;
    public String short_text;
    public String long_text;
    public String cartel_number;
    /**
     * One of Constants.PoiType.
     */
    public int player_type;
    public String button_url;
    public String button_url_2;
    public String extras;
    public List<Integer> related_pois_idx = new ArrayList<>();
    public List<Media.MediaRole> medias_roles = new ArrayList<>();
    public List<Map.MapPoint> map_points = new ArrayList<>();
    /**
     * Display tags (the first one picks the list cover tag image) and player flags such as
     * Constants.Tags.PLAYER_ENABLE_FAVORITE.
     */
    public List<String> tags = new ArrayList<>();
    /**
     * Tag codes matched against the active tags of the tag filter.
     */
    public List<String> filter_tags;
    public Integer latitude;
    public Integer longitude;

    /**
     * Media of the given role and category, in medias_roles order.
     */
    public List<Media> mediasWithRoleAndCategory(Media.MediaRoleType role, Media.MediaCategory category) {
        List<Media> medias = new ArrayList<>();
        for (Media.MediaRole mediaRole : medias_roles) {
            // Roles whose media was never linked are skipped, so the result never holds a null
            // entry.
            if (mediaRole.role == role && mediaRole.media != null && mediaRole.media.media_category == category) {
                medias.add(mediaRole.media);
            }
        }
        return medias;
    }

    /**
     * First media of the given role and category, or null.
     */
    public Media mediaWithRoleAndCategory(Media.MediaRoleType role, Media.MediaCategory category) {
        List<Media> medias = mediasWithRoleAndCategory(role, category);
        return medias.isEmpty() ? null : medias.get(0);
    }

    public Media mainPhoto() {
        return mediaWithRoleAndCategory(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryImage);
    }

    public Media mainAudio() {
        return mediaWithRoleAndCategory(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryAudio);
    }

    public Media mainVideo() {
        return mediaWithRoleAndCategory(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryVideo);
    }

    public Media mainHTML() {
        return mediaWithRoleAndCategory(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryHTML);
    }

    public Media listPhoto() {
        return mediaWithRoleAndCategory(Media.MediaRoleType.MediaRoleList, Media.MediaCategory.MediaCategoryImage);
    }

    /**
     * Number of additional images (the gallery).
     */
    public int additionalMediasCount() {
        // Counts images only; additional audio, video or HTML media are not counted.
        return mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage).size();
    }

    /**
     * The title prefixed with the cartel number, e.g. "12 - The statue"; the title alone when
     * there is no cartel number.
     */
    public String getTitleCartel() {
        // An empty cartel number counts as none, so no leading " - " is added.
        if (cartel_number == null || cartel_number.isEmpty()) {
            return title;
        }
        return cartel_number + " - " + title;
    }

    public String[] getTags() {
        if (tags == null) {
            // A null tags list gives an empty array, never null.
            return new String[0];
        }
        return tags.toArray(new String[0]);
    }

    /**
     * Unlike getTags, this may return null, since filter_tags has no default value.
     */
    public List<String> getFilterTags() {
        return filter_tags;
    }

    public boolean isPlayerFavoritesEnabled() {
        // Exact, case-sensitive match against the flag. A null tags list means the flag is off.
        return tags != null && tags.contains(Constants.Tags.PLAYER_ENABLE_FAVORITE);
    }

    public boolean isPlayerShareableEnabled() {
        return tags != null && tags.contains(Constants.Tags.PLAYER_ENABLE_SHAREABLE);
    }

    /**
     * The point of the POI on the given map, or null.
     */
    public Map.MapPoint mapPoint(int mapIdx) {
        // When the POI has several points on the same map, the first one in list order is
        // returned.
        for (Map.MapPoint mapPoint : map_points) {
            if (mapPoint.map_idx == mapIdx) {
                return mapPoint;
            }
        }
        return null;
    }

    /**
     * The map of the POI's first point, or null when it has no point.
     */
    public Integer getMapIdx() {
        if (map_points == null || map_points.isEmpty()) {
            return null;
        }
        // The first point in list order, whatever map the caller is showing.
        return map_points.get(0).map_idx;
    }

    /**
     * mapIdx when the POI has a point on that map, else null.
     */
    public Integer getMapIdxByCurrentTour(int mapIdx) {
        // Returns the argument itself, boxed, only when the POI appears on that map.
        return mapPoint(mapIdx) != null ? mapIdx : null;
    }
}
