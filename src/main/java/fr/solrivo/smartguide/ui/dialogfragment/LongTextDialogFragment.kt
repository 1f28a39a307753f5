/*
 * Shows a restricted tour POI's long text full screen, inside a web view filled from an HTML
 * template and stylesheet and styled with the app session's colours, fonts and assets.
 * onCreateView inflates the layout, then initDesign styles the nav bar, close button and title,
 * then initContentViews reads the arguments, fills the template and loads it. Links tapped in the
 * page go to UrlManager, whose callbacks mostly dismiss the dialog and swap the main activity's
 * fragment for a video, image, map, slideshow or POI screen, or play audio in place. initDesign
 * must run first, because initContentViews writes the title into the view that initDesign looked
 * up.
 */
package fr.solrivo.smartguide.ui.dialogfragment

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.content.Tour
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager

import java.net.URI
import java.util.Objects

import org.slf4j.LoggerFactory

/**
 * Expects the arguments "extra_app_session_idx" (an Int) and "extra_restricted_tour_poi" (a
 * serialized RestrictedTourPOI).
 */
class LongTextDialogFragment : DialogFragment() {

    /**
     * Stays null unless the session index resolves to a session, so an unknown session means no
     * content is loaded.
     */
    private var poi: RestrictedTourPOI? = null

    /**
     * Inflated root, kept so both init methods can look up child views after onCreateView.
     */
    private var currentView: View? = null
    private var titleView: TextView? = null
    /**
     * Set only in initContentViews, while initDesign uses its own local lookup of the same id.
     */
    private var webView: SMAWebView? = null
    /**
     * The single audio player for this dialog: each audio link replaces it, and onDestroyView
     * pauses the current one.
     */
    private var speaker: SMAAudioPlayer? = null

    /**
     * The POI's long_text, which is spliced into the HTML template and is null whenever poi is
     * null.
     */
    private var contentHtml: String? = null
    private var appSession: AppSession? = null
    private var bundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen style works together with the MATCH_PARENT layout set in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the dialog attaches the returned view itself.
        currentView = inflater.inflate(R.layout.dialogfragment_long_text, container, false)

        // Styling runs before content so titleView is already found when the POI title is set.
        initDesign()
        initContentViews()

        return currentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this pause, a clip started from a link would keep playing after the dialog
        // closes.
        speaker?.pause()
    }

    override fun onStart() {
        super.onStart()
        // The window is only sized here because the dialog window exists by onStart; this
        // stretches it over the whole screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun initContentViews() {
        bundle = arguments
        if (bundle != null) {
            appSession = MainApp.getSession(bundle!!.getInt("extra_app_session_idx"))
            if (appSession != null) {
                // The cast has no null check, so the POI argument must be present whenever the
                // session index is valid.
                poi = bundle!!.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI
            }
            contentHtml = if (poi != null) poi!!.long_text else null
        }

        val manager = SMAAssetManager(activity)

        // With no long text the title and web view stay empty, but the close button from
        // initDesign still works.
        if (contentHtml != null && poi != null) {
            titleView?.text = poi!!.title
            webView = currentView?.findViewById(R.id.long_text_web_view)
            if (webView != null) {
                var baseContent = ""

                // If the template asset is missing, baseContent stays empty, so the CSS
                // replacement finds nothing and an empty page is loaded.
                val baseIs = manager.getInputStream("template_longtext_smartguide.html")
                if (baseIs != null) {
                    baseContent = Utils.getStringFromInputStream(baseIs)!!
                    // For example, a template holding "<body>%longtext%</body>" with long_text
                    // "<p>Hi</p>" becomes "<body><p>Hi</p></body>".
                    baseContent = baseContent.replace("%longtext%", contentHtml!!)
                }

                val cssIs = manager.getInputStream("template.css")
                if (cssIs != null) {
                    baseContent = baseContent.replace("%css%", Utils.getStringFromInputStream(cssIs)!!)
                }

                // The session's asset manager is passed on so the template can resolve the app's
                // assets, and the listener receives the page's link taps.
                webView!!.loadTemplate(baseContent, if (appSession != null) appSession!!.assetManager else null, object : SMAWebViewListener {
                    override fun onUrlLoadProgress(progress: Int, max: Int) {

                    }

                    override fun onUrlCall(url: String, shouldLoadInWebview: Boolean) {
                        // Each tapped URL is handed to UrlManager with the POI title, and
                        // UrlManager reports back through the UrlInterface callbacks below.
                        UrlManager.onUrlCall(activity!!, URI(url), poi?.title ?: "", true, object : UrlInterface {
                            override fun onStartVideo(url: String?) {

                                // Dismissing first means the new screen replaces the content
                                // without the dialog staying over it.
                                dismiss()

                                if (url != null) {
                                    (activity as MainActivity).replaceFragment(StructureManager.getVideoViewController(activity!!, poi?.title, url.replace(manager.getExternalPrivateStorageSuffix(), "").replace(manager.getExternalPublicStorageSuffix(), "").replace(manager.assetsSuffix, "").replace(manager.getExtensionDirectory(), "").replace("file://", "")))
                                } else if (poi != null) {
                                    (activity as MainActivity).replaceFragment(StructureManager.getVideoViewController(activity!!.applicationContext, poi!!.title, poi!!.mainVideo().filename))
                                }
                            }

                            override fun onStartAudio(url: String?) {
                                if (url != null) {
                                    // Pausing the previous player keeps two clips from playing
                                    // over each other when a second audio link is tapped.
                                    speaker?.pause()
                                    speaker = SMAAudioPlayer(manager, url, object : SMAAudioPlayerListener {
                                        override fun onSongProgress(progress: Int, totalProgress: Int) {

                                        }

                                        override fun onSongFinish(totalProgress: Int) {

                                        }
                                    })
                                    // The player is kept by the fragment: the next audio link
                                    // stops it, and so does closing the dialog.
                                    speaker?.start()
                                }
                            }

                            override fun onStartMediaImage() {
                                if (poi != null) {
                                    dismiss()
                                    // The analytics event records the main photo's idx with the
                                    // media type "image" before the image viewer opens for that
                                    // same photo.
                                    AnalyticsUtils.get().sendMediaOpen(poi!!.mainPhoto().idx.toString(), "image")
                                    (Objects.requireNonNull(activity) as MainActivity).replaceFragment(StructureManager.getMediaImageViewController(requireActivity().applicationContext, poi!!.title,
                                            poi!!.mainPhoto().idx)!!)
                                }
                            }

                            override fun onLaunchMap() {
                                if (poi != null) {
                                    dismiss()
                                    var map: Map? = null
                                    if (AppContent.instance != null) {
                                        var tour: Tour? = null
                                        if (AppContent.instance != null) {
                                            // The map is found in two steps: the tour from the
                                            // POI's tour_idx, then that tour's map_idx, whose
                                            // engine picks the map controller.
                                            tour = AppContent.instance!!.getTour(poi!!.tour_idx)
                                        }
                                        map = AppContent.instance!!.getMap(tour!!.map_idx)
                                    }
                                    (activity as MainActivity).replaceFragment(StructureManager.getMapViewController(requireContext(), map!!.engine, poi!!.title, poi!!.tour_idx, poi!!.idx))
                                }
                            }

                            override fun onLaunchSlideshow() {
                                dismiss()
                                (activity as MainActivity).replaceFragment(StructureManager.getMediaPagerViewController(requireActivity())!!, poi!!)
                            }

                            override fun onLaunchPoi(poi_idx: Int) {
                                try {
                                    // This local poi shadows the field; it is the POI that the
                                    // link targets, opened below with tour index 0.
                                    val poi: POI? = if (AppContent.instance != null) AppContent.instance!!.getPOI(poi_idx) else null
                                    if (poi != null) {
                                        (activity as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireContext(), poi.title, poi.player_type, 0, poi_idx))
                                        dismiss()
                                    }
                                } catch (e: NumberFormatException) {
                                    // This logs the URL of the enclosing onUrlCall, not the POI
                                    // index.
                                    LoggerFactory.getLogger(LongTextDialogFragment::class.java).error("parse exception : wrong format exception : $url")
                                }

                            }

                            override fun onLaunchRelatedPois() {
                                dismiss()
                                // An empty related list only closes the dialog; one entry opens
                                // that POI directly, and two or more open a list of related POIs.
                                if (poi!!.related_pois_idx.isNotEmpty()) {
                                    if (poi!!.related_pois_idx.size == 1) {
                                        var relatedPoi = if (AppContent.instance != null) AppContent.instance!!.getPOI(poi!!.related_pois_idx[0]) else null
                                        // A related POI with a mapIdx is tied to the tour found
                                        // again by the current tour_idx; otherwise it takes the
                                        // current tour_idx directly, so both branches end with the
                                        // same tour index.
                                        relatedPoi = if (relatedPoi?.mapIdx != null) {
                                            val tour = if (AppContent.instance != null) AppContent.instance!!.getTour(poi!!.tour_idx) else null
                                            RestrictedTourPOI(relatedPoi, tour!!.idx)
                                        } else {
                                            RestrictedTourPOI(relatedPoi, poi!!.tour_idx)
                                        }
                                        (Objects.requireNonNull(activity) as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireContext(), relatedPoi.title, relatedPoi.player_type, relatedPoi.tour_idx, relatedPoi.idx))
                                    } else {
                                        (Objects.requireNonNull(activity) as MainActivity).replaceFragment(StructureManager.getListRelatedPOIViewController(activity!!.applicationContext, poi!!.tour_idx, if (poi != null) poi!!.title else null, if (poi != null) poi!!.related_pois_idx else null, 1))
                                    }
                                }
                            }

                            // Transcript, default-action, view-controller and skip-introduction
                            // links do nothing in this dialog.
                            override fun onLaunchTranscript() {

                            }

                            override fun onStartDefaultAction() {

                            }

                            override fun onLaunchExternalWebPage() {
                                // An external web page link only closes the dialog here.
                                dismiss()
                            }

                            override fun onLaunchViewController(vc_idx: Int) {

                            }

                            override fun onSkipIntroduction() {

                            }
                        })
                    }
                })
            }
        }
    }

    private fun initDesign() {
        if (arguments != null) {
            // The session is looked up again from the same argument, because this runs before
            // initContentViews.
            appSession = MainApp.getSession(arguments!!.getInt("extra_app_session_idx"))
        }

        var tf: Typeface? = null
        if (appSession != null && currentView != null) {
            //NAVBAR
            val navBar = currentView!!.findViewById<LinearLayout>(R.id.long_text_navbar)
            // A BACKGROUND_NAVBAR starting with "#" is used as a colour; anything else is treated
            // as an image name, whose part before the first dot gets an orientation suffix.
            if (!appSession!!.BACKGROUND_NAVBAR!!.startsWith("#")) {
                val split = appSession!!.BACKGROUND_NAVBAR!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val orientationSuffixe = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "_landscape.png" else "_portrait.png"
                // For example, "navbar.png" in landscape becomes "navbar_landscape.png", and in
                // portrait it becomes "navbar_portrait.png".
                val filenameToUse = split[0] + orientationSuffixe

                val overlayNavBar = appSession!!.assetManager?.getDrawable(filenameToUse)
                navBar.background = overlayNavBar
            } else {
                val colorDrawableNavBar = appSession!!.assetManager?.getColorDrawable(appSession!!.BACKGROUND_NAVBAR!!)
                navBar.background = colorDrawableNavBar
            }

            //WEBVIEW BACKGROUND
            val webView = currentView!!.findViewById<SMAWebView>(R.id.long_text_web_view)
            // The web view and its container are both transparent, so neither paints its own
            // background over the one behind it.
            webView.setBackgroundColor(Color.TRANSPARENT)

            val webviewBackground = currentView!!.findViewById<LinearLayout>(R.id.long_text_background)
            webviewBackground.setBackgroundColor(Color.TRANSPARENT)
        }

        //BUTTON CLOSE
        val closeBtn = currentView?.findViewById<ImageButton>(R.id.btn_cross)
        if (closeBtn != null) {
            // The close button's background uses COLOR_TINT_SELECTED when pressed, focused or
            // selected, and is fully transparent otherwise; without a session it is set to null.
            val btnBackground = appSession?.assetManager?.getStateListDrawable()
                    ?.pressed(appSession?.COLOR_TINT_SELECTED)
                    ?.focused(appSession?.COLOR_TINT_SELECTED)
                    ?.selected(appSession?.COLOR_TINT_SELECTED)
                    ?.inverse("#00000000")

            closeBtn.background = btnBackground
        }
        // Without a session or an asset manager, the button gets no icon.
        closeBtn?.setImageDrawable(appSession?.assetManager?.getDrawable("ic_close.png")?.density(5))
        closeBtn?.scaleType = ImageView.ScaleType.FIT_CENTER
        closeBtn?.setOnClickListener { dismiss() }

        //TITLE
        titleView = currentView?.findViewById<View>(R.id.poi_title) as TextView?
        if (titleView != null && appSession != null) titleView!!.setTextColor(Color.parseColor(appSession!!.COLOR_TITLE))
        tf = if (appSession != null) appSession!!.assetManager?.getTypeFace(appSession!!.FONT_TITLE) else null
        if (tf != null) titleView?.typeface = tf
        // The size starts from a base of 16, is corrected by Utils using the app structure, and is
        // applied even when there is no session.
        titleView?.textSize = Utils.getCorrectedTitleFontSize(16, AppStructure.instance).toFloat()
    }

    companion object {
        /**
         * Tag string for identifying this dialog when it is shown.
         */
        const val TAG = "LongTextDialogFragment"
    }
}
