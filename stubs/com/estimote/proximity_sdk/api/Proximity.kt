// Plain stand-in for the Estimote Proximity SDK (com.estimote:proximity-sdk), a device service that
// no registry here serves. It observes nothing: zones are entered and left only when a caller says
// so through ProximityObserver.enterZone(tag) / exitZone(tag), which fire the onEnter / onExit of
// every observed zone with that tag, on the calling thread. Written from this app's callers.
package com.estimote.proximity_sdk.api

import android.content.Context

data class EstimoteCloudCredentials(val appId: String, val appToken: String)

/** What a zone callback receives. */
class ProximityZoneContext(val tag: String, val deviceId: String)

class ProximityZone internal constructor(
    val tag: String,
    val range: Double,
    internal val onEnter: ((ProximityZoneContext) -> Unit)?,
    internal val onExit: ((ProximityZoneContext) -> Unit)?
)

class ProximityZoneBuilder {
    private var tag: String? = null
    private var range = FAR_RANGE
    private var onEnter: ((ProximityZoneContext) -> Unit)? = null
    private var onExit: ((ProximityZoneContext) -> Unit)? = null

    fun forTag(tag: String): ProximityZoneBuilder = apply { this.tag = tag }
    fun inNearRange(): ProximityZoneBuilder = apply { range = NEAR_RANGE }
    fun inFarRange(): ProximityZoneBuilder = apply { range = FAR_RANGE }
    fun inCustomRange(meters: Double): ProximityZoneBuilder = apply { range = meters }
    fun onEnter(callback: (ProximityZoneContext) -> Unit): ProximityZoneBuilder = apply { onEnter = callback }
    fun onExit(callback: (ProximityZoneContext) -> Unit): ProximityZoneBuilder = apply { onExit = callback }
    fun build(): ProximityZone = ProximityZone(checkNotNull(tag) { "forTag is required" }, range, onEnter, onExit)

    private companion object {
        const val NEAR_RANGE = 1.0
        const val FAR_RANGE = 5.0
    }
}

class ProximityObserverBuilder(private val context: Context, private val credentials: EstimoteCloudCredentials) {
    private var onError: ((Throwable) -> Unit)? = null

    fun onError(callback: (Throwable) -> Unit): ProximityObserverBuilder = apply { onError = callback }
    /**
     * These return the builder unchanged here; in the Estimote SDK they set scan power mode and
     * telemetry.
     */
    fun withLowPowerMode(): ProximityObserverBuilder = this
    fun withBalancedPowerMode(): ProximityObserverBuilder = this
    fun withTelemetryReportingDisabled(): ProximityObserverBuilder = this
    /**
     * The context, credentials and onError callback go unused, so no error is ever reported.
     */
    fun build(): ProximityObserver = ProximityObserver()
}

class ProximityObserver internal constructor() {

    interface Handler {
        fun stop()
    }

    private class Observation(val zones: List<ProximityZone>) : Handler {
        val inside = mutableSetOf<ProximityZone>()
        override fun stop() {
            synchronized(active) { active.remove(this) }
        }
    }

    fun startObserving(vararg zones: ProximityZone): Handler {
        val observation = Observation(zones.toList())
        synchronized(active) { active.add(observation) }
        return observation
    }

    companion object {
        private val active = mutableListOf<Observation>()

        /** Test hook: the device enters every observed zone with this tag. */
        @JvmStatic
        fun enterZone(tag: String) = move(tag, true)

        /** Test hook: the device leaves every observed zone with this tag that it was in. */
        @JvmStatic
        fun exitZone(tag: String) = move(tag, false)

        private fun move(tag: String, enter: Boolean) {
            val observations = synchronized(active) { active.toList() }
            for (observation in observations) {
                for (zone in observation.zones.filter { it.tag == tag }) {
                    val context = ProximityZoneContext(tag, "stand-in")
                    if (enter && observation.inside.add(zone)) zone.onEnter?.invoke(context)
                    if (!enter && observation.inside.remove(zone)) zone.onExit?.invoke(context)
                }
            }
        }
    }
}
