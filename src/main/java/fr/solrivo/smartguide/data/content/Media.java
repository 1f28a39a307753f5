package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

/**
 * A media file of the content. filename is the asset name: image sizes add their own suffix
 * (e.g. "statue" gives "statue_XL.jpg"), audio and video names are used as they are.
 */
public class Media implements Serializable {

    public enum MediaRoleType {
        MediaRolePlayer,
        MediaRoleList,
        MediaRoleAdditional,
        MediaRolePanorama360
    }

    public enum MediaCategory {
        MediaCategoryImage,
        MediaCategoryAudio,
        MediaCategoryVideo,
        MediaCategoryHTML
    }

    /**
     * The use of a media by a POI or a map. media is not read from the JSON: AppSession links it
     * to the Media whose idx is media_idx.
     */
    public static class MediaRole implements Serializable {
        public MediaRoleType role;
        /**
         * Only media_idx comes from the JSON. POI's media lookups skip any role whose media is
         * still null.
         */
        public int media_idx;
        public Media media;
    }

    public int idx;
    public String filename;
    public String summary;
    public MediaCategory media_category;
    public int full_width;
    public int full_height;
}
