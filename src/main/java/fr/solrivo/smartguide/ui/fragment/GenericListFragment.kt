/*
 * Lists other view controllers named by index in this page's description and opens the one tapped.
 * getDataView looks each index up in StructureManager and stores the result in its row under
 * "dataViewController", which onItemClick reads back to call MainActivity.replaceFragment.
 * initDesign merges the class style descriptions into the same viewController before handing over
 * to the parent.
 */
package fr.solrivo.smartguide.ui.fragment

import android.view.View
import android.widget.RelativeLayout
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.utils.StructureManager

/**
 * Generic list used to display some pages
 */
class GenericListFragment : ListFragment() {

    override fun getDataView(): MutableList<SMADataView> {
        if (viewController.getDescription(getString(R.string.default_view_controllers)) != null) {
            return try {
                val result = mutableListOf<SMADataView>()
                // indexes of the view controllers to list
                val viewControllerIdxs = viewController.getDescription(getString(R.string.default_view_controllers)) as List<Int>
                for (idx in viewControllerIdxs) {
                    // An unknown index gives null, so the row still appears but with no title or
                    // image.
                    val vc = StructureManager.getViewControllerByIdx(idx)
                    val viewData = SMADataView(R.layout.list_row_simple).apply {
                        title = vc?.getTitle(context)
                        image = vc?.getIconFile(context)
                        icon = "icon_cellule.png"
                        set("dataViewController", vc)
                    }
                    result.add(viewData)
                }
                result
            } catch (e: Exception) {
                mutableListOf()
            }
        }

        return mutableListOf()
    }

    override fun onItemClick(dataView: SMADataView?) {
        val activity = activity as MainActivity
        // A row built for a missing index holds no controller, so a tap on it opens nothing.
        val vc: ViewControllerDescription = dataView?.get("dataViewController") as? ViewControllerDescription ?: return
        activity.replaceFragment(vc)
    }

    override fun initDesign(classPath: String?) {
        if (classPath != null) {
            val classStyleDescription = AppStructure.instance?.getClassStyleDescription(classPath)
            if (classStyleDescription != null) {
                // putAll overwrites keys already present with the style values.
                viewController.descriptions.putAll(classStyleDescription.descriptions)
            }
        }

        view.findViewById<RelativeLayout>(R.id.filter_bar).visibility = View.GONE

        super.initDesign(classPath)
    }

    // Its rows do not follow the tours, and it never shows the filter bar.
    override fun onTourChangedListener() {}
}
