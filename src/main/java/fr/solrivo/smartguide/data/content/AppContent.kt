/*
 * Holds the guide's loaded content (points of interest, tours, media, maps, beacons) as one
 * process-wide instance held in the companion object, and filters tours by the user's active tags.
 * getTour builds a copy of a tour, dropping the POIs whose filterTags fail the filter mode stored
 * in SharedPref. Adding or removing an active tag calls every registered TourChangedListener so
 * views can fetch the tour again. readResolve makes deserialization hand back the current instance
 * instead of a second copy.
 */
package fr.solrivo.smartguide.data.content

import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.utils.SharedPref
import java.io.Serializable

class AppContent private constructor() : Serializable {

    private var name: String? = null
    /**
     * isValid compares schemaVersion against this value.
     */
    private var SCHEMA_VERSION_APP_CONTENT = 3
    private var schemaVersion = 0
    private var idx = 0
    var pois: List<POI> = ArrayList()
        private set
    var tours: List<Tour> = ArrayList()
        private set
    private var medias: List<Media> = ArrayList()
    private var maps: List<fr.solrivo.smartguide.data.content.Map> = ArrayList()
    var beacons: List<Beacon> = ArrayList()
    /**
     * Called by updateTour in the order they were added; registering the same listener twice makes
     * it fire twice.
     */
    private var tourChangedListeners: ArrayList<TourChangedListener> = ArrayList()
    var activeTags: MutableList<String> = ArrayList()
        private set

    /**
     * Java serialization calls this after reading an object and uses the returned value, so a
     * deserialized AppContent is swapped for the current instance.
     */
    private fun readResolve(): Any? {
        return current
    }


    /**
     * Linear scan returning the first POI with a matching idx, or null when none matches.
     */
    fun getPOI(idx: Int): POI? {
        for (p in pois) {
            if (p.idx == idx) {
                return p
            }
        }
        return null
    }

    fun updateTour() {
        for (t in tourChangedListeners) {
            t.onTourChangedListener()
        }
    }


    /**
     * Returns null for an unknown idx and the stored tour itself when no tag is active; otherwise
     * a new Tour whose pois_idx keeps only the POIs passing the current filter mode.
     */
    fun getTour(idx: Int): Tour? {
        for (t in tours) {
            if (t.idx == idx) {
                if (activeTags.isNotEmpty()) {
                    val newTour = Tour()
                    newTour.idx = t.idx
                    newTour.title = t.title
                    newTour.summary = t.summary
                    newTour.map_idx = t.map_idx
                    newTour.pois_idx = t.pois_idx

                    val poisToRemoveTour: MutableList<Int> = ArrayList()

                    // Snapshot of the active tags, taken once so every POI is tested against the
                    // same set.
                    val code = activeTagsCode
                    // compute POIS to remove
                    if (SharedPref.read("SHARED_PREF_FILTER_MODE", "off") == "or") {
                        // Keeps a POI only if at least one of its tags is active: with active {a},
                        // tags [a,c] stay and [b] goes. A POI that getPOI cannot find, or that has
                        // no tags, is removed.
                        for (poiIdx in t.pois_idx) {
                            val poi = getPOI(poiIdx)
                            var hasCommonCode = false
                            poi?.filterTags?.forEach {
                                if (code.contains(it)) {
                                    hasCommonCode = true
                                }
                            }
                            // if intersection between POI and code, it's ok keep POI
                            if (!hasCommonCode) {
                                poisToRemoveTour.add(poiIdx)
                            }
                        }
                    } else if (SharedPref.read("SHARED_PREF_FILTER_MODE", "off") == "and") {
                        // Removes a POI as soon as one of its tags is not active: with active
                        // {a,b}, [a] stays and [a,c] goes. POIs with no tags, or not found, stay.
                        for (poiIdx in t.pois_idx) {
                            val poi = getPOI(poiIdx)
                            poi?.filterTags?.forEach {
                                if (!code.contains(it) && !poisToRemoveTour.contains(poiIdx)) {
                                    poisToRemoveTour.add(poiIdx)
                                }
                            }
                        }

                    } else if (SharedPref.read("SHARED_PREF_FILTER_MODE", "off") == "exact_and") {

                        // Keeps a POI only when its tag set and the active set contain each other.
                        // With active {a,b}: [a,b] stays, [a] goes because b is missing, and
                        // [a,b,c] goes because c is not active. POIs with no tags stay. Any other
                        // mode value, including the default "off", removes nothing.
                        for (poiIdx in t.pois_idx) {
                            val poi = getPOI(poiIdx)
                            val filterTags = poi?.filterTags
                            code.forEach { codeTag ->
                                filterTags?.forEach {
                                    if (!(code.contains(it) && filterTags.contains(codeTag)) && !poisToRemoveTour.contains(poiIdx)) {
                                        poisToRemoveTour.add(poiIdx)
                                    }
                                }
                            }
                        }
                    }
                    // remove POI
                    newTour.pois_idx = t.pois_idx.filterNot { poisToRemoveTour.contains(it) }

                    return newTour
                }
                return t
            }
        }
        return null
    }

    fun addTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.add(tourChangedListener)
    }

    fun removeTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.remove(tourChangedListener)
    }

    fun getMedia(idx: Int): Media? {
        for (media in medias) {
            if (media.idx == idx) {
                return media
            }
        }
        return null
    }

    fun getMedias(): List<Media> {
        return medias
    }

    fun getMap(idx: Int): fr.solrivo.smartguide.data.content.Map? {
        for (map in maps!!) {
            if (map.idx == idx) {
                return map
            }
        }
        return null
    }

    fun getMaps(): List<fr.solrivo.smartguide.data.content.Map>? {
        return maps
    }

    fun getTags(): List<Beacon> {
        return beacons
    }

    /**
     * Duplicates are ignored, and listeners are called only when a tag is actually added.
     */
    fun addActiveTag(tag: String) {
        if (!activeTagsCode.contains(tag)) {
            activeTags.add(tag)
            updateTour()
        }
    }

    /**
     * Listeners are called even when the tag was not present.
     */
    fun removeActiveTag(tag: String) {
        activeTags.remove(tag)
        updateTour()
    }

    /**
     * Unlike add and remove, this does not call the listeners.
     */
    fun clearActiveTag() {
        activeTags.clear()
    }

    /**
     * Builds a new HashSet from activeTags on every read.
     */
    val activeTagsCode: HashSet<String>
        get() = activeTags.toHashSet()

    /**
     * Stringify the whole content
     *
     * @return string representing the content
     */
    override fun toString(): String {
        // Beacons and active tags are left out of this dump.
        var stringContent = ""
        stringContent += "schema_version : $schemaVersion\n"
        stringContent += "idx : $idx\n"
        stringContent += "name : $name\n"

        stringContent += "======== POI ========\n"
        for (p in pois) {
            stringContent += p.toString()
        }

        stringContent += "======== TOUR ========\n"
        for (p in tours) {
            stringContent += p.toString()
        }


        stringContent += "======== MEDIA ========\n"
        for (p in medias) {
            stringContent += p.toString()
        }

        stringContent += "======== MAP ========\n"
        for (p in maps!!) {
            stringContent += p.toString()
        }

        return stringContent
    }

    /**
     * Return true if you can handle the object AppContent
     */
    fun isValid(): Boolean {
        // A fresh instance has schemaVersion 0 and so returns false.
        return schemaVersion == SCHEMA_VERSION_APP_CONTENT
    }

    companion object {
        /**
         * Created eagerly, so getInstance returns this object until setInstance replaces it.
         */
        private var current: AppContent? =
            AppContent()

        /**
         * Kotlin-side alias of getInstance().
         */
        @JvmStatic
        @get:JvmName("instance")
        val instance: AppContent?
            get() = getInstance()

        @JvmStatic
        fun getInstance(): AppContent? {
            // Rebuilds an empty instance if setInstance(null) cleared it.
            if (current == null) {
                setInstance(AppContent())
            }
            return current
        }

        @JvmStatic
        fun setInstance(appContent: AppContent?) {
            current = appContent
        }
    }
}
