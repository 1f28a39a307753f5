package fr.solrivo.smartguide.ui.components.list;

import java.util.HashMap;

/**
 * SMADataView : data of one row of an SMAListView. resourceViewIdx is the layout the row is
 * inflated from; any other value is kept by key.
 */
public class SMADataView {

    /**
     * Used as the RecyclerView view type and inflated directly, so it must be a layout resource
     * id.
     */
    public int resourceViewIdx;
    protected String title;
    protected String subtitle;
    protected String image;
    protected String icon;
    protected String listImage;
    protected String listImageSelected;
    protected String content;
    protected String extras;
    protected int id;
    protected HashMap<String, Object> values = new HashMap<>();

    public SMADataView(int resourceViewIdx) {
        this.resourceViewIdx = resourceViewIdx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getListImage() {
        return listImage;
    }

    public void setListImage(String listImage) {
        this.listImage = listImage;
    }

    public String getListImageSelected() {
        return listImageSelected;
    }

    public void setListImageSelected(String listImageSelected) {
        this.listImageSelected = listImageSelected;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public int getId() {
        return id;
    }

    /**
     * The id is also kept under "idx", the key the list binders read it from.
     */
    public void setId(int id) {
        this.id = id;
        values.put("idx", id);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        // set("idx", ...) changes what getInt("idx") returns, but not getId.
        values.put(key, value);
    }

    /**
     * Returns -1 when no int is stored under the key.
     */
    public int getInt(String key) {
        Object value = values.get(key);
        // -1 also comes back for a value of another type, such as a Long or a String. A stored -1
        // cannot be told apart from a missing value.
        return value instanceof Integer ? (Integer) value : -1;
    }

    public void setInt(String key, int value) {
        values.put(key, value);
    }
}
