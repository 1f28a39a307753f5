/*
 * Gathers the app's fixed values into nested objects as compile-time constants: package and
 * preference names, fragment tags, Intent extra keys, tag strings and small integer codes. Because
 * each group is its own object, the same integer can mean different things in different groups, so
 * callers read these values together with the group they came from.
 */
package fr.solrivo.smartguide.application

object Constants {

    /**
     * Holds string names and keys of several kinds, plus the three callout translation codes;
     * these are plain constants and nothing here ties them to one another.
     */
    object Identifiers {
        const val SMARTPLAYER_PACKAGE_NAME = "fr.solrivo.smartplayer"

        const val SHARED_PREFERENCE_APP_LOCALE = "app_locale_shared_pref"

        const val PACKAGE_LIST_PREF = "packageListPreference"

        const val MAIN_PAGER_TAB_FRAGMENT_IDENTIFIER = "PagerTabActivity"
        const val MAIN_LIST_FRAGMENT_IDENTIFIER = "ListActivity"
        const val MAIN_BURGER_FRAGMENT_IDENTIFIER = "BurgerActivity"

        /**
         * The callout translation codes run 1 to 3 and leave 0 unused, so a default int of 0
         * matches none of them.
         */
        const val CALLOUT_TRANSLATION_LEFT = 1
        const val CALLOUT_TRANSLATION_RIGHT = 2
        const val CALLOUT_TRANSLATION_TOP = 3

        const val APPLICATION_GUID = "applicationGuid"
        const val APPLICATION_UNIQUE_IDENTIFIER_STRING = "applicationUniqueIdentifier"
        const val APPLICATION_DEFAULT_UNIQUE_IDENTIFIER_STRING =
            "defaultApplicationUniqueIdentifier"
        const val DATA_VIEW_CONTROLLER = "dataViewController"
        const val IN_APP_IDENTIFIER = "inAppIdentifier"

        const val BOUGHT_PRODUCTS_PREF = "boughtProducts"
        const val LANGUAGE_PREF_KEY = "language"

        const val MENU_CELL_RATIO_FIXED = "menuCellRatioFixed"

        const val FIREBASE_PROVIDER_IDENTIFIER = "firebase"
        const val AMPLITUDE_PROVIDER_IDENTIFIER = "amplitude"
    }

    /**
     * The values 1 and 2 also appear in Permissions and Beacon, so an int on its own can't tell an
     * error from a request code or an SDK choice.
     */
    object Errors {
        // Connexion error occurs
        const val CONNEXION_ERROR_ID = 1

        // Download error occurs
        const val DOWNLOAD_ERROR_ID = 2
    }

    object Tags {
        const val PLAYER_ENABLE_SHAREABLE = "player_shareable"
        const val PLAYER_ENABLE_FAVORITE = "player_favorites_enabled"
    }



    /**
     * Permissions identifier for authorization request
     */
    object Permissions {
        // Bluetooth request identifier
        const val BLUETOOTH_PERMISSION_ID=1

        // Location request identifier
        const val ACCESS_FINE_PERMISSION_ID=2
    }

    /**
     * Extras keys for Intent
     */
    object Extras {
        const val INTENT_EXTRA_APP_SESSION_IDX = "extra_app_session_idx"
        const val INTENT_EXTRA_VIEW_CONTROLLER = "extra_view_controller"
        const val INTENT_EXTRA_TITLE = "extra_title"
        const val INTENT_EXTRA_POIIDX = "extra_poi_idx"
        const val INTENT_EXTRA_TEMPLATE_HTML = "extra_template_html"
        const val INTENT_EXTRA_RESTRICTED_TOUR_POI = "extra_restricted_tour_poi"
    }

    /**
     * The POI layout codes run from 0 to 6 with no gaps, so a stored int can be matched against
     * them directly.
     */
    object PoiType {
        const val POI_SHORT_TEXT = 0
        const val POI_FULL_SCREEN = 1
        const val POI_LONG_TEXT = 2
        const val POI_WEBVIEW = 3
        const val POI_FATHER_SONS = 4
        const val POI_CAROUSEL = 5
        const val POI_VIDEO = 6
    }

    /**
     * Picks which Estimote SDK variant to use; 0 matches neither value.
     */
    object Beacon {
        const val ESTIMOTE_STANDARD_SDK = 1
        const val ESTIMOTE_PROXIMITY_SDK = 2
    }
}
