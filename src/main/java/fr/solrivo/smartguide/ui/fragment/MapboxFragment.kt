/*
 * Shows the points of interest of a tour, or one single POI, as pins on a Mapbox map, each with a
 * title callout, plus an optional button that centres the camera on the device's location.
 * onCreateView reads the view-controller description for the POI index, the player-button flag and
 * the tour index. initContentViews then asks for the map asynchronously, and onMapReady picks the
 * map record, places the camera, loads the style and adds the pins and callouts. Style ids carry
 * the POI index, so onMapClick can show a pin's callout or open its player, and
 * onTourChangedListener can remove the pins and draw them again. The MapView gets each lifecycle
 * call of the fragment, while permission results and location-engine callbacks feed the map's
 * location component.
 */
package fr.solrivo.smartguide.ui.fragment

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.content.Tour
import fr.solrivo.smartguide.data.content.TourChangedListener
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.map.callout.SampleCallout
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

class MapboxFragment : BaseFragment(), PermissionsListener, TourChangedListener, OnMapReadyCallback, MapboxMap.OnMapClickListener {

    /**
     * Map record chosen in onMapReady; it gives the start location and zoom, the style URL, and
     * the map index used to look up a single POI's point.
     */
    private var map: Map? = null
    private var mapView: MapView? = null
    private var mapboxMap: MapboxMap? = null
    private var permissionsManager: PermissionsManager? = null
    /**
     * Generated once per fragment instance; onMapReady looks this id up inside the MapView so the
     * locate button container is only added when it is not already there.
     */
    private val locateButtonId: Int = View.generateViewId()
    private var locationEngine: LocationEngine? = null
    private var callback: LocationChangeListeningFragmentLocationCallback? = null
    private var tour: Tour? = null
    /**
     * When set, the fragment is in single-POI mode: one pin with an always visible callout, no map
     * click listener, and a camera centred on that POI.
     */
    private var mapPoi: POI? = null
    /**
     * Filled by setMapPin so that onTourChangedListener can remove every marker source before the
     * pins are drawn again.
     */
    private var sources: MutableList<GeoJsonSource> = mutableListOf()
    private var viewController: ViewControllerDescription? = null
    /**
     * Becomes true once the fragment has been shown to the user; onStart then loads the map.
     */
    private var isFragmentVisible: Boolean = false
    private var isStarted: Boolean = false
    private var currentView: View? = null
    /**
     * POI index whose callout the last click revealed; a second click on the same index opens the
     * player, and a click that misses every pin clears it.
     */
    private var currentSelectedPoi: Int? = null
    /**
     * Handed to the POI view controller when onMapClick opens the player.
     */
    private var hideMapButtonInPlayer = false
    /**
     * Location updates are asked for every 10,000 ms.
     */
    private val DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L * 10L
    /**
     * 5 × 10,000 = 50,000 ms, so the engine may hold updates back and deliver up to five intervals
     * together.
     */
    private val DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Mapbox is initialised before the layout holding the MapView is inflated, because the
        // MapView needs the Mapbox instance to exist.
        Mapbox.getInstance(requireActivity(), "YOUR_MAPBOX_ACCESS_TOKEN")
        currentView = inflater.inflate(R.layout.fragment_mapbox, container, false)

        arguments?.let {
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription?
        }

        // The description value is cast to Int as a POI index; any other type throws a
        // ClassCastException.
        viewController?.getDescription(resourceString(R.string.poi_poi_idx))?.let {
            mapPoi = AppContent.getInstance()!!.getPOI(viewController?.getDescription(resourceString(R.string.poi_poi_idx)) as Int)
        }

        // viewController must be set by this point, so the fragment needs the
        // "extra_view_controller" argument or this line throws.
        viewController!!.getDescription(resourceString(R.string.map_hide_button_player))?.let {
            hideMapButtonInPlayer = viewController?.getDescription(resourceString(R.string.map_hide_button_player)) as Boolean
        }

        callback = LocationChangeListeningFragmentLocationCallback(this)
        mapView = currentView?.findViewById(R.id.map_view)
        // The tour index description is required: when it is absent, the cast of null to Int
        // throws.
        val tourIdx = viewController?.getDescription(resourceString(R.string.global_tour)) as Int
        tour = AppContent.getInstance()?.getTour(tourIdx)
        // Callout colours are set here, before any callout is built in onMapReady.
        this.initDesign(MapboxFragment::class.simpleName)
        return currentView
    }

    /**
     * The visible flag only ever turns on here; the map is requested only when the fragment is
     * also marked as started.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            isFragmentVisible = true
        }
        if (isFragmentVisible && isStarted) {
            initContentViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The MapView has to get onCreate before the map is requested and before its other
        // lifecycle calls.
        mapView?.onCreate(savedInstanceState)
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        this.mapboxMap?.uiSettings?.setAttributionEnabled(false)
        this.mapboxMap?.uiSettings?.setLogoEnabled(false)

        // With active tags, the filter bar shows the number of POIs in the tour; a tour of 7 POIs
        // gives the plural string for 7. Without tags, the bar is hidden.
        if (AppContent.getInstance() != null && !AppContent.getInstance()!!.activeTags.isEmpty()) {
            this.tour?.pois_idx?.size?.let {
                currentView?.findViewById<TextView>(R.id.filter_result_text)
                        ?.text = requireActivity().resources.getQuantityString(R.plurals.MATCHING_RESULT, it, it)
            }
        } else {
            currentView?.findViewById<RelativeLayout>(R.id.filter_bar)?.visibility = View.GONE
        }

        // Three cases pick the map. A POI with no map for the current tour's map uses the map it
        // has in the first tour that lists it, or no map if no tour does. A POI that does have one
        // uses it. Without a POI, the tour's own map is used.
        this.map = if (mapPoi != null && mapPoi!!.getMapIdxByCurrentTour(tour!!.map_idx) == null) {
            var actualTour = AppContent.getInstance()!!.tours.firstOrNull { it.pois_idx.contains(mapPoi!!.idx) }
            if (actualTour != null) {
                AppContent.getInstance()?.getMap(mapPoi!!.getMapIdxByCurrentTour(actualTour.map_idx))
            } else {
                null
            }
        } else if (mapPoi != null) {
            AppContent.getInstance()?.getMap(mapPoi!!.getMapIdxByCurrentTour(tour!!.map_idx))
        } else {
            AppContent.getInstance()?.getMap(tour!!.map_idx)
        }

        // A startZoom of -1 marks a zoom that is not set; in that case, or without a start
        // location, the camera is left where it is.
        if (map != null && map!!.startLocation != null && map!!.startZoom != -1) {
            this.mapboxMap?.cameraPosition = CameraPosition.Builder()
                    .target(map!!.startLocation)
                    .zoom(map!!.startZoom.toDouble())
                    .build()
        }

        // Pins are only added once the style has loaded. In tour mode the click listener is added
        // after them, so a click always finds the pin layers in place.
        this.mapboxMap?.setStyle(map?.urlMapboxSkinning, object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                enableLocationComponent(style)
                if (tour != null) {
                    this@MapboxFragment.setMapPins(tour!!, style)
                    if (mapPoi == null) {
                        mapboxMap.addOnMapClickListener(this@MapboxFragment)
                    }
                }
                currentView?.findViewById<ProgressBar>(R.id.map_loader)?.visibility = View.GONE
            }
        })

        // The MapView is moved into mapbox_container: the container is emptied first so it holds
        // only the map, with the locate button inside the map.
        if (currentView?.findViewById<LinearLayout>(R.id.mapbox_container) != null) {
            val mapboxContainer = currentView?.findViewById<LinearLayout>(R.id.mapbox_container)
            requireActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    if (mapView?.findViewById<RelativeLayout>(locateButtonId) == null) {
                        if (getLocateButton() != null) {
                            mapView?.addView(getLocateButton())
                        }
                    }
                    mapboxContainer?.removeAllViews()
                    mapboxContainer?.addView(mapView)
                }
            })
        }
    }

    /**
     * Every path returns true, so the click is always treated as handled by this listener.
     */
    override fun onMapClick(point: LatLng): Boolean {
        val style = mapboxMap?.style

        if (style == null) {
            return true
        } else {
            //Masquer tous les callouts avant de traiter le clic
            for (layer: Layer in style.layers) {
                if (layer.id.contains("callout-layer")) {
                    layer.setProperties(PropertyFactory.visibility(Property.NONE))
                }
            }

            // The tapped map position is turned into a screen point so the rendered features under
            // it can be queried; the first one that carries a poi_idx property is taken as the
            // tapped pin.
            val clickLocation = mapboxMap?.projection?.toScreenLocation(point)

            clickLocation?.let {
                val features = mapboxMap?.queryRenderedFeatures(it)
                val feature = features?.firstOrNull { it.getNumberProperty("poi_idx") != null }
                if (feature == null) {
                    currentSelectedPoi = null
                    return true
                }

                val currentStation = feature.getNumberProperty("poi_idx").toInt()
                val poi = AppContent.getInstance()?.getPOI(currentStation)
                // Only POIs that have a callout layer react to clicks; addCallout creates no layer
                // when the POI has no title.
                if (style.getLayer("callout-layer-$currentStation") != null && tour != null) {
                    if (currentSelectedPoi == null || currentSelectedPoi != currentStation || tour == null) {
                        // Premier clic : afficher le callout du POI
                        style.getLayer("callout-layer-$currentStation")?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                        currentSelectedPoi = currentStation
                    } else {
                        // Second clic sur le même POI : ouvrir le player
                        var poisIdx: List<Int>? = null
                        val animation: FragmentAnimation
                        // With display_poi_bottom_bar set to true, the player gets the tour's POI
                        // list and opens with a fade. Otherwise it gets no list and slides in from
                        // the right.
                        if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null) {
                            if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean) {
                                poisIdx = tour?.pois_idx
                                animation = FragmentAnimation.FADE
                            } else {
                                animation = FragmentAnimation.SLIDE_RIGHT
                            }
                        } else {
                            animation = FragmentAnimation.SLIDE_RIGHT
                        }
                        val restrictedTourPOI = RestrictedTourPOI(poi, tour!!.idx)
                        (requireActivity() as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireActivity(),
                                restrictedTourPOI.title, restrictedTourPOI.player_type, restrictedTourPOI.tour_idx, restrictedTourPOI.idx, hideMapButtonInPlayer, poisIdx),
                                null,
                                animation)
                        // Cleared after opening the player, so the next click on the same pin
                        // shows its callout again instead of opening the player twice.
                        currentSelectedPoi = null
                    }
                }
            }
            return true
        }
    }

    /**
     * In tour mode all pins are added before all callouts. Layers added later draw on top, so
     * every callout sits above every pin.
     */
    private fun setMapPins(tour: Tour, style: Style) {
        if (mapPoi == null) {
            tour.pois_idx?.let { it.forEach { setMapPin(tour, it, style) } }
            tour.pois_idx?.let { it.forEach { addCallout(it, style) } }
        } else {
            // With no tour and no index, the ids end in "null"; setMapPin and addCallout build
            // them the same way, so the callout layer still finds the marker source.
            setMapPin(null, null, style)
            addCallout(null, style)
            if (map != null) {
                // The camera is centred on the POI's point for the chosen map, at the map's start
                // zoom; a POI with no point there leaves the camera unchanged.
                var point = mapPoi!!.mapPoint(map!!.idx)
                point?.let {
                    mapboxMap?.cameraPosition = CameraPosition.Builder()
                            .target(LatLng(it.map_lat, it.map_lng))
                            .zoom(map!!.startZoom.toDouble())
                            .build()
                }
            }
        }
    }

    /**
     * The point comes from the POI's map point for the tour's map, or from mapPoi on the selected
     * map. A null point adds nothing.
     */
    private fun setMapPin(tour: Tour?, poiIdx: Int?, style: Style) {
        val point = if (tour != null && poiIdx != null)
            AppContent.getInstance()!!.getPOI(poiIdx)!!.mapPoint(tour.map_idx)
        else
            mapPoi!!.mapPoint(map!!.idx)

        point?.let {
            val feature = Feature.fromGeometry(Point.fromLngLat(it.map_lng, it.map_lat))
            feature.addNumberProperty("poi_idx", poiIdx)

            // The source id "marker-source-<idx>" is shared by the marker layer and the callout
            // layer. Mapbox rejects a second source with the same id, so the old ones must be
            // removed before this runs again.
            val markerSource = GeoJsonSource("marker-source-" + poiIdx, feature)
            style.addSource(markerSource)
            sources.add(markerSource)

            // A pin_media_idx of 0 selects the default pin. Any other value selects the media
            // file's name plus ".png", and the default pin is used when the asset manager has no
            // such drawable.
            val markerImageFileName = if (point.pin_media_idx == 0) "map_pin.png" else "${AppContent.getInstance()!!.getMedia(point.pin_media_idx)!!.filename}.png"
            if (assetManager.getDrawable(markerImageFileName) != null) {
                style.addImage("marker-image-" + poiIdx, assetManager.getDrawable(markerImageFileName).density(5));
            } else {
                style.addImage("marker-image-" + poiIdx, assetManager.getDrawable("map_pin.png").density(5));
            }

            // iconAllowOverlap keeps pins drawn even when they collide, and the offset of -9 moves
            // the icon up.
            style.addLayer(SymbolLayer("marker-layer-" + poiIdx, "marker-source-" + poiIdx)
                    .withProperties(PropertyFactory.iconImage("marker-image-" + poiIdx),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconOffset(arrayOf(0f, -9f))))
        }
    }

    /**
     * A POI without a title gets no callout image or layer, so onMapClick ignores clicks on its
     * pin.
     */
    private fun addCallout(poiIdx: Int?, style: Style) {
        var title: String? = if (poiIdx != null) AppContent.getInstance()?.getPOI(poiIdx)?.title else mapPoi?.title
        if (title != null) {
            val calloutLayout: SampleCallout
            // In tour mode the callout is built with a disclosure drawable and a click listener.
            // In single-POI mode it gets neither.
            if (mapPoi == null) {
                calloutLayout = SampleCallout(requireContext(), true, object : MapCalloutClickListener {
                    override fun onCalloutClick(pinIdx: Int) {

                    }

                    override val calloutDisclosureDrawable: Drawable get() {
                        return assetManager.getDrawable("map_disclosure.png").density(5)
                    }
                })
            } else {
                calloutLayout = SampleCallout(requireContext(), true, null)
            }
            calloutLayout.setTitle(title)

            // The callout view is turned into a bitmap, because a symbol layer can only show
            // images that are registered with the style.
            val bitmap: Bitmap = SymbolGenerator.generate(calloutLayout)
            style.addImage("callout-image-" + poiIdx, bitmap)
            // In single-POI mode the callout is always shown. In tour mode it stays hidden until
            // onMapClick makes it visible.
            val visibility: String = if (mapPoi != null) Property.VISIBLE else Property.NONE

            // The callout uses the pin's source, so it follows the pin's position. Anchored at its
            // bottom and moved up by 20, it sits above the pin icon.
            style.addLayer(SymbolLayer("callout-layer-" + poiIdx, "marker-source-" + poiIdx)
                    .withProperties(PropertyFactory.visibility(visibility),
                            PropertyFactory.iconImage("callout-image-" + poiIdx),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconOffset(arrayOf(
                                    0f,
                                    -20f
                            ))))
        }
    }

    /**
     * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at that
     * size, then draws it on a transparent ARGB_8888 bitmap. A view that measures to zero width or
     * height makes Bitmap.createBitmap throw.
     */
    private object SymbolGenerator {
        fun generate(view: View): Bitmap {
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec, measureSpec)

            val measuredWidth = view.measuredWidth
            val measuredHeight = view.measuredHeight

            view.layout(0, 0, measuredWidth, measuredHeight)
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
    }

    /**
     * Returns null, and so no button is shown, unless fine location access is granted. The
     * container fills its parent so the button can be aligned to the bottom right.
     */
    private fun getLocateButton(): RelativeLayout? {
        if (PermissionManager.isAccessFineGranted(requireActivity())) {
            val button = FloatingActionButton(requireActivity())
            val image_container = RelativeLayout(requireActivity())
            image_container.id = locateButtonId

            val params1 = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)

            image_container.layoutParams = params1

            val params2 = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)

            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The value is rounded before multiplying: 2.6 gives 3 × 8 = 24 px, not 20.8.
            val margin = Utils.getDp(requireActivity()).roundToInt() * 8
            params2.setMargins(margin, margin, margin, margin)

            button.layoutParams = params2

            // The colour comes first from the view controller, then from the class style
            // description. A string that Color.parseColor cannot read throws
            // IllegalArgumentException.
            if (viewController?.getDescription(resourceString(R.string.mapbox_color_location_icon)) != null) {
                button.backgroundTintList = ColorStateList.valueOf(Color.parseColor(viewController?.getDescription(resourceString(R.string.mapbox_color_location_icon)) as String))
                button.setBackgroundColor(Color.parseColor(viewController?.getDescription(resourceString(R.string.mapbox_color_location_icon)) as String))
            } else if (AppStructure.getInstance()?.getClassStyleDescription(MapboxFragment::class.simpleName!!) != null &&
                    AppStructure.getInstance()!!
                            .getClassStyleDescription(MapboxFragment::class.simpleName!!)
                            ?.getDescription(resourceString(R.string.mapbox_color_location_icon)) != null) {
                button.backgroundTintList = ColorStateList.valueOf(Color.parseColor(
                        AppStructure.getInstance()!!
                        .getClassStyleDescription(MapboxFragment::class.simpleName!!)
                        ?.getDescription(resourceString(R.string.mapbox_color_location_icon)) as String))
            }

            val drawable = assetManager.getDrawable("location_icon.png")
            button.setImageDrawable(drawable as Drawable)
            image_container.addView(button)

            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    centerCameraOnPosition()
                }
            })
            button.contentDescription = getString(R.string.ACCESSIBILITY_TALKBACK_MAP_LOCATION)
            return image_container
        } else {
            return null
        }
    }

    /**
     * The checks run in order. Missing permission triggers a permission request, and disabled
     * location triggers a request to turn it on. Only then is the last known location read, and a
     * failure or a null result leaves the camera unchanged.
     */
    private fun centerCameraOnPosition() {
        if (!PermissionManager.isAccessFineGranted(requireActivity())) {
            PermissionManager().requestAccessPermissions(requireActivity(), this)
        } else if (!PermissionManager.isLocationEnable(requireContext())) {
            PermissionManager().requestLocation(requireActivity())
        } else if (locationEngine != null) {
            locationEngine!!.getLastLocation(object : LocationEngineCallback<LocationEngineResult> {
                override fun onSuccess(result: LocationEngineResult?) {
                    if (result != null && result.lastLocation != null)
                        setCameraPosition(result)
                }

                override fun onFailure(exception: Exception) {

                }
            })
        }
    }

    private fun setCameraPosition(location: LocationEngineResult) {
        if (mapboxMap != null) {
            // Animates to the location at zoom 13; the location is read again here and must not be
            // null.
            mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.lastLocation!!.latitude, location.lastLocation!!.longitude), 13.0))
        }
    }

    /**
     * Without permission, a PermissionsManager is created to request it. Its result comes back
     * through onRequestPermissionsResult and onPermissionResult, which call this method again.
     */
    private fun enableLocationComponent(loadedMapStyle: Style) {
        if (PermissionsManager.areLocationPermissionsGranted(requireActivity())) {
            val locationComponent = mapboxMap!!.locationComponent
            // The default location engine is turned off, so the component only moves when the
            // callback passes locations to it through forceLocationUpdate.
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireActivity(), loadedMapStyle).useDefaultLocationEngine(false).build())
            locationComponent.isLocationComponentEnabled = true
            locationComponent.setCameraMode(CameraMode.NONE)
            locationComponent.setRenderMode(RenderMode.COMPASS)

            initLocationEngine()
        } else {
            permissionsManager = PermissionsManager(this)
            permissionsManager!!.requestLocationPermissions(requireActivity())
        }
    }


    /**
     * Starts repeated updates on the main looper, and also asks for the last known location so the
     * position can show before the first interval ends.
     */
    private fun initLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(requireActivity())
        val request = LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME).build()

        if (locationEngine != null) {
            locationEngine!!.requestLocationUpdates(request, callback!!, Looper.getMainLooper())
        }
        if (locationEngine != null) {
            locationEngine!!.getLastLocation(callback!!)
        }
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Hands the result to the Mapbox PermissionsManager, which then calls onPermissionResult.
        permissionsManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // getStyle waits until the style has loaded before the location component is turned
            // on.
            mapboxMap!!.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    enableLocationComponent(style)
                }
            })
        } else {
            Toast.makeText(requireActivity(), getString(R.string.ANDROID_PERMISSION_LOCATION_DENIED), Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        // Loads the map on start when the fragment has been visible, in single-POI mode, or under
        // the last condition. Each start asks for the map again, so onMapReady and the style setup
        // can run more than once on the same view.
        if (isFragmentVisible || mapPoi != null || (!isFragmentVisible && currentView != null && currentView!!.parent.javaClass != FrameLayout::javaClass)) {
            initContentViews()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        // Tour changes are only listened for while resumed; a change during a pause is not applied
        // when the fragment resumes.
        AppContent.getInstance()?.addTourChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
        AppContent.getInstance()?.removeTourChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
        // The location updates end while stopped: onStart loads the map again, and with it a new
        // location engine.
        locationEngine?.removeLocationUpdates(callback!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The click listener is removed before the MapView is destroyed.
        mapboxMap?.removeOnMapClickListener(this)
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun initContentViews() {
        mapView?.getMapAsync(this)
    }

    /**
     * Looks up the style by the given class name, then by the full Java class name. The colours
     * are set on SampleCallout's shared values, so they apply to every callout built afterwards.
     */
    override fun initDesign(classPath: String?) {
        var currentClass = AppStructure.getInstance()?.getClassStyleDescription(classPath!!)
        if (currentClass == null) {
            currentClass = AppStructure.getInstance()?.getClassStyleDescription(javaClass.name)
        }
        if (currentClass != null) {
            if (currentClass.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                SampleCallout.MAP_CALLOUT_BACKGROUND = currentClass.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }
            if (currentClass.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                SampleCallout.MAP_CALLOUT_COLOR_TEXT = currentClass.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }
        }
    }

    /**
     * Holds the activity weakly and drops results once it is gone; the fragment itself is held
     * directly. The fragment must be attached when this is built, because the init reads its
     * activity with !!.
     */
    private class LocationChangeListeningFragmentLocationCallback(fragment: MapboxFragment?) : LocationEngineCallback<LocationEngineResult> {

        private val fragment: MapboxFragment?
        private val activityWeakReference: WeakReference<Activity>

        override fun onSuccess(result: LocationEngineResult?) {
            val activity = activityWeakReference.get()
            if (activity != null) {
                if (fragment?.mapboxMap != null && result?.lastLocation != null) {
                    // Passes each location to the location component, which does not get locations
                    // any other way here.
                    fragment.mapboxMap?.locationComponent?.forceLocationUpdate(result.lastLocation)
                }
            }
        }

        override fun onFailure(exception: Exception) {
            val activity = activityWeakReference.get()
            if (activity != null) {
                Toast.makeText(activity, exception.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        init {
            this.fragment = fragment
            activityWeakReference = WeakReference(fragment!!.activity!!)
        }
    }

    override fun onTourChangedListener() {
        // The tour is fetched again by the same index because the content behind it has changed;
        // the pins shown are removed by the ids derived from the POI indices of the tour shown before.
        val shownTour = this.tour!!
        // tour must be set here, as shownTour reads it with !!.
        this.tour = AppContent.getInstance()?.getTour(tour!!.idx)
        // If the style has not loaded, no pins are removed or drawn; only the filter bar is
        // updated.
        if (mapboxMap?.style != null && this.tour != null) {
            shownTour.pois_idx.forEach {
                mapboxMap?.style?.removeImage("marker-image-$it")
                mapboxMap?.style?.removeImage("callout-image-$it")
                mapboxMap?.style?.removeLayer("marker-layer-$it")
                mapboxMap?.style?.removeLayer("callout-layer-$it")
            }

            // Sources are removed after the layers that use them, because Mapbox does not remove a
            // source that a layer still uses.
            sources.forEach { mapboxMap?.style?.removeSource(it) }
            sources.clear()
            this.setMapPins(this.tour!!, mapboxMap!!.style!!)
        }
        // Unlike onMapReady, this shows the filter bar again when tags are active and the count is
        // known, and hides it otherwise.
        if (AppContent.getInstance() != null && !AppContent.getInstance()!!.activeTags.isEmpty()) {
            val resultCount = this.tour?.pois_idx?.size
            if (resultCount != null) {
                currentView?.findViewById<TextView>(R.id.filter_result_text)?.text = requireActivity().resources.getQuantityString(R.plurals.MATCHING_RESULT, resultCount, resultCount)
                currentView?.findViewById<View>(R.id.filter_bar)?.visibility = View.VISIBLE
            } else {
                currentView?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
            }
        } else {
            currentView?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
        }
    }
}
