/*
 * Holds the app's UI structure as a single shared instance: the title, the ordered view controller
 * ids, view controller and class style descriptions, fonts, tag groups and various display flags.
 * Callers look descriptions up by idx or by action string, and the first match wins. The companion
 * object keeps the current instance, replaceable through setInstance, and readResolve makes
 * deserialization return that instance.
 */
package fr.solrivo.smartguide.data.structure

import java.io.Serializable
import javax.inject.Singleton

@Singleton
class AppStructure private constructor() : Serializable {
    private val TAG = "AppStructure"

    /**
     * Version of the structure JSON
     */
    private var schemaVersion: Int = 0

    var title: String? = null

    var isLoadInApp: Boolean = false
    var orientation: Int = 0

    var action: String? = null

    /**
     * List of ids of view controllers
     */
    var viewControllers: MutableList<Int> = ArrayList()

    /**
     * Activate the favorites
     */
    var isFavoritesEnabled: Boolean = false

    var isIntroductionActivity: Boolean = false

    /**
     * List of view controller descriptions
     *
     * @see ViewControllerDescription
     */
    var viewControllerDescriptions: List<ViewControllerDescription> = ArrayList()

    /**
     * List of class style descriptions
     *
     * @see ClassStyleDescription
     */
    var classStyleDescriptions: List<ClassStyleDescription> = ArrayList()

    var globalDefaultFont: String? = null
    var globalDefaultFontSizeCorrector: Double = 0.0
    var globalTitleFont: String? = null
    @JvmField
    var globalTitleFontSizeCorrector: Double = 0.0

    var insertedInAppPosition: Int? = null

    var isHideSkipButton: Boolean = false
    var isHidePoiNotDetected: Boolean = false

    var disableSpeakersSound: Boolean = false

    /**
     * Readable from outside but assignable only inside this class.
     */
    var tags: HashMap<String, List<String>>? = null
        private set
    var tagTitles: HashMap<String, String>? = null

    var beaconSdk: Int = 0

    var backgroundSplash: String? = null

    fun getGlobalTitleFontSizeCorrector(): Double {
        return globalTitleFontSizeCorrector
    }


    /**
     * Java serialization uses the returned object in place of the one just read, so deserializing
     * yields the current shared instance.
     */
    private fun readResolve(): Any? {
        return current
    }

    /**
     * Returns the first description whose action equals the argument, or null.
     */
    fun getClassStyleDescription(action: String): ClassStyleDescription? {
        for (c in classStyleDescriptions!!) {
            if (c.action == action) {
                return c
            }
        }

        return null
    }

    /**
     * Returns the first description with the given idx, or null.
     */
    fun getViewControllerDescription(idx: Int): ViewControllerDescription? {
        for (vcd in viewControllerDescriptions!!) {
            if (vcd.idx == idx) {
                return vcd
            }
        }

        return null
    }

    /**
     * Return all the view description for a specified view action
     *
     * @param action type of action to retrieve all the view
     * @return List of ViewControllerDescription
     * @see ViewControllerDescription.action
     */
    fun searchForViewControllerList(action: String): MutableList<ViewControllerDescription> {
        // Collects every match in list order; returns an empty new list when none match, and
        // changing the result does not change viewControllerDescriptions.
        val list = ArrayList<ViewControllerDescription>()
        for (v in viewControllerDescriptions!!) {
            if (v.action == action) {
                list.add(v)
            }
        }
        return list
    }

    /**
     * Stringify the whole structure
     *
     * @return string representing the content
     */
    override fun toString(): String {
        var s = ""
        // s is still empty here, so the ${s} prefixes add nothing and each header line starts
        // bare.
        s = """${s}schemaVersion = $schemaVersion
${s}title = $title
${s}action = $action
${s}viewControllers = $viewControllers
${s}backgroundSplash = $backgroundSplash
${s}======== DESCRIPTION =========
"""
        for (v in viewControllerDescriptions!!) {
            s += v.toString()
        }
        s += "======== CLASS STYLE DESCRIPTION ========\n"
        for (c in classStyleDescriptions!!) {
            s += c.toString()
        }
        return s
    }

    companion object {

        /**
         * Created eagerly; getInstance recreates it only after setInstance(null).
         */
        private var current: AppStructure? = AppStructure()

        /**
         * Kotlin-side alias of getInstance().
         */
        @JvmStatic
        @get:JvmName("instance")
        val instance: AppStructure?
            get() = getInstance()

        @JvmStatic
        fun getInstance(): AppStructure? {
            if (current == null) {
                setInstance(AppStructure())
            }
            return current
        }

        @JvmStatic
        fun setInstance(appStructure: AppStructure?) {
            current = appStructure
        }
    }
}
