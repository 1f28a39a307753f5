// Plain stand-in for the Estimote requirements wizard (com.estimote:mustard), which no registry
// here serves. It asks the user nothing: it reports what the device says (the Android shadows
// under Robolectric) about Bluetooth being on, ACCESS_FINE_LOCATION being granted and the GPS
// location provider being on, on the main looper. Written from this app's callers.
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

enum class Requirement { BLUETOOTH_DISABLED, LOCATION_PERMISSION_DENIED, LOCATION_DISABLED }

class RequirementsWizard internal constructor() {

    fun fulfillRequirements(
        activity: Activity,
        onRequirementsFulfilled: () -> Unit,
        onRequirementsMissing: (List<Requirement>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val missing = try {
            missingRequirements(activity)
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post { onError(e) }
            return
        }
        Handler(Looper.getMainLooper()).post {
            if (missing.isEmpty()) onRequirementsFulfilled() else onRequirementsMissing(missing)
        }
    }

    private fun missingRequirements(context: Context): List<Requirement> {
        val missing = mutableListOf<Requirement>()
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) missing.add(Requirement.BLUETOOTH_DISABLED)
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Requirement.LOCATION_PERMISSION_DENIED)
        }
        val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (location?.isProviderEnabled(LocationManager.GPS_PROVIDER) != true) missing.add(Requirement.LOCATION_DISABLED)
        return missing
    }
}

object RequirementsWizardFactory {
    @JvmStatic
    fun createEstimoteRequirementsWizard(): RequirementsWizard = RequirementsWizard()
}
