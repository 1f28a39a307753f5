/*
 * Shows a point of interest's main video in an embedded player, styled from the app's style
 * configuration. onCreateView inflates the layout, then runs initDesign before initContentViews,
 * because initDesign fills the colour and icon fields that initContentViews later passes to the
 * player's chained setters. initContentViews makes a tap on the background start playback, picks a
 * locale, opens the video from assets and creates the player. It also listens for play/pause so
 * that the still image is hidden and the player fills its parent once playback is running.
 */
package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.components.video.SMAVideoView
import fr.solrivo.smartguide.ui.components.video.VideoEventInterface
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.SharedPref

class POIVideoFragment : POIBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout goes into the inherited view field, which both init calls read
        // afterwards.
        view = inflater.inflate(R.layout.fragment_poi_video, container, false)
        // The simple class name is the first style lookup key, and initDesign falls back to the
        // fully qualified name if it finds nothing.
        initDesign(javaClass.simpleName)
        initContentViews()

        return view
    }

    override fun initContentViews() {
        super.initContentViews()

        val videoView = view.findViewById<SMAVideoView>(R.id.video_view)

        view.findViewById<LinearLayout>(R.id.poi_background).setOnClickListener {
            videoView.play()
        }

        // When the image is visible it is disabled, and the player keeps its layout size until
        // onPlayPauseVideo expands it; with no visible image the player fills its parent
        // immediately.
        if (imagePOI?.visibility == View.VISIBLE) {
            imagePOI?.isEnabled = false
            imagePOI?.isClickable = false
        } else {
            videoView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            videoView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // The description's locale wins if it is set; otherwise the shared preference is read,
        // with the first configured locale as its default. Example: locale null and locales
        // ["fr","en"] gives a read with default "fr". A null locales list throws
        // NullPointerException, and an empty one fails on get(0).
        val appDescriptionLocale : String = if (AppDescription.instance?.locale != null)
            AppDescription.instance?.locale!!
        else
            SharedPref.read("app_locale_shared_pref", AppDescription.instance?.locales?.get(0) ?: throw NullPointerException())

        // Without a main video nothing below runs: the player is never styled, created or given a
        // listener. autoPlay(false) leaves playback waiting for the background tap.
        restrictedTourPOI.mainVideo()?.let {
            videoView
                .setVideoBackgroundColor(BACKGROUND_VIDEO)
                .setPlayerBackgroundColor(BACKGROUND_PLAYER)
                .setThumbColor(COLOR_PROGRESS_THUMB)
                .setProgressFinishedColor(COLOR_PROGRESS_BAR_FINISHED)
                .setProgressUnfinishedColor(COLOR_PROGRESS_BAR_UNFINISHED)
                .setTimeColor(COLOR_PROGRESS_TIME)
                .setPlayPauseBtnColor(COLOR_BUTTON_PLAY)
                .setLocale(appDescriptionLocale)
                .setSubtitlesIcon(SUBTITLES_ICON_FILENAME)
                .autoPlay(false)

            // Size overrides from the view controller must be Ints, or the cast throws; a missing
            // key leaves the field as it was, initially 0.
            if (viewController.getDescription(getString(R.string.video_width)) != null)
                forcedWidth = viewController.getDescription(getString(R.string.video_width)) as Int
            if (viewController.getDescription(getString(R.string.video_height)) != null)
                forcedHeight = viewController.getDescription(getString(R.string.video_height)) as Int

            view?.let { view ->
                val afd = assetManager.getAssetFileDescriptor(restrictedTourPOI.mainVideo().filename)
                videoView.create(afd, forcedWidth, forcedHeight, assetManager)
            }

            videoView.setVideoEventInterface(object : VideoEventInterface {
                // This acts only when the player reports playing after the toggle; a pause changes
                // nothing, so the image stays hidden after the first play.
                override fun onPlayPauseVideo() {
                    if (videoView.isPlaying()) {
                        imagePOI?.visibility = View.GONE
                        this@POIVideoFragment.activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                videoView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                                videoView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * Each style key that is present overrides the matching default field below, and its value
     * must be a String or the cast throws; with no style description at all, every default stays.
     */
    override fun initDesign(classPath: String) {
        super.initDesign(classPath)

        classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)
        if (classStyleDescription == null)
            classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(this::class.java.name)

        classStyleDescription?.let {
            if (it.getDescription(resourceString(R.string.poi_bkg)) != null)
                BACKGROUND_VIDEO = it.getDescription(resourceString(R.string.poi_bkg)) as String
            if (it.getDescription(resourceString(R.string.video_color_background_player)) != null)
                BACKGROUND_PLAYER = it.getDescription(resourceString(R.string.video_color_background_player)) as String
            if (it.getDescription(resourceString(R.string.video_color_progress_bar_finished)) != null)
                COLOR_PROGRESS_BAR_FINISHED = it.getDescription(resourceString(R.string.video_color_progress_bar_finished)) as String
            if (it.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) != null)
                COLOR_PROGRESS_BAR_UNFINISHED = it.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) as String
            if (it.getDescription(resourceString(R.string.video_color_progress_thumb)) != null)
                COLOR_PROGRESS_THUMB = it.getDescription(resourceString(R.string.video_color_progress_thumb)) as String
            if (it.getDescription(resourceString(R.string.video_color_progress_time)) != null)
                COLOR_PROGRESS_TIME = it.getDescription(resourceString(R.string.video_color_progress_time)) as String
            if (it.getDescription(resourceString(R.string.video_color_button_player)) != null)
                COLOR_BUTTON_PLAY = it.getDescription(resourceString(R.string.video_color_button_player)) as String
            if (it.getDescription(resourceString(R.string.video_subtitles_icon_filename)) != null)
                SUBTITLES_ICON_FILENAME = it.getDescription(resourceString(R.string.video_subtitles_icon_filename)) as String
        }
    }

    /**
     * These stay 0 unless the view controller supplies video width or height values.
     */
    private var forcedWidth : Int = 0
    private var forcedHeight : Int = 0

    /**
     * These are the defaults used when the style description lacks the key; initDesign replaces
     * them before the player reads them.
     */
    private var BACKGROUND_VIDEO = "#000000"
    private var BACKGROUND_PLAYER = "#555555"
    private var COLOR_PROGRESS_BAR_FINISHED = "#ffffff"
    private var COLOR_PROGRESS_BAR_UNFINISHED = "#cccccc"
    private var COLOR_PROGRESS_THUMB = "#ffffff"
    private var COLOR_PROGRESS_TIME = "#ffffff"
    private var COLOR_BUTTON_PLAY = "#ffffff"
    private var SUBTITLES_ICON_FILENAME = "subtitles.png"
}
