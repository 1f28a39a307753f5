/*
 * Checks and requests what location and Bluetooth features need: runtime permissions, Bluetooth
 * being on, and GPS being on. The companion functions are stateless checks on a Context. The
 * instance methods call them first and ask only for what is missing. Permissions are requested
 * through a Fragment so the result lands in its callback. Bluetooth is turned on through the
 * system enable screen, started for an activity result. GPS is turned on through a custom dialog
 * that opens the location settings screen. requestAllPermissions decides the order and which of
 * these run for the device's API level.
 */
package fr.solrivo.smartguide.utils

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener

class PermissionManager {

    companion object {
        /**
         * Location counts as granted when either fine or coarse is granted, so a coarse-only grant
         * already satisfies this check.
         */
        fun isAccessPermissionGranted(context: Context): Boolean {
            return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Only the BLUETOOTH permission is checked here.
         */
        fun isBluetoothPermissionGranted(context: Context): Boolean {
            return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED
        }

        fun isBluetoothEnable(): Boolean {
            // A device with no adapter gets false, the same answer as an adapter that is switched
            // off.
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false

            return if (!mBluetoothAdapter.isEnabled) {
                false
            } else {
                true
            }
        }

        fun isLocationEnable(context: Context): Boolean {
            val manager = context.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager
            // Only the GPS provider counts: with network location on but GPS off this returns
            // false, and requestLocation shows its dialog.
            return if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                true
            } else {
                false
            }
        }

        /**
         * Unlike isAccessPermissionGranted, a coarse-only grant gives false here.
         */
        fun isAccessFineGranted(context: Context):Boolean{
            return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The request goes through the fragment so the result arrives in that fragment's permission
     * callback under the location request code.
     */
    fun requestAccessPermissions(activityContext:Activity,fragmentContext:Fragment) {
        // The check accepts coarse location, but only fine location is requested, so nothing is
        // asked once coarse alone has been granted.
        if (!isAccessPermissionGranted(activityContext)) {
            fragmentContext.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION

                ), Constants.Permissions.ACCESS_FINE_PERMISSION_ID
            )
        }
    }

    fun requestLocation(activityContext: Activity) {
        if (!isLocationEnable(activityContext)) {
            // The dialog appears only while GPS is off, and a tap outside it dismisses it.
            SMADialog(activityContext)
                .cancelableOnTouchOutside(true)
                .setCustomlayout(R.layout.dialog_enable_gps, object : SMADialogListener {
                    override fun onCreate(dialog: Dialog) {
                        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
                        dialogTitle.text = activityContext.getString(R.string.GPS_ENABLE)
                        val dialogMessage = dialog.findViewById<TextView>(R.id.dialog_message)
                        dialogMessage.text = activityContext.getString(R.string.GPS_ENABLE_DIALOG)

                        val buttonOk = dialog.findViewById<Button>(R.id.button_ok)
                        buttonOk.text = activityContext.getString(R.string.ANDROID_SETTINGS)
                        // Opens the system location settings and closes the dialog; the user's
                        // choice is not reported back here, so isLocationEnable must be called
                        // again to learn the new state.
                        buttonOk.setOnClickListener {
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            activityContext.startActivity(intent)
                            dialog.cancel()

                        }
                        val buttonCancel = dialog.findViewById<Button>(R.id.button_cancel)
                        buttonCancel.text = activityContext.getString(R.string.WORDING_CANCEL)
                        buttonCancel.setOnClickListener {
                            dialog.cancel()
                        }
                    }
                }).show()
        }
    }

    /**
     * Uses the Bluetooth request code (1) in the fragment's permission callback, the same number
     * requestBluetooth uses for its activity result.
     */
    fun requestBluetoothPermission(activityContext: Activity,fragmentContext:Fragment){
        // When the permission is already held no request is made, so the fragment gets no callback
        // in that case.
        if (!isBluetoothPermissionGranted(activityContext)) {
            fragmentContext.requestPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH

                ), Constants.Permissions.BLUETOOTH_PERMISSION_ID
            )
        }
    }
    fun requestBluetooth(activityContext: Activity) {
        // ACTION_REQUEST_ENABLE shows the system prompt; its outcome reaches the activity's
        // onActivityResult with request code 1.
        if (!isBluetoothEnable()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityContext.startActivityForResult(enableBtIntent, 1);
        }
    }
    fun requestAllPermissions(activityContext: Activity,fragmentContext:Fragment){
        // On API 22 (LOLLIPOP_MR1) and above both permission requests are issued before the
        // Bluetooth and GPS prompts; below it only the two prompts run. None of these calls waits
        // for the previous one, so the prompts can be on screen together.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
            requestBluetoothPermission(activityContext,fragmentContext)
            requestAccessPermissions(activityContext,fragmentContext)
            requestBluetooth(activityContext)
            requestLocation(activityContext)
        }else{
            requestBluetooth(activityContext)
            requestLocation(activityContext)
        }
    }
}
