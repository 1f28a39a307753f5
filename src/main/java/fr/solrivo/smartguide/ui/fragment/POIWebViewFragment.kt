/*
 * Shows a point of interest as a local HTML page and turns taps on the page's links into app
 * navigation. At view creation the fragment gets its point of interest from its arguments, reads
 * the HTML template from the asset manager and fills the template's %...% placeholders with the
 * point's texts, links, audio, image and section visibility. It then loads the page in an
 * SMAWebView, with a JavaScript object named "App" attached. Each URL the page calls comes back
 * through onUrlCall, which sends it to UrlManager; UrlManager answers through callbacks that open
 * audio, video, map, slideshow, transcript or other screens. startFragment reads the
 * shouldLoadInFragment flag, and only the default action sets that flag.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.JavascriptInterface
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

import java.net.URI

import org.slf4j.LoggerFactory

/**
 * Acts as the web view listener itself, so its onUrlCall and onUrlLoadProgress receive the page's
 * events once loadTemplate has been given this fragment.
 */
class POIWebViewFragment : POIBaseFragment(), SMAWebViewListener {

    private val TAG = "POIWebviewFragment"

    /* Components */
    private var shouldLoadInFragment = false

    /**
     * Assigned only after a template has been found and filled, so reading it before then, or when
     * no template exists, throws.
     */
    private lateinit var webController: SMAWebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view must exist before initContentViews runs, because that method looks up the web
        // view and hands the view to initAudio.
        view = inflater.inflate(R.layout.fragment_poi_webview, container, false)

        this.initContentViews()

        // The design is applied under the class's simple name, here "POIWebViewFragment".
        val className = javaClass.simpleName

        // Apply the design for this class
        this.initDesign(className)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // webController is only assigned when a template was found, so the initialization check
        // prevents an exception here. The web view is destroyed with the view, and the audio of
        // the page's links stops with it (in super).
        if (::webController.isInitialized) {
            webController.destroy()
        }
    }

    /**
     * Called to allow the class to init all its data
     */
    override fun initContentViews() {
        // A ready-made point passed as "extra_restricted_tour_poi" wins. Otherwise
        // "extra_view_controller" must be present and must hold both Int indexes, or the casts and
        // !! throw. The caller has to set the arguments before the view is created, because
        // newInstance sets none.
        if (arguments != null) {
            restrictedTourPOI = arguments!!.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI?
            if (restrictedTourPOI == null) {
                viewController = arguments!!.getSerializable("extra_view_controller") as ViewControllerDescription?
                val tourIdx = viewController!!.getDescription(resourceString(R.string.global_tour_idx)) as Int
                val poiIdx = viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int
                val poi = AppContent.instance!!.getPOI(poiIdx)
                // Builds the restricted point from the global POI and the tour index given by the
                // view controller, so the texts below come from that tour's version of the point.
                restrictedTourPOI = RestrictedTourPOI(poi, tourIdx)
            }
        }

        /* Loading HTML content */
        if (restrictedTourPOI != null) {
            // With no main HTML media the page stays empty, but initAudio below still runs.
            val html = restrictedTourPOI.mainHTML()
            if (html != null) {
                // Open file, can be .html or /index.html
                var content = assetManager.getString(html.filename + ".html")
                // The file name is tried first as a single file and then as a folder: "visit"
                // gives "visit.html", then "visit/index.html".
                if (content == null) {
                    content = assetManager.getString(html.filename + "/index.html")
                }

                if (content != null) {
                    /* Replace texts */
                    content = content!!.replace("%shorttext%", if (restrictedTourPOI.short_text != null) restrictedTourPOI.short_text else "")
                    content = content.replace("%longtext%", if (restrictedTourPOI.long_text != null) restrictedTourPOI.long_text else "")
                    content = content.replace("%title%", if (restrictedTourPOI.title != null) restrictedTourPOI.title else "")
                    content = content.replace("%subtitle%", if (restrictedTourPOI.subtitle != null) restrictedTourPOI.subtitle else "")

                    /* Links (Buttons) */
                    content = content.replace("%url%", if (restrictedTourPOI.button_url != null) restrictedTourPOI.button_url else "#")
                    // Running "%url%" first does not touch "%url2%": in that tag the next
                    // character after "%url" is "2", not "%".
                    content = content.replace("%url2%", if (restrictedTourPOI.button_url_2 != null) restrictedTourPOI.button_url_2 else "#")

                    /* Audio */
                    val audios = ArrayList<Media>()
                    if (restrictedTourPOI.mainAudio() != null) {
                        // The main audio always takes index 0 when it exists. Additional audios
                        // follow in list order.
                        audios.add(restrictedTourPOI.mainAudio())
                    }
                    audios.addAll(restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio))

                    // The index goes up for every audio, even one with no file name. With a main
                    // audio and two additional ones, the tags used are %audio0_...%, %audio1_...%
                    // and %audio2_...%.
                    var currentAudioFilenameTagIdx = 0
                    var displayAudio = false
                    for (audio in audios) {
                        if (audio.filename != null) {
                            content = content.replace("%audio${currentAudioFilenameTagIdx}_filename%", audio.filename)
                            // Set when at least one audio has a file name. In that case
                            // %display_audio% is not replaced and stays in the content as written.
                            displayAudio = true
                        }
                        if (audio.summary != null) {
                            content = content.replace("%audio${currentAudioFilenameTagIdx}_summary%", audio.summary)
                        } else {
                            content = content.replace("%audio${currentAudioFilenameTagIdx}_summary%", "")
                        }
                        currentAudioFilenameTagIdx++
                    }

                    // "display:none;" is put in only when no audio had a file name.
                    if (!displayAudio) {
                        content = content.replace("%display_audio%", "display:none;")
                    }

                    /* Slideshow */
                    var currentImageFilenameTagIdx = 0
                    val images = ArrayList<Media>()
                    if (restrictedTourPOI.mainPhoto() != null) {
                        images.add(restrictedTourPOI.mainPhoto())
                    }
                    // Images are numbered the same way as audios: the main photo first at index 0,
                    // then the additional images.
                    images.addAll(restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage))
                    for (image in images) {
                        if (image.filename != null) {
                            // Tags get the large variant of the image: a file name "room" becomes
                            // "room_XL.jpg".
                            content = content.replace("%image${currentImageFilenameTagIdx}_filename%", image.filename!! + "_XL" + ".jpg")
                        }
                        if (image.summary != null) {
                            content = content.replace("%image${currentImageFilenameTagIdx}_summary%", image.summary)
                        } else {
                            content = content.replace("%image${currentImageFilenameTagIdx}_summary%", "")
                        }
                        currentImageFilenameTagIdx++
                    }

                    // Visibility depends on the count of additional medias of every kind, not on
                    // the size of the images list, so a main photo on its own keeps the slideshow
                    // hidden.
                    if (restrictedTourPOI.additionalMediasCount() > 0) {
                        content = content.replace("%display_slideshow%", "display:inherit;")
                    } else {
                        content = content.replace("%display_slideshow%", "display:none;")
                    }

                    /* Map */
                    if (restrictedTourPOI.map_points.size > 0) {
                        content = content.replace("%display_map%", "display:inherit;")
                    } else {
                        content = content.replace("%display_map%", "display:none;")
                    }

                    /* Transcript */
                    if (restrictedTourPOI.long_text != null && restrictedTourPOI.long_text.length > 0) {
                        // The transcript shows only when the long text is not null and has at
                        // least one character.
                        content = content.replace("%display_transcript%", "display:inherit;")
                    } else {
                        content = content.replace("%display_transcript%", "display:none;")
                    }

                    /* Video */
                    if (restrictedTourPOI.mainVideo() != null) {
                        content = content.replace("%display_video%", "display:inherit;")
                    } else {
                        content = content.replace("%display_video%", "display:none;")
                    }

                    /* Related POIs */
                    if (restrictedTourPOI.related_pois_idx != null && restrictedTourPOI.related_pois_idx.size > 0) {
                        // A null list and an empty list both hide the "more" section.
                        content = content.replace("%display_more%", "display:inherit;")
                    } else {
                        content = content.replace("%display_more%", "display:none;")
                    }


                    /* We load the HTML template */
                    webController = view!!.findViewById(R.id.poi_web_view)
                    // The settings and the "App" interface are applied before the template is
                    // loaded, so that its scripts find them.
                    val webSettings = webController.settings
                    // JavaScript, file access and content access are turned on here. The
                    // template's scripts and its local asset paths need these settings.
                    webSettings.javaScriptEnabled = true
                    webSettings.allowFileAccess = true
                    webSettings.allowContentAccess = true

                    // The interface object gets the application context, the point and this
                    // fragment, and the page reaches it as window.App.
                    webController.addJavascriptInterface(JavascriptInterface(activity!!.applicationContext, restrictedTourPOI, this@POIWebViewFragment), "App")
                    // The filled content is loaded with an empty first argument and the asset
                    // manager. This fragment is passed as listener, so the page's URL calls come
                    // back to onUrlCall.
                    webController.loadTemplate("", content!!, assetManager, this)
                }

            }

            /* Audio widget */
            initAudio(view)
        }

    }

    /**
     * Adds nothing to the base design step. It is kept as an override only so subclasses can
     * extend it.
     */
    override fun initDesign(classPath: String) {
        super.initDesign(classPath)
    }

    /**
     * Each URL is sent to analytics first. UrlManager is then given the point's title and the
     * callbacks below, and picks the action the URL asks for.
     */
    override fun onUrlCall(url: String, isRedirect: Boolean) {
        AnalyticsUtils.get().sendUrlOpen(url)
        // The callbacks use restrictedTourPOI and the shared shouldLoadInFragment flag at the time
        // they run, not at the time of the call.
        UrlManager.onUrlCall(activity!!, URI(url), restrictedTourPOI.title, true, object : UrlInterface {

            override fun onLaunchExternalWebPage() {
                // NOTHING TO DO
            }

            override fun onStartAudio(audioUrl: String?) {
                // A URL gives a separate player for the linked audio. No URL resumes the page's
                // main audio player instead.
                if (audioUrl != null) {
                    // The player is kept so that the next link's audio, or leaving the screen,
                    // stops it; its progress callbacks are ignored.
                    secondAudioPlayer?.pause()
                    val player = SMAAudioPlayer(assetManager, audioUrl, object : SMAAudioPlayerListener {
                        override fun onSongProgress(progress: Int, totalProgress: Int) {}

                        override fun onSongFinish(totalProgress: Int) {}
                    })
                    secondAudioPlayer = player
                    player.start()
                } else {
                    audioPlayer?.start()
                }
            }

            override fun onStartVideo(videoUrl: String?) {
                if (videoUrl != null) {
                    // The title comes from the view controller's "default title" entry and falls
                    // back to an empty string. A point opened from its serialized argument has no
                    // view controller, so its title is empty.
                    val title = if (viewController != null && viewController!!.getDescription(resourceString(R.string.default_title)) != null) viewController!!.getDescription(resourceString(R.string.default_title)) as String else ""
                    startFragment(StructureManager.getVideoViewController(activity!!, title, videoUrl), null)
                } else if (restrictedTourPOI.mainVideo() != null) {
                    startFragment(StructureManager.getVideoViewController(activity!!, restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename), null)
                }
            }

            override fun onSkipIntroduction() {
                // NOTHING TO DO
            }

            override fun onLaunchMap() {
                val instance = AppContent.instance!!
                // Each step has to succeed: the tour must exist and its map must exist, or the
                // link does nothing.
                if (instance.getTour(restrictedTourPOI.tour_idx) != null) {
                    if (instance.getMap(instance.getTour(restrictedTourPOI.tour_idx)!!.map_idx) != null) {
                        val map = instance.getMap(instance.getTour(restrictedTourPOI.tour_idx)!!.map_idx)
                        startFragment(StructureManager.getMapViewController(activity!!, map!!.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx), null)
                    }
                }
            }

            override fun onLaunchSlideshow() {
                // The point is passed along, so the media pager gets this point's medias through
                // replaceFragment.
                startFragment(StructureManager.getMediaPagerViewController(activity!!), restrictedTourPOI)
            }

            override fun onLaunchRelatedPois() {
                if (restrictedTourPOI.related_pois_idx.size > 0) {
                    // A single related POI opens straight away. Two or more open a list of them.
                    if (restrictedTourPOI.related_pois_idx.size == 1) {
                        val poi = AppContent.instance!!.getPOI(restrictedTourPOI.related_pois_idx[0])
                        // A related POI with a map index takes its tour index from the looked-up
                        // tour; a POI without one reuses this point's tour index.
                        val rPOI = if (poi!!.getMapIdx() != null) {
                            RestrictedTourPOI(poi, AppContent.instance!!.getTour(restrictedTourPOI.tour_idx)!!.idx)
                        } else {
                            RestrictedTourPOI(poi, restrictedTourPOI.tour_idx)
                        }
                        (activity as MainActivity?)?.replaceFragment(StructureManager.getPOIViewController(activity!!, rPOI.title, rPOI.player_type, rPOI.tour_idx, rPOI.idx))
                    } else {
                        (activity as MainActivity?)?.replaceFragment(StructureManager.getListRelatedPOIViewController(activity!!, restrictedTourPOI.tour_idx, restrictedTourPOI.title, restrictedTourPOI.related_pois_idx, 1))
                    }
                }
            }

            override fun onLaunchTranscript() {
                val args = Bundle()
                args.putSerializable("extra_restricted_tour_poi", restrictedTourPOI)
                // The dialog gets the point itself and the current session index as its arguments.
                args.putInt("extra_app_session_idx", appSessionIdx)

                val dialog = LongTextDialogFragment()
                dialog.arguments = args

                // If the fragment is no longer attached to a fragment manager, the transcript is
                // not shown.
                if (fragmentManager != null) {
                    dialog.show(fragmentManager!!.beginTransaction(), "LongTextDialogFragment")
                }
            }

            override fun onLaunchPoi(poiIdx: Int) {
                // Only a NumberFormatException is caught; a POI index that is not found fails the
                // !! and escapes the try. The logs show the URL, not the index.
                try {
                    val poi = AppContent.instance!!.getPOI(poiIdx)
                    startFragment(StructureManager.getPOIViewController(activity!!, poi!!.title, poi.player_type, restrictedTourPOI.tour_idx, poi.idx), null)
                } catch (e: NumberFormatException) {
                    Log.e(TAG, "POI idx parse exception : wrong format exception : $url")
                    val log = LoggerFactory.getLogger(POIWebViewFragment::class.java)
                    log.error("parse exception : wrong format exception : $url")
                }

            }

            override fun onLaunchViewController(vcIdx: Int) {
                // The view controller is looked up twice. It is shown with no animation and true
                // as the last argument.
                if (getViewControllerByIdx(vcIdx) != null) {
                    (activity as MainActivity).replaceFragment(getViewControllerByIdx(vcIdx)!!, null, FragmentAnimation.NULL, true)
                }
            }

            override fun onStartMediaImage() {
                // The analytics event sends the main photo's index as a string, with the type
                // "image". If the point has no main photo, this throws.
                AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainPhoto().idx.toString() + "", "image")
                (activity as MainActivity).replaceFragment(StructureManager.getMediaImageViewController(activity!!.applicationContext, restrictedTourPOI.title, restrictedTourPOI.mainPhoto().idx)!!)
            }

            override fun onStartDefaultAction() {
                val title = if (viewController != null && viewController!!.getDescription(resourceString(R.string.default_title)) != null) viewController!!.getDescription(resourceString(R.string.default_title)) as String else ""
                // The only place that sets shouldLoadInFragment. It has to run before
                // startFragment, which passes the negated flag. The value also stays set for every
                // later navigation from this fragment.
                shouldLoadInFragment = classStyleDescription.getDescription(resourceString(R.string.webiew_load_in_fragment)) as Boolean
                // The URL UrlManager did not map to any action opens in the app's web view screen.
                startFragment(StructureManager.getWebViewController(activity!!, url, title, shouldLoadInFragment), null)
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Force portrait orientation when rotated to landscape
        super.onConfigurationChanged(newConfig)
        // Portrait is requested only when the device turns to landscape. A portrait change leaves
        // the requested orientation as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * HELPERS
     */

    private fun startFragment(viewController: ViewControllerDescription?, poi: RestrictedTourPOI?) {
        // The two branches differ only in the point they pass. A null view controller throws at
        // the !!, so a failed lookup in StructureManager stops the navigation with an exception.
        if (poi == null) {
            val mainActivity = activity as MainActivity
            // The last argument is the negation of shouldLoadInFragment: it is true while the flag
            // is false, which is its starting value.
            mainActivity.replaceFragment(viewController!!, null, null, !shouldLoadInFragment)
        } else {
            val mainActivity = activity as MainActivity
            mainActivity.replaceFragment(viewController!!, poi, null, !shouldLoadInFragment)
        }
    }

    /**
     * Page load progress is ignored.
     */
    override fun onUrlLoadProgress(progress: Int, totalProgress: Int) {}

    companion object {

        /**
         * Returns a fragment with no arguments. The caller sets them before the view is created,
         * or initContentViews has no point to show.
         */
        fun newInstance(): POIWebViewFragment {
            return POIWebViewFragment()
        }
    }

}
