/*
 * Turns a short class name into the fully qualified name of an app screen, or returns null when
 * the name is not recognised. One lazily created instance fills a list of accepted simple names at
 * construction. getAction returns a name that already contains the app's package unchanged. For a
 * registered name, it builds the package path: by sub-package when the name contains "Activity",
 * and by sub-package or by a shared viewer class when it contains "Fragment".
 */
package fr.solrivo.smartguide.utils

import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.activity.SplashActivity
import fr.solrivo.smartguide.ui.activity.TwoStepsPackageActivity
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity
import fr.solrivo.smartguide.ui.activity.minor.NavbarActivity
import fr.solrivo.smartguide.ui.fragment.GenericListFragment
import fr.solrivo.smartguide.ui.fragment.KeypadPOIFragment
import fr.solrivo.smartguide.ui.fragment.ListPOIFragment
import fr.solrivo.smartguide.ui.fragment.ListPOISearchFragment
import fr.solrivo.smartguide.ui.fragment.ListRelatedPOIFragment
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment
import fr.solrivo.smartguide.ui.fragment.MapFragment
import fr.solrivo.smartguide.ui.fragment.MapGPSFragment
import fr.solrivo.smartguide.ui.fragment.MapboxFragment
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment
import fr.solrivo.smartguide.ui.fragment.POICarouselFragment
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment
import fr.solrivo.smartguide.ui.fragment.POIVideoFragment
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment
import fr.solrivo.smartguide.ui.fragment.POIWebViewFragment
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment
import fr.solrivo.smartguide.ui.fragment.TagFilterFragment
import fr.solrivo.smartguide.ui.fragment.VideoFragment
import fr.solrivo.smartguide.ui.fragment.WebViewFragment
import fr.solrivo.smartguide.ui.fragment.container.FlipFragment
import fr.solrivo.smartguide.ui.fragment.container.TabFragment
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment

/**
 * The private constructor makes getInstance the only way to get an instance. The first call
 * creates it, and later calls return the same object.
 */
class ActionFinder private constructor() {

    /**
     * getAction resolves only names that appear in this list.
     */
    private val classes = ArrayList<String>()

    companion object {
        private var instance: ActionFinder? = null
        @JvmStatic
        fun getInstance(): ActionFinder {
            if (instance == null)
                instance = ActionFinder()
            return instance!!
        }
    }

    init {
        classes.add(KeypadPOIFragment::class.java.simpleName)
        classes.add(ListPOIFragment::class.java.simpleName)
        classes.add(ListPOISearchFragment::class.java.simpleName)
        classes.add(ListRelatedPOIFragment::class.java.simpleName)
        classes.add(MapBeaconFragment::class.java.simpleName)
        classes.add(MapboxFragment::class.java.simpleName)
        classes.add(MapFragment::class.java.simpleName)
        classes.add(MapGPSFragment::class.java.simpleName)
        classes.add(MediaImageFragment::class.java.simpleName)
        classes.add(POICarouselFragment::class.java.simpleName)
        classes.add(POIFatherSonsFragment::class.java.simpleName)
        classes.add(POIWebViewFragment::class.java.simpleName)
        classes.add(VideoFragment::class.java.simpleName)
        classes.add(WebViewFragment::class.java.simpleName)
        classes.add(TabFragment::class.java.simpleName)
        classes.add(FlipFragment::class.java.simpleName)
        classes.add(PanoramaFragment::class.java.simpleName)
        classes.add(SelfieFragment::class.java.simpleName)
        classes.add(POIVideoFragment::class.java.simpleName)
        classes.add(GenericListFragment::class.java.simpleName)
        classes.add(TagFilterFragment::class.java.simpleName)

        // These three names are registered as plain strings rather than class references.
        // getAction maps all of them to POIViewerFragment's name.
        classes.add("POIShortTextFragment")
        classes.add("POILongTextFragment")
        classes.add("POIFullScreenFragment")

        classes.add(SplashActivity::class.java.simpleName)
        classes.add(TwoStepsPackageActivity::class.java.simpleName)
        classes.add(IntroductionActivity::class.java.simpleName)
        classes.add(NavbarActivity::class.java.simpleName)
        classes.add(BaseActivity::class.java.simpleName)
        classes.add(MainActivity::class.java.simpleName)
        classes.add(BatteryActivity::class.java.simpleName)
    }

    /**
     * Examples: "MapFragment" gives "fr.solrivo.smartguide.ui.fragment.MapFragment".
     * "BatteryActivity" gives "fr.solrivo.smartguide.ui.activity.minor.BatteryActivity".
     * "POIShortTextFragment" gives POIViewerFragment's full name. An unregistered name such as
     * "Foo" gives null.
     */
    fun getAction(className: String) : String? {
        // This is a substring test, so any name containing the prefix is returned as-is without
        // being checked against the list.
        if (className.contains("fr.solrivo.smartguide"))
            return className
        for(s in classes) {
            // The comparison is exact and case-sensitive. A fully qualified or differently cased
            // name does not match here.
            if (className == s) {
                // The "Activity" test runs before the "Fragment" test, so a name containing both
                // words gets an activity package.
                if (className.contains("Activity")) {
                    return when (s) {
                        "PagerTabActivity", "ListActivity" -> MainActivity::class.java.name
                        "BatteryActivity", "IntroductionActivity", "NavbarActivity" ->
                            "fr.solrivo.smartguide.ui.activity.minor." + s
                        "BaseActivity" -> "fr.solrivo.smartguide.ui.activity.base." + s
                        else -> "fr.solrivo.smartguide.ui.activity.$s"
                    }
                } else if (className.contains("Fragment")){
                    // Container fragments and the selfie fragment live in their own sub-packages.
                    // Every other registered fragment is placed directly under the fragment
                    // package.
                    return when (s) {
                        "POILongTextFragment", "POIShortTextFragment", "POIFullScreenFragment" -> POIViewerFragment::class.java.name
                        "TabFragment", "FlipFragment" -> "fr.solrivo.smartguide.ui.fragment.container.$s"
                        "SelfieFragment" -> "fr.solrivo.smartguide.ui.fragment.selfie.$s"
                        else -> "fr.solrivo.smartguide.ui.fragment.$s"
                    }
                }
            }
        }
        // Reached when the name has no app-package prefix and matches no registered entry.
        return null
    }
}
