/*
 * Builds the app's ordered screen descriptions from the AppStructure singleton and turns them into
 * fragments, menu rows and title data. getOrderedViewControllers is the core. It walks
 * AppStructure's ordered idx list and matches each idx to its description. In a pager with more
 * than five ids, it folds the entries from the fifth onward into a synthetic "More" entry.
 * getFragmentList and getOrderedFragmentChildren resolve each description's action through
 * ActionFinder, instantiate that class by reflection, and pass the description and session idx in
 * the arguments bundle. The get...ViewController builders create standalone descriptions keyed by
 * string resources. Functions that read the structure expect AppStructure.getInstance() to be set
 * and mostly dereference it with !!.
 */
package fr.solrivo.smartguide.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.fragment.GenericListFragment
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle

import java.util.ArrayList
import java.util.HashMap

/**
 * Top-level shortcut that forwards to StructureManager.getViewControllerByIdx.
 */
fun getViewControllerByIdx(idx: Int): ViewControllerDescription? {
    return StructureManager.getViewControllerByIdx(idx)
}

object StructureManager {
    /**
     * The structure manager contains lot of helper to
     * manipulate the application structure
     * the main purposes are :
     *  - Generate viewControllerDescriptions
     *  - Order viewControllers
     *
     */

    fun getOrderedViewControllers(context : Context?, isInPagerTab: Boolean): MutableList<ViewControllerDescription> {
        // counter numbers matched descriptions from 1. Example in a pager with ids [3,7,2,9,5,8]:
        // 3, 7, 2 and 9 go straight into the list, 5 and 8 go to subListTabs, and a More entry
        // listing [5,8] is appended, giving five entries. With exactly five ids nothing is folded,
        // because the size test counts ids, not matches. An id with no description is skipped and
        // does not advance counter.
        var returnList = mutableListOf<ViewControllerDescription>()
        var counter = 1
        var maxIndex = 0
        val listVCId = AppStructure.getInstance()?.viewControllers ?: mutableListOf<Int>()
        var subListTabs: MutableList<Int> = mutableListOf<Int>()
        for(idx in listVCId) {

            // If no AppStructure instance exists, listVCId is empty, this loop never runs, and the
            // !! is not reached.
            for(viewControllerDescription in AppStructure.getInstance()!!.viewControllerDescriptions) {
                 if (viewControllerDescription.idx == idx) {
                    if (counter > 4 && isInPagerTab && listVCId.size > 5) {
                        subListTabs.add(idx)
                        if (idx > maxIndex) {
                            maxIndex = idx
                        }
                    } else {
                        returnList.add(viewControllerDescription)
                    }
                    counter++
                }
            }
        }

        // maxIndex holds the largest folded idx and only serves as a "something was folded" flag,
        // so the More entry is added only when at least one folded idx is positive.
        if (maxIndex > 0) {
            val viewControllerMore = ViewControllerDescription().apply {
                this.action = GenericListFragment::class.java.simpleName
                this.descriptions = HashMap<String, Any>()
                this.descriptions["viewControllers"] = subListTabs
                // context is needed only on this path, and folding requires isInPagerTab. The
                // callers that pass null also pass false, so they never get here.
                this.descriptions["title"] = context!!.getString(R.string.MORE)
                this.descriptions["tabTitle"] = context!!.getString(R.string.MORE)
                this.descriptions["tabIcon"] = "more.png"
                // Icons are given as file names, stored as plain strings in the descriptions map.
                this.descriptions["selectedTabIcon"] = "more_selected.png"
            }
            returnList.add(viewControllerMore)
        }

        return returnList
    }

    fun getViewControllerByPosition(position: Int): ViewControllerDescription {
        // Indexes the unfolded list, rebuilt on every call; a position outside it throws
        // IndexOutOfBoundsException.
        return getOrderedViewControllers(null, false)[position]
    }

    fun getViewControllerByIdx(idx: Int): ViewControllerDescription? {
        // Returns the first description with a matching idx, or null when none matches.
        return AppStructure.getInstance()!!.viewControllerDescriptions.let { listVC ->
            listVC.firstOrNull { it.idx == idx }
        }
    }


    fun getFragmentList(context : Context?, appSessionIdx: Int): List<Fragment> {
        var fragmentList = ArrayList<Fragment>()
        // Uses pager ordering, so the synthetic More entry is turned into a fragment like any
        // other.
        var viewControllerDescriptions = getOrderedViewControllers(context, true)
        for(viewControllerDescription in viewControllerDescriptions) {
            try {
                // A null lookup makes !! throw, which lands in the catch below like any other
                // failure.
                val className = ActionFinder.getInstance().getAction(viewControllerDescription.action)!!
                // The class needs a public no-argument constructor, and a class that is not a
                // Fragment fails the cast; both cases go to the catch.
                val fragment = Class.forName(className).newInstance() as Fragment
                var bundle = Bundle()
                // The same two argument keys are written by getOrderedFragmentChildren.
                bundle.putInt("extra_app_session_idx", appSessionIdx)
                bundle.putSerializable("extra_view_controller", viewControllerDescription)
                fragment.arguments = bundle
                fragmentList.add(fragment)
            } catch (e: Exception) {
                context?.let { context ->
                    SMADialog(context).setCustomlayout(R.layout.dialog_1_button, object : SMADialogListener {
                        override fun onCreate(dialog: Dialog) {
                            // The message names the action that could not be instantiated; no
                            // dialog is shown when context is null.
                            dialog.findViewById<TextView>(R.id.dialog_message)!!.text = context.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, viewControllerDescription.action)

                            val button: Button = dialog.findViewById<Button>(R.id.dialog_button)!!
                            button.setText(R.string.WORDING_OK)
                            button.setOnClickListener { dialog.dismiss() }
                        }
                    }).show()
                }
                e.printStackTrace()
                // On the first failure the loop stops, so one dialog at most is shown. Fragments
                // built before the failing entry are returned and the later entries are dropped.
                break
            }
        }
        return fragmentList
    }

    @JvmStatic
    fun getOrderedFragmentChildren(viewController: ViewControllerDescription, activity : Activity?, appSessionIdx: Int): List<Fragment> {
        var fragmentList = ArrayList<Fragment>()
        // Same build-and-stop pattern as getFragmentList, applied to the parent's own ordered
        // children rather than the top-level list.
        var viewControllerDescriptions = viewController.getOrderedViewControllerChildren(activity)
        for(viewControllerDescriptionChild in viewControllerDescriptions) {
            try {
                val className = ActionFinder.getInstance().getAction(viewControllerDescriptionChild.action)!!
                val fragment = Class.forName(className).newInstance() as Fragment
                var bundle = Bundle()
                bundle.putSerializable("extra_view_controller", viewControllerDescriptionChild)
                bundle.putInt("extra_app_session_idx", appSessionIdx)
                fragment.arguments = bundle
                fragmentList.add(fragment)
            } catch (e: Exception) {
                // With a null activity a failure is only printed and the loop still stops.
                activity?.let { activity ->
                    SMADialog(activity).setCustomlayout(R.layout.dialog_1_button, object : SMADialogListener {
                        override fun onCreate(dialog: Dialog) {
                            dialog.findViewById<TextView>(R.id.dialog_message)!!.text = activity.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, viewControllerDescriptionChild.action)

                            val button: Button = dialog.findViewById<Button>(R.id.dialog_button)!!
                            button.setText(R.string.WORDING_OK)
                            button.setOnClickListener { dialog.dismiss() }
                        }
                    }).show()
                }
                e.printStackTrace()
                break
            }
        }
        return fragmentList
    }

    fun getDataTitleList(context: Context): List<DataTitle> {
        val  dataList = mutableListOf<DataTitle>()
        // Gives one DataTitle per top-level entry, in unfolded order. Container actions that carry
        // a default_view_controllers description take their titles from their children instead of
        // from themselves.
        val listViewControllers = getOrderedViewControllers(null, false)

        for (viewController in listViewControllers) {

            // Toggle containers: several child titles give a list-based DataTitle, one gives a
            // single string, and none adds nothing, leaving this entry out of the result.
            if (viewController.action.equals("fr.solrivo.smartguide.ui.fragment.ToggleFragment") && viewController.getDescription(context.resources.getString(R.string.default_view_controllers)) != null)  {

                var tabList = mutableListOf<String>()

                for (idx in (viewController.getDescription(context.resources.getString(R.string.default_view_controllers))) as List<Int>) {
                    // Each child idx must resolve to a description whose title is a String;
                    // otherwise the !! or the cast throws.
                    tabList.add((AppStructure.getInstance()?.getViewControllerDescription(idx)!!.getDescription(context.resources.getString(R.string.default_title))) as String)
                }

                if (tabList.size != 0) {
                    if (tabList.size > 1) {
                        dataList.add(DataTitle(tabList, viewController.idx, 0))
                    } else if (tabList.size == 1) {
                        dataList.add(DataTitle(tabList[0], viewController.idx, 0))
                    }
                }
            } else if (viewController.action.equals("fr.solrivo.smartguide.ui.fragment.container.FlipFragment") && viewController.getDescription(context.resources.getString(R.string.default_view_controllers)) != null)  {

                var tabList = mutableListOf<String>()

                for (idx in (viewController.getDescription(context.resources.getString(R.string.default_view_controllers))) as List<Int>) {
                    tabList.add((AppStructure.getInstance()?.getViewControllerDescription(idx)!!.getDescription(context.resources.getString(R.string.default_title))) as String)
                }

                // Flip containers use only the first child's title, and an empty child list makes
                // tabList[0] throw.
                dataList.add(DataTitle(tabList[0], viewController.idx, 0))
            } else if (viewController.action.equals("fr.solrivo.smartguide.ui.fragment.SwitcherFragment") && viewController.getDescription(context.resources.getString(R.string.default_view_controllers)) != null)  {

                var tabList = mutableListOf<String>()

                for (idx in (viewController.getDescription(context.resources.getString(R.string.default_view_controllers))) as List<Int>) {
                    tabList.add((AppStructure.getInstance()?.getViewControllerDescription(idx)!!.getDescription(context.resources.getString(R.string.default_title))) as String)
                }
                // Switcher containers are handled like Flip: first child title only.
                dataList.add(DataTitle(tabList[0], viewController.idx, 0))
            } else if (viewController.action.equals("fr.solrivo.smartguide.ui.fragment.ToggleSwitcherFragment") && viewController.getDescription(context.resources.getString(R.string.default_view_controllers)) != null)  {

                var tabList = mutableListOf<String>()

                // only the first non-empty group provides the titles
                for (idxs in (viewController.getDescription(context.resources.getString(R.string.default_view_controllers))) as List<List<Int>>) {
                    // Later groups are still visited but skipped once tabList is filled; for [[],
                    // [4,6], [9]] the titles of 4 and 6 are used.
                    if (idxs.size > 0 && tabList.size == 0) {
                        for (idx in idxs) {
                            tabList.add((AppStructure.getInstance()?.getViewControllerDescription(idx)!!.getDescription(context.resources.getString(R.string.default_title))) as String)
                        }
                    }
                }

                if (tabList.size != 0) {
                    if (tabList.size > 1) {
                        dataList.add(DataTitle(tabList, viewController.idx, 0))
                    } else if (tabList.size == 1) {
                        dataList.add(DataTitle(tabList[0], viewController.idx, 0))
                    }
                }
            } else {
                // Any other action, or a container without the child list, uses its own title
                // description, whatever its type.
                dataList.add(DataTitle(viewController.getDescription(context.resources.getString(R.string.default_title)), viewController.idx, 0))
            }
        }

        return dataList
    }

    fun getMenuDataList(context: Context?): List<SMADataView> {
        val listDataMenu = mutableListOf<SMADataView>()
        // pos is the row's place in the unfolded list, the same list getViewControllerByPosition
        // indexes, so "index" can be passed straight to it.
        var pos = 0
        for (viewController in getOrderedViewControllers(null, false)) {
            val data = SMADataView(R.layout.list_row_menu)
            data.setImage(viewController.getIconFile(context))
            data.setTitle(viewController.getTitle(context))
            data.setId(viewController.idx)
            data.setInt("index", pos)
            listDataMenu.add(data)
            pos++
        }
        return listDataMenu
    }

    fun getRightActionViewControllers(context: Context): MutableList<ViewControllerDescription?> {
        // One slot per id in AppStructure.viewControllers, in that order, with null where no right
        // action is set. Each id must have a description, or the !! throws.
        val rightActionList =  mutableListOf<ViewControllerDescription?>()
        for (idx in AppStructure.getInstance()!!.viewControllers) {
            val description = AppStructure.getInstance()!!.getViewControllerDescription(idx)

            if (description!!.getDescription(context.resources.getString(R.string.default_right_action_id)) != null)
                // The stored right-action id is cast to Int and looked up, and the lookup's result
                // is added as is.
                rightActionList.add(AppStructure.getInstance()!!.getViewControllerDescription(description.getDescription(context.resources.getString(R.string.default_right_action_id)) as Int))
            else
                rightActionList.add(null)
        }
        return rightActionList

    }

    fun getLeftActionViewControllers(context: Context): MutableList<ViewControllerDescription?> {
        // Walks viewControllerDescriptions rather than the viewControllers id list, so slots
        // follow that list's order; null marks entries with no left action.
        val backActionList =  mutableListOf<ViewControllerDescription?>()

        AppStructure.getInstance()!!.viewControllerDescriptions.forEach {
            if (it.getDescription(context.resources.getString(R.string.default_left_action_id)) != null)
                backActionList.add(AppStructure.getInstance()!!.getViewControllerDescription(it.getDescription(context.resources.getString(R.string.default_left_action_id)) as Int))
            else
                backActionList.add(null)
        }

        return backActionList

    }

    @JvmStatic
    fun getWebViewController(context: Context, url: String?, title: String?, shouldLoadInFragment: Boolean): ViewControllerDescription {
        // Builds a description not registered in AppStructure; its keys come from string
        // resources.
        val viewController = ViewControllerDescription()
        viewController.action = "fr.solrivo.smartguide.ui.fragment.WebViewFragment"
        viewController.descriptions = HashMap<String, Any>()
        viewController.descriptions[context.resources.getString(R.string.webview_url)] = url
        viewController.descriptions[context.resources.getString(R.string.default_title)] = title
        viewController.descriptions[context.resources.getString(R.string.webiew_load_in_fragment)] = shouldLoadInFragment
        return viewController
    }

    @JvmStatic
    fun getMapViewController(context: Context, engine: String?, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()

        // Engine choice: null gives MapFragment, "mapbox" in any case gives MapboxFragment, and
        // any other value leaves action as ViewControllerDescription initialises it.
        if (engine != null) {
            if (engine.equals("mapbox", true)) {
                viewController.action = "fr.solrivo.smartguide.ui.fragment.MapboxFragment"
            }
        } else {
            viewController.action = "fr.solrivo.smartguide.ui.fragment.MapFragment"
        }

        viewController.descriptions[context.getString(R.string.default_title)] = title
        // The tour is stored under global_tour here, while getPOIViewController and
        // getListRelatedPOIViewController use global_tour_idx.
        viewController.descriptions[context.getString(R.string.global_tour)] = tourIdx
        viewController.descriptions[context.getString(R.string.poi_poi_idx)] = poiIdx

        return viewController
    }

    @JvmStatic
    fun getPanoramaViewController(context: Context, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        viewController.action = "fr.solrivo.smartguide.ui.fragment.PanoramaFragment"
        viewController.descriptions.put(context.getString(R.string.default_title), title)
        viewController.descriptions[context.getString(R.string.global_tour)] = tourIdx
        viewController.descriptions[context.getString(R.string.poi_poi_idx)] = poiIdx
        return viewController
    }

    @JvmStatic
    fun getMediaImageViewController(context: Context, title: String?, mediaIdx: Int): ViewControllerDescription {
        // Media images show their summary, are zoomable and use scale type 1.
        return getImageViewController(context, title, mediaIdx, true, true, 1)
    }

    @JvmStatic
    fun getImageViewController(context: Context, title: String?, mediaIdx: Int, displaySummary: Boolean, isZoomable: Boolean, intScaleTypeImage: Int): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        viewController.action = "fr.solrivo.smartguide.ui.fragment.MediaImageFragment"
        // Only this builder leaves the title key out when the title is null.
        if (title!=null) viewController.descriptions[context.getString(R.string.default_title)] = title
        viewController.descriptions[context.getString(R.string.media_media_idx)] = mediaIdx
        viewController.descriptions[context.getString(R.string.media_is_zoomable)] = isZoomable
        viewController.descriptions[context.getString(R.string.media_int_display_summary)] = displaySummary
        viewController.descriptions[context.getString(R.string.poi_int_image_scale_type)] = intScaleTypeImage
        return viewController
    }

    @JvmStatic
    fun getPOIViewController(context: Context, title: String?, playerType: Int, tourIdx: Int, poiIdx: Int, listPoiIdx: List<Int>?): ViewControllerDescription {
        // Same as the full overload with initFromMap set to false.
        return getPOIViewController(context, title, playerType, tourIdx, poiIdx, false,listPoiIdx)
    }

    @JvmStatic
    fun getPOIViewController(context: Context, title: String?, playerType: Int, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        // Same as the full overload with initFromMap false and no next/previous list.
        return getPOIViewController(context, title, playerType, tourIdx, poiIdx, false, null)
    }

    @JvmStatic
    fun getPOIViewController(context: Context, title: String?, playerType: Int, tourIdx: Int, poiIdx: Int, initFromMap: Boolean, listPoiIdx: List<Int>?): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        // playerType 0 to 6 picks the POI fragment; any other value leaves action as
        // ViewControllerDescription initialises it.
        when(playerType) {
            0 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POIShortTextFragment"
            1 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POIFullScreenFragment"
            2 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POILongTextFragment"
            3 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POIWebViewFragment"
            4 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment"
            5 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POICarouselFragment"
            6 -> viewController.action = "fr.solrivo.smartguide.ui.fragment.POIVideoFragment"
        }
        viewController.descriptions[context.resources.getString(R.string.default_title)] = title
        viewController.descriptions[context.getString(R.string.global_tour_idx)] = tourIdx
        viewController.descriptions[context.getString(R.string.poi_poi_idx)] = poiIdx
        // This key is a literal string, not a string resource like the others.
        viewController.descriptions["initFromMap"] = initFromMap

        // The list is stored only when it is non-empty, so null and empty both leave the key
        // absent.
        if (listPoiIdx != null && listPoiIdx.size > 0) {
            viewController.descriptions[context.resources.getString(R.string.poi_next_previous_list)] = listPoiIdx
        }
        return viewController
    }

    @JvmStatic
    fun getVideoViewController(context: Context, title: String?, url: String?): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        viewController.action = "fr.solrivo.smartguide.ui.fragment.VideoFragment"
        viewController.descriptions[context.getString(R.string.default_title)] = title
        viewController.descriptions[context.getString(R.string.webview_url)] = url
        return viewController
    }

    @JvmStatic
    fun getSelfieViewController(context: Context, title: String?): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        // The action here is a short name, while the sibling builders use full class names.
        viewController.action = "SelfieFragment"
        viewController.descriptions[context.getString(R.string.default_title)] = title
        return viewController
    }

    @JvmStatic
    fun getListRelatedPOIViewController(context: Context, tourIdx: Int, title: String?, pois: List<Int>?, cellType: Int): ViewControllerDescription {

        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        viewController.action = "fr.solrivo.smartguide.ui.fragment.ListRelatedPOIFragment"
        viewController.descriptions[context.getString(R.string.default_title)] = title
        viewController.descriptions[context.getString(R.string.global_tour_idx)] = tourIdx
        // pois may be null and is stored as given.
        viewController.descriptions[context.getString(R.string.list_pois)] = pois
        viewController.descriptions[context.getString(R.string.list_cell_type)] = cellType

        return viewController
    }

    @JvmStatic
    fun getMediaPagerViewController(context: Context): ViewControllerDescription {
        // Defaults: opens at position 0 and shows only the additional medias.
        return getMediaPagerViewController(context, 0, true)
    }

    @JvmStatic
    fun getMediaPagerViewController(context: Context, position: Int, displayOnlyAdditionalMedias: Boolean): ViewControllerDescription {
        val viewController = ViewControllerDescription()
        viewController.descriptions = HashMap<String, Any>()
        viewController.descriptions[context.getString(R.string.media_pager_position)] = position
        viewController.descriptions[context.getString(R.string.media_pager_display_only_additional_medias)] = displayOnlyAdditionalMedias
        viewController.action = "fr.solrivo.smartguide.ui.fragment.MediaPagerFragment"
        return viewController
    }
}
