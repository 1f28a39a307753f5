/*
 * Shows a single video inside a fragment, configured from two sources: a view controller
 * description passed in the fragment arguments, which gives the video location and optional size,
 * and a class style description looked up by class name, which gives player colors, the subtitles
 * icon, autoplay and whether a volume control appears. onCreateView inflates the layout and then
 * calls initDesign before initContentViews, so the theme fields and classStyleDescription are
 * filled before the player is built from them. The video is created either from a remote address
 * or from an app asset. Playback is paused in onPause, and the volume control is destroyed in
 * onDestroyView.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.player.SoundManagerView
import fr.solrivo.smartguide.ui.components.video.SMAVideoView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.SharedPref

class VideoFragment : BaseFragment() {


    private val TAG = "VideoFragment"

    /**
     * Root of the inflated layout, set in onCreateView and read by initContentViews to find the
     * player, so it must be inflated first.
     */
    protected var currentView: View? = null
    protected var videoView: SMAVideoView? = null
    private var soundManagerView: SoundManagerView? = null
    protected var bundle: Bundle? = null
    protected var url: String? = null
    protected var classStyleDescription: ClassStyleDescription? = null
    protected var viewController: ViewControllerDescription? = null
    /**
     * Size passed to the player's create call; it stays 0 when the view controller gives no width,
     * and forcedHeight works the same way for height.
     */
    protected var forcedWidth: Int = 0
    protected var forcedHeight: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_video, container, false)
        // Runs before initContentViews because that method reads the theme fields and
        // classStyleDescription that this call sets.
        initDesign(this::class.java.simpleName)
        initContentViews()
        return currentView
    }

    override fun onPause() {
        super.onPause()
        if (videoView != null) {
            // Pausing here stops playback whenever the fragment leaves the foreground.
            videoView!!.pause()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (soundManagerView != null) {
            // Only set when the style description enabled the volume control, hence the null
            // check.
            soundManagerView!!.destroy()
        }
    }

    override fun initContentViews() {
        bundle = arguments
        if (bundle != null) {
            // The view controller carries the video address and optional size under keys taken
            // from string resources.
            viewController = bundle!!.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        // URL
        if (viewController != null) {
            val urlObj = viewController!!.getDescription(getString(R.string.webview_url))
            if ( urlObj != null) {
                // A value is assigned only when present, so url stays null and no player is
                // configured when the key is absent.
                url = viewController!!.getDescription(getString(R.string.webview_url)) as String
            }
        }
        // GUI
        videoView = currentView!!.findViewById(R.id.videoView) as SMAVideoView?
        if (url != null && videoView != null) {
            if (url!!.startsWith("file:///android_asset/")) {
                url = url!!.replace("file:///android_asset/", "")
            }
            val currentLocale: String
            // With no locale on the app description, the locale saved in shared preferences is
            // used, defaulting to the first declared locale.
            if (AppDescription.getInstance()?.getLocale() == null) {
                currentLocale = SharedPref.read("app_locale_shared_pref",
                        AppDescription.getInstance()?.getLocales()?.get(0)!!)
            } else {
                currentLocale = AppDescription.getInstance()?.getLocale()!!
            }
            // Each setter returns the player, so the theme values, icons and autoplay flag are
            // applied in one chain before create is called.
            videoView!!.setVideoBackgroundColor(BACKGROUND_VIDEO)
                    .setPlayerBackgroundColor(BACKGROUND_PLAYER)
                    .setThumbColor(COLOR_PROGRESS_THUMB)
                    .setProgressFinishedColor(COLOR_PROGRESS_BAR_FINISHED)
                    .setProgressUnfinishedColor(COLOR_PROGRESS_BAR_UNFINISHED)
                    .setTimeColor(COLOR_PROGRESS_TIME)
                    .setPlayPauseBtnColor(COLOR_BUTTON_PLAY)
                    .setLocale(currentLocale)
                    .setSubtitlesIcon(SUBTITLES_ICON_FILENAME)
                    .playDrawable(assetManager.getDrawable("btn_play.png") as Drawable)
                    .pauseDrawable(assetManager.getDrawable("btn_pause.png") as Drawable)
                    .autoPlay(AUTOPLAY)

            // Size
            if (viewController!!.getDescription(getString(R.string.video_width)) != null) {
                // Width and height are read independently, so a missing one stays 0 while the
                // other may still be set.
                forcedWidth = viewController!!.getDescription(getString(R.string.video_width)) as Int
            }
            if (viewController!!.getDescription(getString(R.string.video_height)) != null) {
                forcedHeight = viewController!!.getDescription(getString(R.string.video_height)) as Int
            }

            // File
            if (url!!.startsWith("http")) {
                // Remote file
                if (videoView != null) {
                    // Any url starting with "http", which includes "https", is treated as remote
                    // and passed on as text.
                    videoView!!.create(url!!, forcedWidth, forcedHeight, assetManager)
                }
            } else {
                // Asset file
                if (videoView != null) {
                    // Urls that do not start with "http" are opened as an asset file descriptor
                    // from the relative path computed above.
                    val afd = assetManager.getAssetFileDescriptor(url)
                    videoView!!.create(afd, forcedWidth, forcedHeight, assetManager)
                }
            }
            // Sound Manager View
            if (classStyleDescription != null) {
                if (classStyleDescription!!.getDescription(getString(R.string.display_volume_manager)) != null) {
                    val displaySoundButton = classStyleDescription!!.getDescription(getString(R.string.display_volume_manager)) as Boolean
                    if (displaySoundButton) {
                        // Makes the hardware volume keys adjust the music stream while this
                        // activity is in front.
                        activity!!.volumeControlStream = AudioManager.STREAM_MUSIC
                        // The volume button is looked up inside the player's own view tree rather
                        // than in the fragment layout.
                        soundManagerView = SoundManagerView(context!!, assetManager, videoView!!.findViewById(R.id.volume_button) as ImageView)
                        soundManagerView!!.init()
                    }
                }
            }
        }
    }


    // Theme and developer overriding
    protected var BACKGROUND_VIDEO = "#000000"
    /**
     * Defaults for the player theme, kept unless initDesign finds a matching key in the class
     * style description; the video background always keeps its default because initDesign reads no
     * key for it.
     */
    protected var BACKGROUND_PLAYER = "#555555"
    protected var COLOR_PROGRESS_BAR_FINISHED = "#ffffff"
    protected var COLOR_PROGRESS_BAR_UNFINISHED = "#cccccc"
    protected var COLOR_PROGRESS_THUMB = "#ffffff"
    protected var COLOR_PROGRESS_TIME = "#ffffff"
    protected var COLOR_BUTTON_PLAY = "#ffffff"
    protected var SUBTITLES_ICON_FILENAME = "subtitles.png"
    /**
     * Autoplay stays off unless the style description supplies a Boolean under the autoplay key.
     */
    protected var AUTOPLAY = false

    override fun initDesign(classPath: String) {
        // The style lookup first uses the name given by the caller, for example "VideoFragment",
        // then falls back to the fully qualified class name,
        // "fr.solrivo.smartguide.ui.fragment.VideoFragment".
        classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)
        if (classStyleDescription == null) {
            classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(javaClass.name)
        }
        if (classStyleDescription != null) {
            val csd = classStyleDescription!!
            // Theme
            if (csd.getDescription(resourceString(R.string.video_color_background_player)) != null) {
                // Each key is assigned only when present, so absent keys leave the defaults;
                // present values are cast directly to String or Boolean.
                BACKGROUND_PLAYER = csd.getDescription(resourceString(R.string.video_color_background_player)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_color_progress_bar_finished)) != null) {
                COLOR_PROGRESS_BAR_FINISHED = csd.getDescription(resourceString(R.string.video_color_progress_bar_finished)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) != null) {
                COLOR_PROGRESS_BAR_UNFINISHED = csd.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_color_progress_thumb)) != null) {
                COLOR_PROGRESS_THUMB = csd.getDescription(resourceString(R.string.video_color_progress_thumb)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_color_progress_time)) != null) {
                COLOR_PROGRESS_TIME = csd.getDescription(resourceString(R.string.video_color_progress_time)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_color_button_player)) != null) {
                COLOR_BUTTON_PLAY = csd.getDescription(resourceString(R.string.video_color_button_player)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_subtitles_icon_filename)) != null) {
                SUBTITLES_ICON_FILENAME = csd.getDescription(resourceString(R.string.video_subtitles_icon_filename)) as String
            }
            if (csd.getDescription(resourceString(R.string.video_autoplay)) != null) {
                AUTOPLAY = csd.getDescription(resourceString(R.string.video_autoplay)) as Boolean
            }

            if (csd.getDescription(resourceString(R.string.video_autoplay)) != null) {
                AUTOPLAY = csd.getDescription(resourceString(R.string.video_autoplay)) as Boolean
            }
        }

    }
}
