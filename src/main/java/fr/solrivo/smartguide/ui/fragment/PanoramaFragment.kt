/*
 * Shows a panorama image twice side by side in a horizontal scroll view, pins the points of
 * interest of the selected tour on both copies, and wraps scrolling so the picture seems endless.
 * onCreate reads the view controller from the arguments and picks the mode: with a POI index, only
 * that POI is pinned and its callout opens at once; without one, every tour POI is pinned and
 * tapping a pin's callout starts the POI player. onCreateView resolves tour, map and media,
 * applies style overrides and loads the images, then waits for the first layout, whose measured
 * container size drives pin placement, the initial scroll and wrapping. Pin taps, container taps
 * and the callout share calloutView, calloutVisible, currentPoi and currentTour, so that one
 * callout shows at a time.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.panorama.CalloutView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import java.util.Objects

class PanoramaFragment : BaseFragment() {

    // region Design

    private var FILE_MAP_CALLOUT_DISCLOSURE: String = "map_disclosure.png"
    /**
     * Asset name of the pin image; each pin and its duplicate load it separately through
     * assetManager.
     */
    private var FILE_MAP_PIN: String = "map_pin.png"

    // endregion

    // region View

    private var view: LinearLayout? = null

    // endregion

    // region Data

    private var viewController: ViewControllerDescription? = null
    /**
     * Set in init; its scroll position is written by the initial positioning, by loop and by
     * showCallout.
     */
    private var scrollView: HorizontalScrollView? = null
    /**
     * POI and tour indices of the last tapped pin, read when the callout is tapped; both start at
     * 0.
     */
    private var currentPoi: Int = 0
    private var currentTour: Int = 0
    /**
     * True in map mode; onCreate sets it false when the view controller carries a POI index, which
     * limits pins to that POI, opens its callout at once and hides the callout arrow.
     */
    private var calloutActive = true
    /**
     * Tracks whether calloutView is in the container, so taps can remove it before another one is
     * added.
     */
    private var calloutVisible: Boolean = false
    /**
     * Forwarded to the POI view controller when the callout starts the player.
     */
    private var hideMapButtonInPlayer = false
    // endregion

    // region Views

    private var calloutView: CalloutView? = null

    // endregion

    // region Content Views

    override fun initContentViews() {
        if (arguments != null) {
            // Runs from onCreateView only after viewController was checked non-null; the value is
            // read as a Boolean.
            if (viewController!!.getDescription(resourceString(R.string.map_hide_button_player)) != null) {
                hideMapButtonInPlayer = viewController?.getDescription(resourceString(R.string.map_hide_button_player)) as Boolean
            }
        }
    }

    // endregion

    // region Design Management

    override fun initDesign(classPath: String) {
        // Screen description
        var screenDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)
        // Class description
        if (screenDescription == null) {
            // Falls back to the fully qualified class name when no style is registered under the
            // given path, which onCreateView passes as the simple name.
            screenDescription = AppStructure.getInstance()?.getClassStyleDescription(javaClass.name)
        }
        // Retrieve screen description
        if (screenDescription != null) {
            // Callout background color
            if (screenDescription.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                // These values are set on the CalloutView class rather than on an instance, so
                // they affect every callout built afterwards.
                CalloutView.MAP_CALLOUT_BACKGROUND = screenDescription.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }
            // Callout text color
            if (screenDescription.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                CalloutView.MAP_CALLOUT_COLOR_TEXT = screenDescription.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }
            // Callout stroke color
            if (screenDescription.getDescription(resourceString(R.string.map_color_pin_stroke)) != null) {
                CalloutView.MAP_CALLOUT_COLOR_STROKE = screenDescription.getDescription(resourceString(R.string.map_color_pin_stroke)) as String
            }
            // Callout disclosure file
            if (screenDescription.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                FILE_MAP_CALLOUT_DISCLOSURE = screenDescription.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }
            // Pano pin file
            if (screenDescription.getDescription(resourceString(R.string.map_file_pin_pano)) != null) {
                FILE_MAP_PIN = screenDescription.getDescription(resourceString(R.string.map_file_pin_pano)) as String
            }
        }
        // View Controller
        if (arguments != null) {
            // Read again from the arguments; because these checks run after the screen style ones,
            // a key defined in both ends with the view controller value.
            viewController = arguments!!.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        if (viewController != null) {
            // Callout background color
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                CalloutView.MAP_CALLOUT_BACKGROUND = viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }
            // Callout text color
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                CalloutView.MAP_CALLOUT_COLOR_TEXT = viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }
            // Callout stroke color
            if (viewController!!.getDescription(resourceString(R.string.map_color_pin_stroke)) != null) {
                CalloutView.MAP_CALLOUT_COLOR_STROKE = viewController!!.getDescription(resourceString(R.string.map_color_pin_stroke)) as String
            }
            // Callout disclosure file
            if (viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                FILE_MAP_CALLOUT_DISCLOSURE = viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }
            // Pano pin file
            if (viewController!!.getDescription(resourceString(R.string.map_file_pin_pano)) != null) {
                FILE_MAP_PIN = viewController!!.getDescription(resourceString(R.string.map_file_pin_pano)) as String
            }
        }
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calloutActive = true
        if (arguments != null) {
            viewController = arguments!!.getSerializable("extra_view_controller") as ViewControllerDescription?
            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) != null) {
                // Any non-null POI index switches to single-POI mode, whatever its value.
                calloutActive = false
            }
        }
    }

    /**
     * Only the bare inflated layout is returned when viewController or the media is absent; the !!
     * on tour and map throw when either lookup returns null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Get view
        view = inflater.inflate(R.layout.fragment_panorama, container, false) as LinearLayout
        // Get current tour
        if (viewController != null) {
            val selectedTour = viewController!!.getDescription(resourceString(R.string.global_tour)) as Int
            val tour = AppContent.getInstance()!!.getTour(selectedTour)
            val map = AppContent.getInstance()!!.getMap(tour!!.map_idx)
            val media = AppContent.getInstance()!!.getMedia(map!!.media_role.media_idx)
            // Design, content settings and images are all set up only when the map's media is
            // found.
            if (media != null) {
                // INIT DESIGN
                initDesign(javaClass.simpleName)
                // INIT CONTENT VIEWS
                initContentViews()
                // Init
                init(media.filename)
            }
        }
        // View
        return view
    }

    // endregion

    // region Panorama properties

    private fun init(filename: String) {
        // Observer
        view!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first call because the measured size is needed once, and adding
                // pins requests a new layout that would otherwise run this again and add duplicate
                // pins.
                view!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val container = view!!.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
                // Positions below treat the measured width as two equal panorama copies, each
                // totalX / 2 wide.
                initPanorama(container.measuredWidth, container.measuredHeight)
            }
        })
        // Scroll view
        scrollView = view!!.findViewById(R.id.fragment_panorama_scroll_view) as HorizontalScrollView
        // Container
        val container = view!!.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
        // A tap on empty panorama area closes an open callout; pins and the callout have their own
        // listeners.
        container.setOnClickListener {
            if (calloutVisible) {
                container.removeView(calloutView)
                calloutVisible = false
            }
        }
        // Images
        val imageLeft = view!!.findViewById<ImageView>(R.id.imageLeft)
        val imageRight = view!!.findViewById<ImageView>(R.id.imageRight)
        val imageName = Utils.getImageNameToLoad(filename, 5, assetManager)
        val drawable = assetManager.getDrawable(imageName)!!
        // The same drawable goes on both image views, giving the two identical copies that the
        // wrap jump relies on.
        imageLeft.setImageDrawable(drawable)
        imageRight.setImageDrawable(drawable)
        // adjustViewBounds keeps each image's aspect ratio, so the container's width follows the
        // picture.
        imageLeft.adjustViewBounds = true
        imageRight.adjustViewBounds = true
    }

    /**
     * Pins are placed before scrolling; in single-POI mode initPOIs already scrolls through
     * showCallout, and the assignment below then replaces that value.
     */
    private fun initPanorama(totalX: Int, totalY: Int) {
        // POIs
        initPOIs(totalX, totalY)
        // Scroll Position
        // Map
        if (calloutActive) {
            // Map mode starts at the middle of the container, where the first copy ends and the
            // second begins, away from both wrap zones.
            scrollView!!.scrollX = totalX / 2
        }
        // POI
        else {
            // POI
            val poi = AppContent.getInstance()!!.getPOI(viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int)
            // Point
            val point = poi!!.map_points[0]
            // map_x is a fraction of one copy's width, as initPOIs multiplies it by totalX / 2;
            // only the POI's first map point is used here.
            val scrollX = point.map_x
            // Screen Size
            val winManager = activity!!.windowManager
            val display = winManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            // Position
            if (scrollX <= 0.5) {
                scrollView!!.scrollX = (totalX / 2 + scrollX * (totalX / 2)).toInt() - size.x / 2 + 25
            } else {
                scrollView!!.scrollX = (totalX / 2 * scrollX).toInt() - size.x / 2 + 25
            }
        }
        // Scroll animation
        scrollView!!.isSmoothScrollingEnabled = true
        // OnScrollChangeListener needs API 23, so older versions read scrollX from the view tree's
        // scroll callback, using the same thresholds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView!!.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    // The outer quarters at each end act as wrap zones. Once past three quarters
                    // of the width, the view jumps back by half the width to the same spot on the
                    // first copy. For example, with totalX = 4000, scrollX 3100 triggers loop(0)
                    // to 1100. Moving by exactly half keeps the picture the same because the two
                    // copies are identical.
                    if (scrollX > totalX - totalX / 4) {
                        loop(0, totalX)
                    } else if (scrollX < totalX / 4) {
                        loop(1, totalX)
                    }
                }
            })
        } else {
            scrollView!!.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    val scrollX = scrollView!!.scrollX
                    if (scrollX > totalX - totalX / 4) {
                        loop(0, totalX)
                    } else if (scrollX < totalX / 4) {
                        loop(1, totalX)
                    }
                }
            })
        }
    }

    /**
     * Setting scrollX fires the scroll listener again, but a jump from either wrap zone lands
     * inside the middle half, so no second jump follows.
     */
    private fun loop(direction: Int, totalX: Int) {
        when (direction) {
            // Direction 0 comes from the right wrap zone and moves back by totalX/2. Direction 1
            // comes from the left wrap zone and moves forward by totalX/2. Any other value leaves
            // the scroll position unchanged.
            0 -> scrollView!!.scrollX -= totalX / 2
            1 -> scrollView!!.scrollX += totalX / 2
        }
    }

    // endregion

    // region Layout

    private fun initPOIs(totalX: Int, totalY: Int) {
        // Tour
        val selectedTour = viewController!!.getDescription(resourceString(R.string.global_tour)) as Int
        val tour = AppContent.getInstance()!!.getTour(selectedTour)
        // Container
        val container = view!!.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
        // Loop
        for (poisIdx in tour!!.pois_idx) {
            // Only the requested POI
            if (!calloutActive) {
                // Single-POI mode skips every tour POI except the one named in the view
                // controller.
                val selectedPoi = viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int
                if (poisIdx != selectedPoi) {
                    continue
                }
            }
            // POI
            val poi = AppContent.getInstance()!!.getPOI(poisIdx)
            if (poi!!.map_points.size > 0) {
                // Map Point
                for (mapPoint in poi.map_points) {
                    // Map Point belongs to the map of the tour
                    if (mapPoint.map_idx == tour.map_idx) {
                        // Position
                        val layoutImage1 = ImageView(activity!!.applicationContext)
                        // Pins are 25dp squares whose top-left corner, not centre, is placed at
                        // the map point.
                        val width1: Int = Utils.dpToPx(activity!!.applicationContext, 25f)
                        val height1: Int = Utils.dpToPx(activity!!.applicationContext, 25f)
                        val params1 = RelativeLayout.LayoutParams(width1, height1)
                        val pinImage1 = assetManager.getDrawable(FILE_MAP_PIN)
                        layoutImage1.setImageDrawable(pinImage1)
                        val x = mapPoint.map_x
                        val y = mapPoint.map_y
                        // Example: totalX = 4000, totalY = 800, map_x = 0.3 and map_y = 0.5 give
                        // margins of 600 and 400; the duplicate below gets a left margin of 1.3 *
                        // 2000 = 2600.
                        params1.setMargins((x * (totalX / 2)).toInt(), (y * totalY).toInt(), 0, 0)
                        layoutImage1.layoutParams = params1
                        // Duplicated point
                        val layoutImage2 = ImageView(activity!!.applicationContext)
                        val width2: Int = Utils.dpToPx(activity!!.applicationContext,25f)
                        val height2: Int = Utils.dpToPx(activity!!.applicationContext,25f)
                        val params2 = RelativeLayout.LayoutParams(width2, height2)
                        val pinImage2 = assetManager.getDrawable(FILE_MAP_PIN)
                        layoutImage2.setImageDrawable(pinImage2)
                        val xx = mapPoint.map_x
                        val yy = mapPoint.map_y
                        // Adding one copy's width puts the twin pin at the same spot on the second
                        // image, so the pin stays reachable after a wrap jump.
                        params2.setMargins(((xx + 1) * (totalX / 2)).toInt(), (yy * totalY).toInt(), 0, 0)
                        layoutImage2.layoutParams = params2
                        // Add
                        container.addView(layoutImage1)
                        container.addView(layoutImage2)
                        // Callout
                        if (!calloutActive) {
                            // Opens the callout on whichever twin lies in the middle half: for x =
                            // 0.3 and totalX = 4000, that is the second pin at 2600 rather than
                            // the first at 600, which sits in the left wrap zone.
                            if (x < 0.5) {
                                showCallout(layoutImage2)
                            } else {
                                showCallout(layoutImage1)
                            }
                        }
                        // On click
                        layoutImage1.setOnClickListener {
                            // Callout
                            if (calloutVisible) {
                                container.removeView(calloutView)
                                calloutVisible = false
                            }
                            // Callout
                            currentPoi = poi.idx
                            currentTour = tour.idx
                            showCallout(layoutImage1)
                        }
                        layoutImage2.setOnClickListener {
                            // Callout
                            if (calloutVisible) {
                                container.removeView(calloutView)
                                calloutVisible = false
                            }
                            // Callout
                            currentPoi = poi.idx
                            currentTour = tour.idx
                            showCallout(layoutImage2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh CalloutView over the given pin; in single-POI mode the POI index comes from
     * the view controller instead of a pin tap, and the callout stays invisible until its own
     * width is measured.
     */
    private fun showCallout(view: View) {
        calloutVisible = true
        // Screen Size
        val winManager = activity!!.windowManager
        val display = winManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth = size.x
        // POI
        if (!calloutActive) {
            // Poi idx
            currentPoi = viewController?.getDescription(resourceString(R.string.poi_poi_idx)) as Int
        }
        // Poi
        val poi: POI? = AppContent.getInstance()!!.getPOI(currentPoi)
        // Center on current POI
        scrollView!!.scrollX = view.x.toInt() - screenWidth / 2
        // Container
        val container = this.view!!.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
        // Callout View
        calloutView = CalloutView(activity!!.applicationContext)
        // Callout View Params
        val width: Int = RelativeLayout.LayoutParams.WRAP_CONTENT
        // Height is fixed at 35dp, while the width wraps the title and the image.
        val height: Int =Utils.dpToPx(activity!!.applicationContext, 35f)
        val params = RelativeLayout.LayoutParams(width, height)
        // Margins
        val psnParams = view.layoutParams as RelativeLayout.LayoutParams
        // Image
        val calloutImage = calloutView!!.findViewById<ImageView>(R.id.callout_view_image)
        // Map mode shows the disclosure image; single-POI mode hides it and sets its width to
        // zero, so the callout narrows to the title.
        if (calloutActive) {
            val pinImage = assetManager.getDrawable(FILE_MAP_CALLOUT_DISCLOSURE)
            calloutImage.setImageDrawable(pinImage)
        } else {
            calloutImage.visibility = View.INVISIBLE
            calloutImage.layoutParams.width = 0
        }
        // Stays invisible until the layout listener below moves it, so it never appears at the
        // container's top-left first.
        calloutView!!.visibility = View.INVISIBLE
        calloutView!!.setDrawable()
        calloutView!!.setText(poi!!.title)
        // Add callout view
        container.addView(calloutView)
        // Observer
        val context = activity!!.applicationContext
        calloutView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Once only: setting the layout params lays the screen out again
                calloutView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Centres the callout over the pin and raises it 30dp above the pin's top: with a
                // leftMargin of 600, a 300 px callout and a pin that is 75 px wide, x = 600 - 150
                // + 37 = 487.
                val x = psnParams.leftMargin - calloutView!!.width / 2 + view.width / 2
                val y = psnParams.topMargin - Utils.dpToPx(context, 30f)
                params.setMargins(x, y, 0, 0)
                calloutView!!.layoutParams = params
                calloutView!!.visibility = View.VISIBLE
            }
        })
        // On click
        calloutView!!.setOnClickListener {
            // Acts only when both indices are positive; both start at 0 and are set by a pin tap.
            if (currentPoi > 0 && currentTour > 0) {
                // Play
                if (calloutActive) {
                    // Current tour
                    val tour = AppContent.getInstance()!!.getTour(currentTour)
                    // Play
                    (Objects.requireNonNull(activity) as MainActivity).replaceFragment(StructureManager.getPOIViewController(activity!!.applicationContext,
                                                                                    poi!!.title,
                                                                                    poi.player_type,
                                                                                    tour!!.idx,
                                                                                    poi.idx,
                                                                                    hideMapButtonInPlayer, null))
                }
                // Remove
                container.removeView(calloutView)
                // In single-POI mode the tap only closes the callout; in map mode the fragment is
                // first replaced by the POI player.
                calloutVisible = false
            }
        }
    }

    // endregion
}
