/*
 * Shows the app's screens as pages of a pager driven by a vertical tab bar, with one page fragment
 * per screen taken from StructureManager. Each onStart first applies the style values for this
 * class from AppStructure (initDesign) and then builds the pager, the tab bar and their listeners
 * (initContentViews). onPause saves the current page index, and the next start restores that page.
 * The hasPaused flag decides whether the page-selected callback also updates the host
 * MainActivity's toolbar title and action button. Pages whose view controller action is
 * "FlipFragment" never change the toolbar or the action button.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout
import fr.solrivo.smartguide.ui.components.tab.SMATabMode
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

class PagerTabFragment : BaseFragment() {

    /**
     * Passed to initDesign as the class path key for the style lookup.
     */
    private val TAG = "PagerTabActivity"

    /**
     * These defaults stay in place unless initDesign finds a non-null value for the matching style
     * key.
     */
    private var TAB_BACKGROUND = "#FFFFFF"
    private var FONT_TAB_TITLE = ""
    private var COLOR_TAB_TITLE_UNSELECTED = "#000000"
    private var COLOR_TAB_TITLE_SELECTED = "#FFFFFF"
    private var SIZE_TAB_TITLE = 10
    private var TAB_SELECTOR_HEIGHT: Int = 0
    private var COLOR_TAB_SELECTOR = "#000000"

    private var pager: SMAViewPager? = null
    private var tab: SMATabLayout? = null

    private var currentView: View? = null

    /**
     * Page index saved in onPause. It is zero on the first start. The next initContentViews uses
     * it to pick the current controller and to restore the page, so it must be a valid index into
     * the fragment list.
     */
    private var currentPagerPosition: Int = 0
    private var currentViewController: ViewControllerDescription? = null
    private var classStyleDescription: ClassStyleDescription? = null

    /**
     * Set in onPause unless the current page is a FlipFragment, and cleared by the next
     * onPageSelected.
     */
    private var hasPaused = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_pager_tab, container, false)
        return currentView
    }

    override fun onStart() {
        super.onStart()
        // Order matters: both steps look up views in the layout inflated by onCreateView, and
        // initContentViews builds the tab bar after initDesign has styled it.
        initDesign(TAG)
        initContentViews()
    }

    override fun onPause() {
        super.onPause()
        currentPagerPosition = pager?.currentItem as Int
        // A FlipFragment page leaves hasPaused false, so after a restart the restored selection
        // still sets the toolbar and action button.
        if(currentViewController?.action != "FlipFragment")
            hasPaused = true
    }

    override fun initContentViews() {
        tab = currentView!!.findViewById(R.id.tab) as SMATabLayout
        pager = currentView!!.findViewById(R.id.pager) as SMAViewPager

        val fragmentList = StructureManager.getFragmentList(context, appSessionIdx)

        // Each page fragment carries its ViewControllerDescription in the "extra_view_controller"
        // argument.
        currentViewController = fragmentList[currentPagerPosition].arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

        pager?.fragmentManager(childFragmentManager)?.setFragments(fragmentList)?.create()

        // The restored page's toolbar and action button are set here directly, since
        // onPageSelected keeps them after a pause.
        setToolbarTitle()
        initActionButton()
        // Page 0 needs no restore. Example: paused on page 2 gives currentPagerPosition 2 and
        // hasPaused true. On restart the toolbar is set for page 2 above, and then this posted
        // setCurrentItem(2) triggers onPageSelected(2). That callback skips the toolbar because
        // the position is not 0 and hasPaused is true, and then clears the flag.
        if (currentPagerPosition != 0) {
            pager?.postDelayed( {
                pager?.setCurrentItem(currentPagerPosition, false)
            }, 1)
        }

        // initContentViews runs on every onStart: the listeners of the previous start (this
        // fragment's and the tab bar's) are dropped before they are added again.
        pager?.clearOnPageChangeListeners()
        tab?.clearOnTabSelectedListeners()
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Tracks the controller of the newly selected page, so that setToolbarTitle and
                // initActionButton read the right description.
                currentViewController = fragmentList[position].arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

                // The toolbar is updated on ordinary tab changes. It is skipped only for the first
                // selection after a pause away from page 0, because that page was already set
                // directly.
                if(currentPagerPosition == 0 || !hasPaused) {
                    setToolbarTitle()
                    initActionButton()

                }
                hasPaused = false
                // Hides the soft keyboard on every page change. Any failure is only printed.
                try {
                    (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentView?.windowToken, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        pager?.swipeable(false)

        // Titles and icons both come from getOrderedViewControllers(context, true), so entry i of
        // each list describes the same tab.
        tab?.titles(getTabTitles())
                ?.icons(getIconList())
                ?.stateListColorTitle(assetManager.getStateListColor().selected(COLOR_TAB_TITLE_SELECTED).inverse(COLOR_TAB_TITLE_UNSELECTED))
                ?.viewPager(pager)
                ?.textSize(SIZE_TAB_TITLE)
                ?.create(SMATabMode.VERTICAL)

        tab?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                pager?.setCurrentItem(tab.position, false)
                // The analytics title is read from AppStructure.viewControllers at the tab's
                // index, not from the ordered list used for the tab titles.
                AnalyticsUtils.get().sendTabOpen(AppStructure.getInstance()?.viewControllers?.get(tab.position)?.let { AppStructure.getInstance()?.getViewControllerDescription(it) }!!.getTabTitle(activity), tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

        })

        // Reports the first tab as opened each time the content is built, which happens on every
        // onStart.
        AnalyticsUtils.get().sendTabOpen(AppStructure.getInstance()?.viewControllers?.get(0)?.let { AppStructure.getInstance()?.getViewControllerDescription(it) }!!.getTabTitle(activity), 0)
    }

    /**
     * Each style key overrides its default only when its value is non-null. Background, font and
     * colors are cast to String, while text size and indicator height are cast to Int.
     */
    override fun initDesign(classPath: String) {

        classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)

        if (classStyleDescription != null) {

            if (classStyleDescription?.getDescription(resourceString(R.string.tab_bkg_tab_bar)) != null)
                TAB_BACKGROUND = classStyleDescription?.getDescription(resourceString(R.string.tab_bkg_tab_bar)) as String

            if (classStyleDescription?.getDescription(resourceString(R.string.tab_font_tab_title)) != null)
                FONT_TAB_TITLE = classStyleDescription?.getDescription(resourceString(R.string.tab_font_tab_title)) as String


            if (classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) != null)
                COLOR_TAB_TITLE_UNSELECTED = classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) as String


            if (classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_selected)) != null)
                COLOR_TAB_TITLE_SELECTED = classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_selected)) as String

            if (classStyleDescription?.getDescription(resourceString(R.string.tab_size_tab_title)) != null)
                SIZE_TAB_TITLE = classStyleDescription?.getDescription(resourceString(R.string.tab_size_tab_title)) as Int


            if (classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_color_selector)) != null)
                COLOR_TAB_SELECTOR = classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_color_selector)) as String


            if (classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_height_selector)) != null)
                TAB_SELECTOR_HEIGHT = classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_height_selector)) as Int

        }

        tab = currentView?.findViewById(R.id.tab) as SMATabLayout?
        if (TAB_BACKGROUND.startsWith("#"))
            tab?.setBackgroundColor(Color.parseColor(TAB_BACKGROUND))
        else
            tab?.background = assetManager.getDrawable(TAB_BACKGROUND)
        tab?.typeFace(assetManager.getTypeFace(FONT_TAB_TITLE))

        tab?.setSelectedTabIndicatorHeight(TAB_SELECTOR_HEIGHT)
        // The selector color must be a color string, since it is passed straight to
        // Color.parseColor.
        tab?.setSelectedTabIndicatorColor(Color.parseColor(COLOR_TAB_SELECTOR))

    }

    private fun getTabTitles(): List<String> {
        val sortedViewControllers = StructureManager.getOrderedViewControllers(context, true)
        val titleList = arrayListOf<String>()

        for (description in sortedViewControllers) {
            titleList.add(description.getTabTitle(activity))
        }

        return titleList
    }

    /**
     * Builds one two-state drawable per tab. The selected state uses the selected icon when its
     * asset stream exists, and otherwise falls back to the normal icon.
     */
    private fun getIconList(): List<Drawable> {
        val sortedViewControllers = StructureManager.getOrderedViewControllers(context, true)
        val iconList = arrayListOf<Drawable>()

        for (description in sortedViewControllers) {

            val selector = StateListDrawable()
            if (assetManager.getInputStream(description.getSelectedIconFile(activity)) != null) {
                selector.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(description.getSelectedIconFile(activity)))
            } else {
                selector.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(description.getIconFile(activity)))
            }

            // The empty state set matches every state. A StateListDrawable uses the first matching
            // entry, so this default has to be added after the selected state.
            selector.addState(IntArray(0), assetManager.getDrawable(description.getIconFile(activity)))

            iconList.add(selector)
        }

        return iconList
    }

    /**
     * For a non-Flip controller, passes its right action controller if there is one, and otherwise
     * null. When there is no controller, it also passes null. A FlipFragment leaves the activity's
     * action button as it is.
     */
    private fun initActionButton() {
        if (currentViewController != null && currentViewController?.action != "FlipFragment") {
            if (currentViewController?.getRightActionViewController(activity?.applicationContext) != null)
                (activity as MainActivity).initActionButton(currentViewController!!.getRightActionViewController(activity?.applicationContext))
            else if(currentViewController?.action != "FlipFragment")
                (activity as MainActivity).initActionButton(null)
        } else if(currentViewController?.action != "FlipFragment")
            (activity as MainActivity).initActionButton(null)
    }

    /**
     * Uses the current controller's title. FlipFragment pages leave the toolbar unchanged.
     */
    private fun setToolbarTitle() {
        if(currentViewController?.action != "FlipFragment")
            (activity as MainActivity).setToolbarTitle(null, currentViewController?.getTitle(activity))
    }

}
