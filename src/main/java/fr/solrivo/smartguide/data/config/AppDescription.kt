/*
 * Keeps the app's package configuration in one shared, mutable object that any caller can replace.
 * The companion holds the current instance: getInstance creates an empty one on demand, and
 * setInstance swaps in a loaded one or clears it. Fields are either public JVM fields or private
 * ones behind Java-style accessors that keep the snake_case names. A few members work out values
 * from the raw fields, such as schema validity, two-step mode, the directory name and the language
 * in effect.
 */
package fr.solrivo.smartguide.data.config

import java.util.Date

/**
 * The private constructor means new instances come only from the companion, and those start empty.
 */
class AppDescription private constructor() {
    companion object {
        /**
         * Starts as an empty instance; it is nullable so setInstance(null) can clear it.
         */
        private var current: AppDescription? = AppDescription()

        /**
         * Kotlin-side alias of getInstance().
         */
        @JvmStatic
        @get:JvmName("instance")
        val instance: AppDescription?
            get() = getInstance()

        /**
         * When current is null, stores a new empty AppDescription and returns it, so any later
         * getter sees that same object until someone replaces it.
         */
        @JvmStatic
        fun getInstance(): AppDescription? {
            if (current == null) {
                setInstance(AppDescription())
            }
            return current
        }

        /**
         * Replaces the shared object for every caller. Passing null makes the next getInstance
         * build a fresh empty one.
         */
        @JvmStatic
        fun setInstance(appDescription: AppDescription?) {
            current = appDescription
        }
    }

    @JvmField
    var idx: Int = 0
    private var schema_version: Int = 0
    /**
     * The schema version that isValid expects. schema_version starts at 0 and this starts at 2, so
     * a new instance is invalid until schema_version is set to 2.
     */
    private var SCHEMA_VERSION_APP_DESCRIPTION: Int = 2
    private var cms_version: String? = null
    @JvmField
    var package_date: Date? = null
    @JvmField
    var guid: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var app_icon_name: String? = null
    @JvmField
    var locale: String? = null
    @JvmField
    var content_language: String? = null
    private var hd_mode: Boolean = false
    private var image_hd_tile_size: Int? = null
    private var bkg_audio_enabled: Boolean = false
    private var disable_ken_burns: Boolean = false
    private var git_hash_cms: String? = null
    private var platform: String? = null
    @JvmField
    var framework: String? = null
    @JvmField
    var two_steps_url: String? = null
    @JvmField
    var analytics_provider: String? = null
    @JvmField
    var analytics_key: String? = null
    @JvmField
    var notification_enabled: Boolean = false
    @JvmField
    var directory_path: String? = null
    private var push_id: String? = null
    private var store_app_id: String? = null
    private var extras: String? = null
    @JvmField
    var in_situ: Boolean = false
    @JvmField
    var estimote_app_id: String? = null
    @JvmField
    var estimote_token: String? = null
    private var proximityUuid: String? = null
    private var major: Int? = null
    @JvmField
    var locales: ArrayList<String>? = null


    private var isTwoSteps: Boolean = false

    fun getSCHEMA_VERSION_APP_DESCRIPTION(): Int {
        return SCHEMA_VERSION_APP_DESCRIPTION
    }

    fun setSCHEMA_VERSION_APP_DESCRIPTION(SCHEMA_VERSION_APP_DESCRIPTION: Int) {
        this.SCHEMA_VERSION_APP_DESCRIPTION = SCHEMA_VERSION_APP_DESCRIPTION
    }


    fun getSchema_version(): Int {
        return schema_version
    }

    fun setSchema_version(schema_version: Int) {
        this.schema_version = schema_version
    }

    fun getCms_version(): String? {
        return cms_version
    }

    fun setCms_version(cms_version: String?) {
        this.cms_version = cms_version
    }

    fun getLocale(): String? {
        return locale
    }

    fun setLocale(locale: String?) {
        this.locale = locale
    }

    fun getHd_mode(): Boolean {
        return hd_mode
    }

    fun setHd_mode(hd_mode: Boolean) {
        this.hd_mode = hd_mode
    }

    fun getImage_hd_tile_size(): Int? {
        return image_hd_tile_size
    }

    fun setImage_hd_tile_size(image_hd_tile_size: Int?) {
        this.image_hd_tile_size = image_hd_tile_size
    }

    fun getBkg_audio_enabled(): Boolean {
        return bkg_audio_enabled
    }

    fun setBkg_audio_enabled(bkg_audio_enabled: Boolean) {
        this.bkg_audio_enabled = bkg_audio_enabled
    }

    fun getDisable_ken_burns(): Boolean {
        return disable_ken_burns
    }

    fun setDisable_ken_burns(disable_ken_burns: Boolean) {
        this.disable_ken_burns = disable_ken_burns
    }

    fun getGit_hash_cms(): String? {
        return git_hash_cms
    }

    fun setGit_hash_cms(git_hash_cms: String?) {
        this.git_hash_cms = git_hash_cms
    }

    fun getPlatform(): String? {
        return platform
    }

    fun setPlatform(platform: String?) {
        this.platform = platform
    }

    fun getProximityUuid(): String? {
        return proximityUuid
    }

    fun setProximityUuid(proximityUuid: String?) {
        this.proximityUuid = proximityUuid
    }

    fun getMajor(): Int? {
        return major
    }

    fun setMajor(major: Int?) {
        this.major = major
    }

    fun getLocales(): ArrayList<String>? {
        return locales
    }

    fun setLocales(locales: ArrayList<String>?) {
        this.locales = locales
    }

    fun getExtras(): String? {
        return extras
    }

    fun setExtras(extras: String?) {
        this.extras = extras
    }

    fun getPush_id(): String? {
        return push_id
    }

    fun setPush_id(push_id: String?) {
        this.push_id = push_id
    }

    fun getStore_app_id(): String? {
        return store_app_id
    }

    fun setStore_app_id(store_app_id: String?) {
        this.store_app_id = store_app_id
    }

    /**
     * Writes one field per line as "label: value". A null shows as the text null, either through
     * ?: or through StringBuilder's own handling of null. in_situ, notification_enabled, the
     * Estimote fields, proximityUuid, major and locales are not written.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        sb.append("idx: ").append(this.idx).append("\n")
        sb.append("schema_version: ").append(this.schema_version).append("\n")
        sb.append("cmsVersion: ").append(this.cms_version).append("\n")
        sb.append("packageDate: ").append(this.package_date).append("\n")
        sb.append("guid: ").append(this.guid).append("\n")
        sb.append("title: ").append(this.title).append("\n")
        sb.append("appIconName: ").append(this.app_icon_name).append("\n")
        sb.append("locale: ").append(this.locale).append("\n")
        sb.append("hdMode: ").append(this.hd_mode).append("\n")
        sb.append("imageHdTileSize: ").append(this.image_hd_tile_size).append("\n")
        sb.append("bkg_audio_enabled: ").append(this.bkg_audio_enabled).append("\n")
        sb.append("disableKenBurns: ").append(this.disable_ken_burns).append("\n")
        sb.append("contentLanguage: ").append(this.content_language).append("\n")
        sb.append("git_hash_cms: ").append(this.git_hash_cms).append("\n")
        sb.append("platform: ").append(this.platform).append("\n")
        sb.append("framework: ").append(this.framework).append("\n")
        sb.append("two_steps_url: ").append(this.two_steps_url ?: "null").append("\n")
        sb.append("analytics_provider: ").append(this.analytics_provider ?: "null").append("\n")
        sb.append("analytics_key: ").append(this.analytics_key ?: "null").append("\n")
        sb.append("directoryPath: ").append(this.directory_path ?: "null").append("\n")
        sb.append("pushId: ").append(this.push_id ?: "null").append("\n")
        sb.append("storeAppId: ").append(this.store_app_id ?: "null").append("\n")
        sb.append("extras: ").append(this.extras ?: "null").append("\n")

        return sb.toString()
    }

    val isInSitu: Boolean
        get() = in_situ

    /**
     * Returns true only when the loaded version equals the expected one. For example, 2 against 2
     * gives true, while the default 0 against 2 gives false.
     */
    fun isValid(): Boolean {
        return this.schema_version == this.SCHEMA_VERSION_APP_DESCRIPTION
    }

    fun setTwoSteps(isTwoSteps: Boolean) {
        this.isTwoSteps = isTwoSteps
    }

    /**
     * Uses only two_steps_url: null or empty gives false, and any non-empty URL gives true. The
     * flag stored by setTwoSteps plays no part.
     */
    fun isTwoSteps(): Boolean {
        val twoStepsUrl = this.two_steps_url
        return (twoStepsUrl != null && twoStepsUrl.isNotEmpty())
    }

    /**
     * Returns the text after the last slash: "a/b/pkg" gives "pkg", a trailing slash gives an
     * empty string, and a path with no slash comes back whole. A null directory_path throws
     * through !!.
     */
    fun directoryName(): String {
        return directory_path!!.split("/").last()
    }

    /**
     * Uses the same steps as directoryName, so both always return the same segment.
     */
    fun packageUid(): String {
        return directory_path!!.split("/").last()
    }

    /**
     * content_language wins when set and locale is the fallback. For example, with
     * content_language null and locale "fr", the result is "fr".
     */
    val language: String?
        get() = if (content_language != null) content_language else locale

    /**
     * A set locale gives a new one-element list such as ["fr"] and ignores locales. Otherwise the
     * locales list itself is returned, or null when it is unset.
     */
    val languageList: ArrayList<String>?
        get() = if (locale != null) {
            arrayListOf(locale!!)
        } else {
            if (locales != null) locales else null
        }
}
