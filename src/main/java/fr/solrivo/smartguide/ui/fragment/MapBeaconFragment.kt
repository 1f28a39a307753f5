/*
 * Overlays a map tile, and optionally a callout, for the beacon zone the visitor is in, using the
 * BeaconMapListener callbacks that MainActivity delivers. onCreate reads the tracking mode and the
 * pin-hiding flag. onStart restores a tile from the activity's candidate beacon, watches Bluetooth
 * and location-provider changes, and asks the activity to scan only when access permission,
 * Bluetooth and location are all on. Otherwise it shows a permission text that opens a dialog
 * offering the missing items. onResume and onPause add and remove the listener, and onStop
 * unregisters the receiver and clears currentBeacon.
 */
package fr.solrivo.smartguide.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.PermissionManager

import java.util.Date

/**
 * Une [Fragment] subclass.
 * Use the [MapBeaconFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class MapBeaconFragment : MapFragment(), BeaconMapListener {
    private val TAG = "BeaconMapFragment"
    /**
     * Request code compared in onActivityResult to spot a cancelled Bluetooth activation request.
     */
    protected val REQUEST_ENABLE_BT = 1

    private var beaconZoneTimer: Date? = null  // Permettant de mesurer le temps spend in Zone
    /**
     * Set by initTile from the activity's candidate beacon and reset to null on rejection, no
     * detection, cancelled Bluetooth and onStop; initTile only loads a tile while it is null.
     */
    protected var currentBeacon: Beacon? = null  // La zone sur laquelle on se trouve

    // Map mode
    protected var beaconTracking = 1  // Defined in the view controller description

    /**
     * Values for beaconTracking: MODE_TILES_AND_CALLOUT also opens the first POI's callout in
     * setNewTile, while the default 1 equals MODE_TILES.
     */
    protected val MODE_TILES = 1
    protected val MODE_TILES_AND_CALLOUT = 2
    /**
     * When true, setNewTile leaves only the detected beacon's pins visible.
     */
    protected var hidePoiNotDetected = false    // Defined in the app structure
    /**
     * Kept in a field so the dialog's click handlers can cancel it before launching a request.
     */
    private var permissionDialog: SMADialog? = null

    /**
     * Both actions simply re-run the check, so turning Bluetooth or location on starts the scan
     * and turning either off shows the permission text again.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                checkPermissionsToStartScan()
            }

            if (LocationManager.PROVIDERS_CHANGED_ACTION == action) {
                checkPermissionsToStartScan()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMapMode()
    }

    override fun onStart() {
        super.onStart()
        initTile()

        var filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onStop removes both registrations.
        activity?.registerReceiver(broadcastReceiver, filter)

        filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)

        activity?.registerReceiver(broadcastReceiver, filter)

        checkPermissionsToStartScan()
    }

    /**
     * Runs from onStart, from each receiver broadcast and from permission results, so the scan
     * request can be issued several times; the text view is looked up in the activity layout and
     * may be absent.
     */
    private fun checkPermissionsToStartScan() {
        val permissionTextView = activity?.findViewById<TextView?>(R.id.permission_textview)

        // Rebinding on every call keeps the click handler attached whenever the text becomes
        // visible.
        permissionTextView?.setOnClickListener {
            showPermissionDialog()
        }

        if (PermissionManager.isAccessPermissionGranted(requireActivity()) &&
                PermissionManager.isBluetoothEnable() &&
                PermissionManager.isLocationEnable(requireActivity())) {
            if (permissionTextView?.visibility == View.VISIBLE) {
                permissionTextView?.visibility = View.GONE
            }
            (activity as MainActivity).scanBeaconRegion()
        } else {
            permissionTextView?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).removeBeaconMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
        currentBeacon = null
    }

    override fun onResume() {
        super.onResume()

        (activity as MainActivity).addBeaconMapListener(this)
    }

    /**
     * The return inside run is non-local: a beacon that is not in AppContent's beacons, or whose
     * tour_idx differs from the current tour's idx, clears the state and exits before setNewTile.
     */
    override fun onBeaconDetected(beacon: Beacon) {
        run {
            // Si le beacon n'appartient pas à l'app
            if (AppContent.instance != null && AppContent.instance?.beacons!!.contains(beacon) &&
                    // Si le beacon n'appartient pas à la tour ou à la surfacemap courant.
                    beacon.tour_idx == currentTour?.idx) {
            } else {
                currentBeacon = null

                this.mapView?.removeTilesView()
                this.mapView?.showAllPins()
                return
            }
        }
        // Clearing the previous tile and restoring all pins first keeps tiles and pin filters from
        // piling up across successive detections.
        this.mapView?.removeTilesView()
        this.mapView?.showAllPins()
        setNewTile(beacon)
    }

    override fun noBeaconDetected() {
        currentBeacon = null

        this.mapView?.removeTilesView()
        this.mapView?.showAllPins()
    }

    /**
     * Remove currentBeacon when the Bluetooth activation request is cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            currentBeacon = null
            // Unlike noBeaconDetected, this path leaves the pins as they are.
            this.mapView?.removeTilesView()
        }
    }

    // Mode
    fun initMapMode() {
        (activity as MainActivity).addBeaconMapListener(this)

        if (arguments != null) {
            viewController = arguments!!.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        // The tracking mode comes from the view controller's description under a resource-string
        // key and is cast to Int.
        if (viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode)) != null) {
            beaconTracking = viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode))
                            as Int
        }

        if (AppStructure.instance != null && AppStructure.instance?.isHidePoiNotDetected!!) {
            hidePoiNotDetected = true
        }
    }

    /**
     * Tries file names layer_m_01.png with m growing as 6, 12, then 24 bumped to 25, 50, 100;
     * after 100 m becomes 200 and the loop ends, so if none of the five assets exists no tile is
     * added.
     */
    fun setNewTile(beacon: Beacon) {
        // Load Tile
        var m = 6

        while (m <= 100) {
            // Only reachable after doubling 12, so the sequence continues from 25 rather than 24.
            if (m == 24) {
                m++
            }

            if (assetManager.getDrawable(beacon.map_layer_name + "_" + m + "_01.png") == null) {
                m *= 2
                continue
            }

            this.mapView?.addTileView(assetManager.getDrawable(beacon.map_layer_name + "_" + m + "_01.png") as Drawable)
            break
        }

        // Load Callout
        if (beaconTracking == MODE_TILES_AND_CALLOUT
                && (beacon.pois_idx != null && beacon.pois_idx!!.isEmpty() == false)) {

            // Only the first POI index is used for the callout, and the callout appears only when
            // that POI has a map point on the current tour's map.
            val poiIdx = beacon.pois_idx!![0]
            val poi = AppContent.instance?.getPOI(poiIdx)

            if (poi != null && currentTour != null) {
                poi.mapPoint(currentTour!!.map_idx)?.let {
                    val coordinates: DoubleArray = doubleArrayOf(it.map_x, it.map_y)
                    this.mapView?.showCallout(poi.idx, activity, coordinates, poi.getTitleCartel(), true)
                }
            }
        }

        // Display only the beacon's pins
        if (hidePoiNotDetected == true) {
            this.mapView?.showSomePinsOnly(beacon.pois_idx)
        }
    }

    /**
     * Restores the tile on start from the beacon MainActivity already holds, and only when no
     * beacon is current; the tour check matters because the activity does not know currentTour.
     */
    fun initTile() {
        val candidate = (activity as MainActivity).candidateBeacon

        if (currentBeacon == null) {
            this.mapView?.removeTilesView()

            if (candidate != null) {
                // L'application principal ne connait pas le currentTour / currentSurface_map. Il faut donc vérifier ici si ces informations sont dispo.
                if (currentTour?.idx == candidate.tour_idx) {
                    currentBeacon = candidate
                    setNewTile(candidate)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Any switch to landscape is answered by requesting portrait, pinning the map to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The location and Bluetooth request codes both re-check permissions before the base class
        // handles the result.
        if (requestCode == Constants.Permissions.ACCESS_FINE_PERMISSION_ID || requestCode == Constants.Permissions.BLUETOOTH_PERMISSION_ID) {
            checkPermissionsToStartScan()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showPermissionDialog() {
        permissionDialog = null
        // Each row is shown only for its missing item, for example only the Bluetooth row when
        // permission and location are already on; the dialog closes on an outside touch.
        permissionDialog = SMADialog(activity).cancelableOnTouchOutside(true)
                .setCustomlayout(R.layout.dialog_permissions_selection, object : SMADialogListener {
                    override fun onCreate(dialog: Dialog) {
                        val manager = PermissionManager()
                        if (PermissionManager.isBluetoothEnable() == false) {
                            dialog.findViewById<View>(R.id.dialog_bluetooth).visibility = View.VISIBLE
                            dialog.findViewById<View>(R.id.dialog_bluetooth).setOnClickListener(object: View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    // The result of turning Bluetooth on arrives through the
                                    // ACTION_STATE_CHANGED broadcast rather than a callback here.
                                    manager.requestBluetooth(requireActivity())
                                }
                            })
                        }

                        if (PermissionManager.isAccessPermissionGranted(requireActivity().applicationContext) == false) {
                            dialog.findViewById<View>(R.id.dialog_location_permission).visibility = View.VISIBLE
                            dialog.findViewById<View>(R.id.dialog_location_permission).setOnClickListener(object: View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    // Passing this fragment routes the answer to
                                    // onRequestPermissionsResult, which re-runs
                                    // checkPermissionsToStartScan.
                                    manager.requestAccessPermissions(requireActivity(), this@MapBeaconFragment)
                                }
                            })
                        }

                        if (PermissionManager.isLocationEnable(requireActivity().applicationContext) == false) {
                            dialog.findViewById<View>(R.id.dialog_location).visibility = View.VISIBLE
                            dialog.findViewById<View>(R.id.dialog_location).setOnClickListener(object: View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    // Enabling location is picked up by the
                                    // PROVIDERS_CHANGED_ACTION broadcast, which triggers a new
                                    // check.
                                    manager.requestLocation(requireActivity())
                                }
                            })
                        }
                    }
                }).show()
    }

    companion object {
        /**
         * Creates the fragment with no arguments, so initMapMode reads no view controller from it.
         */
        fun newInstance(): MapBeaconFragment {
            val fragment = MapBeaconFragment()
            return fragment
        }
    }
}
