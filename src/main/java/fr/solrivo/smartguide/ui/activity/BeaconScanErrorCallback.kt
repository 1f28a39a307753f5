/*
 * Singleton Throwable handler function whose invoke discards the error it receives.
 */
package fr.solrivo.smartguide.ui.activity

internal object BeaconScanErrorCallback : Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {

    }
}
