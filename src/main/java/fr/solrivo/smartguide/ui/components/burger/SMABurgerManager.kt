/*
 * Fills a navigation drawer's menu from the app's menu data list and attaches icons loaded through
 * the asset manager. Tapping an entry swaps the activity's fragment for that position. It also
 * reads the style values stored for the "BurgerActivity" key. All state lives in nullable fields
 * that are set in init, so init must run before anything else. Because init builds the menu views
 * before applying the design, the navigation view already exists when its background is set.
 */
package fr.solrivo.smartguide.ui.components.burger

import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

/**
 * This manager for Burger Activity
 * It depend only from app data description
 */
class SMABurgerManager {
    // data design
    private val TAG = "BurgerActivity"
    /**
     * Each style field starts as null (the divider height as 0) and is overwritten only when the
     * class style description holds a value for its matching key.
     */
    private var LIST_BACKGROUND_CELLS: String? = null
    private var LIST_BACKGROUND_CELLS_SELECTED: String? = null
    private var LIST_COLOR_CARD: String? = null
    private var LIST_COLOR_CARD_SELECTED: String? = null
    private var LIST_COLOR_TITLE: String? = null
    private var LIST_COLOR_SUBTITLE: String? = null
    private var LIST_FONT_TITLE: String? = null
    private var LIST_FONT_SUBTITLE: String? = null
    private var LIST_DIVIDER_HEIGHT = 0
    private var LIST_DIVIDER_COLOR: String? = null
    private var LIST_HEADER_BACKGROUND: String? = null
    private var LIST_HEADER_TEXT_COLOR: String? = null
    private var LIST_HEADER_TEXT_FONT: String? = null
    private var LIST_FILE_ICON: String? = null
    private var LIST_COLOR_ICON: String? = null

    // Class style description
    private var classStyleDescription: ClassStyleDescription? = null

    // assets manager
    private var assetManager: SMAAssetManager? = null

    // global session id params
    private var sessionIdx = 0

    // global session
    private var appSession: AppSession? = null

    /**
     * Starts at 1 and is replaced only by an integer found under the image scale type key.
     */
    private var IMAGE_SCALE_TYPE = 1

    /**
     * Both views are looked up in initContentViews from the activity's layout. If either is
     * missing, the safe calls turn the later steps into no-ops.
     */
    private var navigationView: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null

    /**
     * Stays null until init runs, so every activity?. call made before that does nothing.
     */
    private var activity: MainActivity? = null

    /**
     * Init mgr and populate data into class
     */
    fun init(activity: MainActivity, sessionIdx: Int, assetManager: SMAAssetManager) {
        this.activity = activity
        this.assetManager = assetManager

        this.sessionIdx = sessionIdx
        // The session is fetched by index from MainApp and kept alongside that index.
        this.appSession = MainApp.getSession(sessionIdx)

        // This must run before initDesign, which writes the background of the navigation view
        // found here.
        initContentViews()
        // TAG is passed as the class path, so the style description is looked up under
        // "BurgerActivity".
        initDesign(TAG)
    }

    /**
     * Init navigation drawer menu content
     */
    private fun initContentViews() {
        drawerLayout = this.activity?.findViewById(R.id.burger_drawer)
        navigationView = this.activity?.findViewById(R.id.burger_menu_layout)
        // Clearing first means a second init rebuilds the menu rather than appending duplicate
        // entries.
        navigationView?.menu?.clear()

        // i serves as both group id and item id and always equals the position in the data list;
        // for example, the third data view gets id 2.
        var i = 0
        val menu = navigationView?.menu
        getDataViews().forEach {
            val title = it.title
            // An entry with a null title adds no item, yet i still advances, so the ids of later
            // items keep matching their list positions.
            if (title != null) {
                menu?.add(i, i, 0, title)
            }

            val icon = it.image
            if (icon != null) {
                // For an entry that was skipped, findItem returns null, and the icon is then
                // silently not set.
                val menuItem = menu?.findItem(i)
                // The image name is resolved through Utils.getImageNameToLoad with 0 as the second
                // argument before the drawable is loaded.
                menuItem?.icon = assetManager?.getDrawable(Utils.getImageNameToLoad(icon, 0, assetManager))
            }
            i++
        }

        // The first item starts checked as the initial selection.
        navigationView?.menu?.getItem(0)?.isChecked = true
        navigationView?.setNavigationItemSelectedListener { item ->
            if (!item.isChecked) {
                // Every item is unchecked first and then only the tapped one is checked, which
                // keeps exactly one entry marked.
                val menuCount = navigationView!!.menu!!.size()
                (0 until menuCount).forEach { idxMenu ->
                    navigationView?.menu?.getItem(idxMenu)?.isChecked = false
                }
                item.isChecked = true
                navigationView?.setCheckedItem(item.itemId)

                // The item id equals the data list position, which StructureManager maps to a view
                // controller; the fragment is then replaced with FragmentAnimation.NULL.
                activity?.replaceFragment(StructureManager.getViewControllerByPosition(item.itemId), null, FragmentAnimation.NULL, false)

                // The drawer closes only after a real change of selection.
                drawerLayout?.closeDrawer(GravityCompat.START)
            }
            // Returning false tells NavigationView not to display the item as selected on its own;
            // the manual checking above already handles the highlight.
            false
        }
    }

    private fun getDataViews(): List<SMADataView> {
        // The order of this list fixes the item ids, so it must match the positions
        // StructureManager expects in getViewControllerByPosition.
        return StructureManager.getMenuDataList(activity)
    }

    private fun initDesign(classPath: String) {
        // get current design style for this class
        classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)

        // Without a style description for this class, every field keeps its default and the
        // background stays untouched.
        if (classStyleDescription != null) {
            // Image scale type for list cell images
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_int_image_scale_type)) != null) {
                IMAGE_SCALE_TYPE = classStyleDescription!!.getDescription(activity?.getString(R.string.list_int_image_scale_type)) as Int
            }

            // design description for cells
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_cell)) != null) {
                // String keys follow the same pattern: a present value that is not a String throws
                // ClassCastException at the cast.
                LIST_BACKGROUND_CELLS = classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_cell)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_cell_selected)) != null) {
                LIST_BACKGROUND_CELLS_SELECTED = classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_cell_selected)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_card_bkg)) != null) {
                LIST_COLOR_CARD = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_card_bkg)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_card_selected_bkg)) != null) {
                LIST_COLOR_CARD_SELECTED = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_card_selected_bkg)) as String
            }

            // design description for texts
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_cell_title)) != null) {
                LIST_COLOR_TITLE = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_cell_title)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_cell_subtitle)) != null) {
                LIST_COLOR_SUBTITLE = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_cell_subtitle)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_cell_title)) != null) {
                LIST_FONT_TITLE = classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_cell_title)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_cell_subtitle)) != null) {
                LIST_FONT_SUBTITLE = classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_cell_subtitle)) as String
            }

            // header
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_header)) != null) {
                LIST_HEADER_BACKGROUND = classStyleDescription!!.getDescription(activity?.getString(R.string.list_bkg_header)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_header_text)) != null) {
                LIST_HEADER_TEXT_COLOR = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_header_text)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_header_text)) != null) {
                LIST_HEADER_TEXT_FONT = classStyleDescription!!.getDescription(activity?.getString(R.string.list_font_header_text)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_file_cell_icon)) != null) {
                LIST_FILE_ICON = classStyleDescription!!.getDescription(activity?.getString(R.string.list_file_cell_icon)) as String
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_icon)) != null) {
                LIST_COLOR_ICON = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_icon)) as String
            }

            // divider
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_int_divider_height)) != null) {
                // The divider height is the second integer key, so it too throws if the stored
                // value is not an Int.
                LIST_DIVIDER_HEIGHT = classStyleDescription!!.getDescription(activity?.getString(R.string.list_int_divider_height)) as Int
            }
            if (classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_divider)) != null) {
                LIST_DIVIDER_COLOR = classStyleDescription!!.getDescription(activity?.getString(R.string.list_color_divider)) as String
            }

            // background
            val description = classStyleDescription!!.getDescription(activity?.getString(R.string.list_background)) as String?
            // A value starting with "#" is treated as a colour, for example "#FF0000" becomes a
            // colour drawable. Any other value is loaded as an image asset by name; without a value
            // the background is left untouched.
            if (description?.startsWith("#") == true) {
                navigationView?.background = assetManager?.getColorDrawable(description)
            } else if (description != null) {
                navigationView?.background = assetManager?.getDrawable(description)
            }
        }
    }
}
