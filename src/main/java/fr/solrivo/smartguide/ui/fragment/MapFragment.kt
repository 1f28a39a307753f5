/*
 * Shows a tour's map, or one POI's map, as a zoomable tiled view with pins and callouts, inside a
 * fragment. onCreateView inflates the layout, then runs initDesign and then initContentViews, in
 * that order, since initDesign sets the background color and the static callout styles that
 * initContentViews and the map view use. initContentViews reads a ViewControllerDescription from
 * the arguments, picks the map and its media, sets up tiles, scale and bounds on SMAMapView, and
 * places pins through addPin. While resumed, the fragment is registered with AppContent as a tour
 * listener and rebuilds its pins when the tour changes. Tapping a callout asks MainActivity to
 * swap in the POI's own view controller.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.qozix.tileview.widgets.ZoomPanLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.content.Tour
import fr.solrivo.smartguide.data.content.TourChangedListener
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.map.SMAMapView
import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMADrawable
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

/**
 * Open, and a TourChangedListener so AppContent can call onTourChangedListener while it is
 * registered.
 */
open class MapFragment : BaseFragment(), TourChangedListener {

    //region Members variables

    protected var viewController: ViewControllerDescription? = null
    /**
     * Root view inflated in onCreateView; every findViewById here goes through it, so initDesign
     * and initContentViews only find children after inflation.
     */
    private var currentView: View? = null

    protected var currentTour: Tour? = null
    /**
     * Taken from the controller's global_tour description, and reused by onTourChangedListener to
     * reload currentTour.
     */
    var tourIdx: Int = 0
    /**
     * Density bucket passed to SMADrawable.density for pins and the disclosure icon: a dp below 2
     * gives 1, exactly 2 gives 3, anything else gives 5 (for example 1.5 gives 1 and 2.5 gives 5).
     */
    protected var density: Int = 0

    protected var map: Map? = null
    /**
     * With exactly three entries, points 0 and 2 set geographic bounds and pins use lng/lat;
     * otherwise pins use x/y in unit bounds.
     */
    private var calibrationPoints: List<Map.CalibrationPoint>? = null
    /**
     * SMA Map view.
     * @return SMA Map view.
     */
    protected var mapView: SMAMapView? = null

    /**
     * Layout R.id.map_background, which also holds the filter bar and its result text.
     */
    protected var background: RelativeLayout? = null
    /**
     * Media of the chosen map; supplies the full pixel size and the file name prefix of the tile
     * levels.
     */
    private var mediaMap: Media? = null

    /**
     * Keeps the bounds set in initContentViews and replaces only the pins and the filter bar
     * state.
     */
    override fun onTourChangedListener() {
        currentTour = AppContent.instance?.getTour(tourIdx)
        // A map opened from a POI cartel keeps that POI's single pin, with no filter bar.
        if (viewController?.getDescription(resourceString(R.string.poi_poi_idx)) != null) return
        mapView?.resetPins()
        // Rebuilds every pin for the newly selected tour as initContentViews places the tour's
        // pins (lng/lat on a calibrated map, x/y otherwise).
        for (poiIdx in currentTour!!.pois_idx) {
            addPin(poiIdx, if (calibrationPoints?.size == 3) "fromStructureCalibrated" else "fromStructureOther")
        }
        // With active tags and, for example, 4 POIs, the plural MATCHING_RESULT is picked for
        // quantity 4 and formatted with 4.
        val poiCount = currentTour?.pois_idx?.size

        if (!(AppContent.instance!!.activeTags == null || AppContent.instance!!.activeTags!!.isEmpty()) && poiCount != null) {
            (background?.findViewById<View>(R.id.filter_result_text) as TextView).text =
                requireActivity().resources.getQuantityString(
                    R.plurals.MATCHING_RESULT,
                    poiCount,
                    poiCount
                )
            // Set visible explicitly, because an earlier tour may have left the bar hidden by the
            // else branch.
            background?.findViewById<View>(R.id.filter_bar)?.visibility = View.VISIBLE
        } else {
            background?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
        }
    }

    //endregion
    //region Overrides method

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so tour changes reach the fragment only
        // while it is resumed.
        AppContent.instance?.addTourChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        AppContent.instance?.removeTourChangedListener(this)
    }

    override fun initContentViews() {
        if(arguments!=null){
            // The argument must be a ViewControllerDescription; any other serializable type fails
            // this cast.
            viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        background = currentView?.findViewById(R.id.map_background)
        // BACKGROUND must already be a color string that Color.parseColor accepts; initDesign may
        // have replaced the white default from a style or the controller.
        background?.setBackgroundColor(Color.parseColor(BACKGROUND))

        // A fragment created without "extra_view_controller" has no view controller: it keeps the
        // default here and builds no map below.
        if (!(viewController?.getDescription(resourceString(R.string.map_hide_button_player)) == null)) {
            // Stored, then handed to every POI view controller opened from a callout.
            hideMapButtonInPlayer = viewController?.getDescription(
                resourceString(R.string.map_hide_button_player)
            ) as Boolean
        }

        if (viewController != null) {
            // The global_tour description must be an Int.
            tourIdx = viewController!!.getDescription(resourceString(R.string.global_tour)) as Int
            currentTour = AppContent.instance?.getTour(tourIdx)
            // Open Map from assistant : get current Map
            map = AppContent.instance?.getMap(currentTour!!.map_idx)

            // Open Map from POI Cartel
            if (!(viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null)) {
                // A POI index in the controller means the map was opened from that POI's cartel,
                // so the POI's own map replaces the tour map.
                val poiIdx = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int
                map = AppContent.instance?.getPOI(poiIdx)?.let {
                    AppContent.instance?.getMap(it.mapIdx)
                }
            }

            // The map's media_role points to the image media whose size and file name drive the
            // tiles.
            mediaMap = AppContent.instance?.getMedia(map!!.media_role.media_idx)
            // Result count
            val poiCount = currentTour?.pois_idx?.size
            // Without active tags the bar is hidden; with them, only its text is set and its
            // visibility is left as the layout has it.
            if (!(AppContent.instance!!.activeTags == null || AppContent.instance!!.activeTags!!.isEmpty()) && poiCount != null) {
                (background?.findViewById<View>(R.id.filter_result_text) as TextView).text =
                    requireActivity().resources.getQuantityString(
                        R.plurals.MATCHING_RESULT,
                        poiCount,
                        poiCount
                    )
            } else {
                background?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
            }
            val dp = Utils.getDp(activity!!)
            density = if (dp < 2) 1 else if (dp == 2f) 3 else 5
            mapView = currentView?.findViewById(R.id.map)
            // Get the map
            mapView!!.init(mediaMap!!.full_width, mediaMap!!.full_height,
                object : BitmapProviderListener {
                    // Tiles and pin images come from assetManager by file name; the context is not
                    // used.
                    override fun getDrawable(filenameDrawable: String?, context: Context): SMADrawable? {
                        return assetManager.getDrawable(filenameDrawable)
                    }
                },
                object : MapCalloutClickListener {
                    // Only acts when the map was not opened from a POI cartel; it wraps the tapped
                    // POI in a RestrictedTourPOI for the current tour and opens its view
                    // controller.
                    override fun onCalloutClick(pinIdx: Int) {
                        // Not from cartel POI ?
                        if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                            val poiCartel = AppContent.instance?.getPOI(pinIdx)
                            if (poiCartel != null) {
                                val poiRestricted = RestrictedTourPOI(poiCartel, tourIdx)
                                // Defaults to a slide with no POI list; when
                                // display_poi_bottom_bar is true, the tour's POI indices are
                                // passed for the bottom bar and a fade is used.
                                var fragAnimation: FragmentAnimation = FragmentAnimation.SLIDE_RIGHT
                                var pois: MutableList<Int>? = null

                                if(viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar))!=null){
                                    val displayBottomTourBar : Boolean = viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean
                                    if(displayBottomTourBar) {
                                        pois = currentTour!!.pois_idx
                                        fragAnimation = FragmentAnimation.FADE
                                    }
                                }
                                (activity as MainActivity).replaceFragment(
                                    StructureManager.getPOIViewController(
                                        requireContext(),
                                        poiRestricted.title,
                                        poiRestricted.player_type,
                                        poiRestricted.tour_idx,
                                        poiRestricted.idx,
                                        hideMapButtonInPlayer,
                                        pois
                                    ), null, fragAnimation
                                )
                            }
                        }
                    }

                    // Loaded from a fixed asset and scaled by the density bucket; the !! throws if
                    // the asset is not found.
                    override val calloutDisclosureDrawable: Drawable?
                        get() = assetManager.getDrawable("map_disclosure.png")!!.density(density)
                })

            // Probes for one tile named filename + "_100_01.png" to choose the extension for all
            // detail levels; without it, ".jpg" is used.
            if (assetManager.getInputStream(mediaMap!!.filename + "_100_01.png") != null) {
                mapView!!.addDetailLevels(mediaMap!!.filename, ".png")
            } else {
                mapView!!.addDetailLevels(mediaMap!!.filename, ".jpg")
            }
            // Allow a 3x Zooming according to the given size
            mapView!!.setScaleLimits(0f, 3.0f)
            //Map fill mode
            if(viewController!=null) {
                // map_fill_mode 0 selects FIT and 1 selects FILL; any other value, or no value,
                // leaves the view's default mode.
                if (viewController!!.getDescription(resourceString(R.string.map_fill_mode)) !=null) {
                    val description = viewController!!.getDescription(resourceString(R.string.map_fill_mode)) as Int
                    if(description==0){
                            mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
                    }
                    else if(description==1){
                        mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL)
                    }
                }
            }else{
                mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
            }
            // Requests scale 0, so the map opens at the smallest scale the scale limits and the
            // minimum scale mode allow.
            mapView!!.setScale(0f)
            // Set calibration
            calibrationPoints = ArrayList()
            // The points of the chosen map; the ArrayList assigned just above is replaced here.
            calibrationPoints = map!!.calibrationPoints
            //If we dont open the map from a POI cartel, we build the map with the tour POI's
            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                if(calibrationPoints != null && calibrationPoints!!.size == 3) {
                    val coord1 = calibrationPoints!![0]
                    val coord2 = calibrationPoints!![2]

                    // Point 0 gives the first lng/lat pair and point 2 the second; point 1 is not
                    // read here.
                    mapView!!.defineBounds(coord1.lng, coord1.lat, coord2.lng, coord2.lat)
                    for (idx_poi in currentTour!!.pois_idx) {
                        addPin(idx_poi, "fromStructureCalibrated")
                    }
                } else {
                    // Unit bounds put x/y values in a 0 to 1 range across the image, so a point at
                    // 0.5, 0.5 lands at its center.
                    mapView!!.defineBounds(0.0, 0.0, 1.0, 1.0)
                    for (idx_poi in currentTour!!.pois_idx) {
                        addPin(idx_poi, "fromStructureOther")
                    }
                }
            }
            else{
                // if we open the map from a poi cartel, we only show the one from this Cartel
                background?.findViewById<RelativeLayout>(R.id.filter_bar)?.visibility = View.GONE
                if(calibrationPoints != null && calibrationPoints!!.size == 3){
                    val coord1 = calibrationPoints!![0]
                    val coord2 = calibrationPoints!![2]
                    mapView!!.defineBounds(coord1.lng, coord1.lat, coord2.lng, coord2.lat)
                    // The POI index must be an Int, as in the earlier read.
                    val poiIndex = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int

                    addPin(poiIndex, "fromPOICalibrated")
                }
                else{
                    mapView!!.defineBounds(0.0, 0.0, 1.0, 1.0)
                    val poiIndex = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int

                    addPin(poiIndex, "fromPOIOther")
                }


            }
        }
    }

    /**
     * The version string selects three things: the map the point is read from (the POI's own map
     * for fromPOI versions, the tour map for fromStructure versions), lng/lat for Calibrated
     * versions or x/y otherwise, and the title. Unknown versions fall back to the POI's own map,
     * x/y and title.
     */
    private fun addPin(poiIdx: Int, version: String) {
        val poi = AppContent.instance?.getPOI(poiIdx)
        var drawable: SMADrawable? = null
        val point: Map.MapPoint? = when(version) {
            "fromPOICalibrated", "fromPOIOther" -> {
                poi!!.mapPoint(poi!!.mapIdx)
            }
            "fromStructureCalibrated", "fromStructureOther" -> {
                poi!!.mapPoint(
                    currentTour!!.map_idx)
            }
            else -> {
                poi!!.mapPoint(
                    poi!!.mapIdx)
            }
        }

        // A POI with no point for that map gets no pin and no callout.
        if (point != null) {
            val ds: DoubleArray = when (version) {
                "fromPOICalibrated" -> {
                    doubleArrayOf(
                        point.map_lng,
                        point.map_lat
                    )
                }
                "fromStructureCalibrated" -> {
                    doubleArrayOf(
                        point.map_lng,
                        point.map_lat
                    )
                }
                "fromPOIOther" -> {
                    doubleArrayOf(
                        point.map_x,
                        point.map_y
                    )
                }
                "fromStructureOther" -> {
                    doubleArrayOf(
                        point.map_x,
                        point.map_y
                    )
                }
                else ->
                    doubleArrayOf(
                        point.map_x,
                        point.map_y
                    )
            }

            // Pins built from the tour use getTitleCartel; a single POI's pin uses title.
            val title: String = when (version) {
                "fromPOICalibrated" -> poi!!.title
                "fromStructureCalibrated" -> poi!!.getTitleCartel()
                "fromPOIOther" -> poi!!.title
                "fromStructureOther" -> poi!!.getTitleCartel()
                else -> poi!!.title
            }

            // pin_media_idx 0 selects the default map_pin.png; any other value builds the name
            // from the index, so 12 gives media12.png. A missing asset falls back to the null
            // drawable.
            if (point.pin_media_idx == 0) {
                mapView!!.addPin(
                    ds[0],
                    ds[1],
                    assetManager.getDrawable("map_pin.png")?.density(density)
                        ?: drawable, title, poi!!.idx
                )
            } else {
                mapView!!.addPin(
                    ds[0],
                    ds[1],
                    assetManager.getDrawable("media" + point.pin_media_idx + ".png")?.density(density)
                        ?: drawable, title, poi!!.idx
                )
            }
            // For a single POI, the callout opens at once at the pin's coordinates with the cartel
            // title; post queues this to run after the current initialization returns.
            if (version == "fromPOICalibrated" || version == "fromPOIOther") {
                mapView!!.post {
                    mapView!!.showCallout(
                        viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int,
                        currentView?.context,
                        ds,
                        poi!!.getTitleCartel(),
                        false
                    )
                }
            }

        }
    }

    /**
     * Reads a class style by classPath (onCreateView passes the simple name), falling back to the
     * full class name, then applies the view controller's values after it, so the controller wins.
     * Callout colors and the disclosure file are written to static fields on SMAMapView, which
     * every map view shares.
     */
    override fun initDesign(classPath: String) {
        var style = AppStructure.instance?.getClassStyleDescription(classPath)
        if (style == null) {
            style = AppStructure.instance?.getClassStyleDescription(this.javaClass.name)
        }
        if (style != null) {
            if (style.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                SMAMapView.BACKGROUND_MAP_CALLOUT = style.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }
            if (style.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                SMAMapView.COLOR_MAP_CALLOUT_TEXT = style.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }
            if (style.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = style.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }
            if (style.getDescription(resourceString(R.string.media_bkg)) != null) {
                BACKGROUND = style.getDescription(resourceString(R.string.media_bkg)) as String
            }
        }
        // Read here as well, because initDesign runs before initContentViews.
        if (arguments != null) {
            viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        if (viewController != null) {
            if (mapView == null) {
                // Looked up early so mapView is set before initContentViews assigns it again.
                mapView = currentView?.findViewById(R.id.map)
            }
            if (viewController!!.getDescription(resourceString(R.string.media_bkg)) != null) {
                BACKGROUND = viewController!!.getDescription(resourceString(R.string.media_bkg)) as String
            }
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                SMAMapView.BACKGROUND_MAP_CALLOUT = viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                SMAMapView.COLOR_MAP_CALLOUT_TEXT =  viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }
            if (viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }

        }
    }

    //endregion
    //region Constructors

    companion object {
        /**
         * Created without arguments, the fragment has no view controller, so initContentViews
         * builds no map.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    //endregion
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must come before the two init calls, which find their views through currentView.
        currentView = inflater.inflate(R.layout.fragment_map_view, container, false)
        initDesign(this.javaClass.simpleName)
        initContentViews()

        return currentView
    }

    private var hideMapButtonInPlayer: Boolean = false
    /**
     * Default white; initDesign may replace it before initContentViews parses it.
     */
    private var BACKGROUND: String = "#FFFFFF"
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A landscape change requests portrait orientation again for the activity.
        if (newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }


}
