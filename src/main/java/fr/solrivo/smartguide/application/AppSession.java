/*
 * Holds one guide session: its index, beacon region, context and asset manager, plus colour and
 * font values that start at fixed defaults. On construction it first links every POI media role in
 * the current AppContent to its Media object. It then overrides the defaults with any values the
 * AppStructure style description gives for this class. Both steps read the global AppStructure and
 * AppContent singletons, so a session reflects whatever those held when it was built;
 * MainApp.getNewSession sets them just before calling the constructor.
 */
package fr.solrivo.smartguide.application;

import android.content.Context;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.BeaconRegion;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

public class AppSession {

    private String TAG = "AppSession";

    /**
     * Key used by MainApp.getSession, whose list search returns the first session with a matching
     * idx.
     */
    public int idx;

    /**
     * Colours are kept as strings in the form the style description gives them, e.g. "#CCCCCC" or,
     * with alpha, "#99FFFFFF"; initDesign replaces each one only when its key is present.
     */
    public String COLOR_STATUS_BAR = "#CCCCCC";
    public String BACKGROUND_NAVBAR = "#FFFFFF";
    public String COLOR_TITLE = "#FFFFFF";
    public String COLOR_TINT_SELECTED = "#FFFFFF";
    public String COLOR_TINT_ICON = "#FFFFFF";
    public String FONT_TITLE = "";
    /**
     * initDesign never sets this field, so it is 0.0 after construction.
     */
    public Double FONT_SIZE_CORRECTOR = 0.0;

    public String COLOR_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_BACKGROUND_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_DIVIDER_DROP_DOWN = "#555555";
    public String COLOR_DROP_DOWN_VALIDATE = "#555555";

    public String COLOR_SPINNER_ON_OFF = "#555555";

    public String BACKGROUND_DIALOG_BACKGROUND = "#99FFFFFF";
    public String COLOR_DIALOG_TEXT = "#555555";
    public String COLOR_DIALOG_BUTTON_TEXT = "#789789";
    public String COLOR_DIALOG_BUTTON_TEXT_SELECTED = "#ABCABC";
    public String COLOR_DIALOG_FINISHED_PROGRESS = "#ABCABC";
    public String COLOR_DIALOG_UNFINISHED_PROGRESS = "#CCCCCC";
    public String FONT_DIALOG_TEXT = "";

    public BeaconRegion beaconRegion;

    public Context context;

    public SMAAssetManager assetManager;

    /**
     * Package-private, so sessions are created through MainApp.getNewSession. The fields are
     * assigned before the two calls because initDesign needs context to read its string resources.
     */
    AppSession(int idx, Context context, BeaconRegion region, SMAAssetManager assetManager) {
        this.idx = idx;
        this.beaconRegion = region;
        this.context = context;
        this.assetManager = assetManager;
        this.dispatchContent();

        this.initDesign();
    }

    private void dispatchContent() {
        // Dispatch Media pois to fit POI Medias roles
        if (AppContent.getInstance() == null) { return; }
        for (POI poi: AppContent.getInstance().getPois()) {
            for (Media.MediaRole mr : poi.medias_roles) {
                // Each role carries only a media index; this stores the Media that AppContent
                // returns for it, e.g. media_idx 4 gives getMedia(4).
                mr.media = AppContent.getInstance().getMedia(mr.media_idx);
            }
        }
    }

    /**
     * Can be called again; each run overwrites only fields whose key is present, so absent keys
     * leave whatever value the field already holds.
     */
    public void initDesign() {
        if (AppStructure.getInstance() == null) { return; }
        // Because getClass() is used, a subclass looks up its own entry; the simple name, e.g.
        // "AppSession", is tried first, then the fully qualified
        // "fr.solrivo.smartguide.application.AppSession".
        ClassStyleDescription css = AppStructure.getInstance().getClassStyleDescription(this.getClass().getSimpleName());
        if (css == null) { // check if provide invalid Adapter due to Obfuscation
            css = AppStructure.getInstance().getClassStyleDescription(this.getClass().getName());
        }
        // Without a matching description every field keeps its default.
        if (css == null) { return; }
        // Each key is the text of a string resource, so the keys in the style data must match
        // those resource values; a present value is cast to String, so a non-string value throws
        // ClassCastException.
        if (css.getDescription(resourceString(R.string.app_color_status_bar)) != null) {
            this.COLOR_STATUS_BAR = (String)css.getDescription(resourceString(R.string.app_color_status_bar));
        }
        if (css.getDescription(resourceString(R.string.app_bkg_nav_bar)) != null) {
            this.BACKGROUND_NAVBAR = (String)css.getDescription(resourceString(R.string.app_bkg_nav_bar));
        }
        if (css.getDescription(resourceString(R.string.app_color_title)) != null) {
            this.COLOR_TITLE = (String)css.getDescription(resourceString(R.string.app_color_title));
        }
        if (css.getDescription(resourceString(R.string.app_font_title)) != null) {
            this.FONT_TITLE = (String)css.getDescription(resourceString(R.string.app_font_title));
        }
        if (css.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button)) != null) {
            this.COLOR_TINT_SELECTED = (String)css.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button));
        }
        if (css.getDescription(resourceString(R.string.app_color_tint_main_icon)) != null) {
            this.COLOR_TINT_ICON = (String)css.getDescription(resourceString(R.string.app_color_tint_main_icon));
        }
        if (css.getDescription(resourceString(R.string.app_color_bkg_dialog)) != null) {
            this.BACKGROUND_DIALOG_BACKGROUND = (String)css.getDescription(resourceString(R.string.app_color_bkg_dialog));
        }
        if (css.getDescription(resourceString(R.string.app_color_dialog_text)) != null) {
            this.COLOR_DIALOG_TEXT = (String)css.getDescription(resourceString(R.string.app_color_dialog_text));
        }
        if (css.getDescription(resourceString(R.string.app_color_dialog_btn_text)) != null) {
            this.COLOR_DIALOG_BUTTON_TEXT = (String)css.getDescription(resourceString(R.string.app_color_dialog_btn_text));
        }
        if (css.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected)) != null) {
            this.COLOR_DIALOG_BUTTON_TEXT_SELECTED = (String)css.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected));
        }
        if (css.getDescription(resourceString(R.string.app_font_dialog_text)) != null) {
            this.FONT_DIALOG_TEXT = (String)css.getDescription(resourceString(R.string.app_font_dialog_text));
        }
        if (css.getDescription(resourceString(R.string.app_color_dialog_finished_progress)) != null) {
            this.COLOR_DIALOG_FINISHED_PROGRESS = (String)css.getDescription(resourceString(R.string.app_color_dialog_finished_progress));
        }
        if (css.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress)) != null) {
            this.COLOR_DIALOG_UNFINISHED_PROGRESS = (String)css.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress));
        }
        if (css.getDescription(resourceString(R.string.app_color_background_drop_down_title)) != null) {
            this.COLOR_BACKGROUND_DROP_DOWN_TITLE = (String)css.getDescription(resourceString(R.string.app_color_background_drop_down_title));
        }
        if (css.getDescription(resourceString(R.string.app_color_drop_down_title)) != null) {
            this.COLOR_DROP_DOWN_TITLE = (String)css.getDescription(resourceString(R.string.app_color_drop_down_title));
        }
        if (css.getDescription(resourceString(R.string.app_color_divider_drop_down)) != null) {
            this.COLOR_DIVIDER_DROP_DOWN = (String)css.getDescription(resourceString(R.string.app_color_divider_drop_down));
        }
        if (css.getDescription(resourceString(R.string.app_color_drop_down_validate)) != null) {
            this.COLOR_DROP_DOWN_VALIDATE = (String)css.getDescription(resourceString(R.string.app_color_drop_down_validate));
        }
        if (css.getDescription(resourceString(R.string.app_color_spinner_on_off)) != null) {
            this.COLOR_SPINNER_ON_OFF = (String)css.getDescription(resourceString(R.string.app_color_spinner_on_off));
        }
    }

    /**
     * Returns the resource text only when resId names a string resource, and null for any other
     * resource type; an id the resources do not know makes getResourceTypeName throw
     * NotFoundException.
     */
    protected String resourceString(int resId) {
        if (context.getResources().getResourceTypeName(resId).equals("string")) {
            return context.getResources().getString(resId);
        }
        return null;
    }
}
