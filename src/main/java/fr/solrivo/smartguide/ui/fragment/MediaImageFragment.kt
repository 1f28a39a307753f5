/*
 * Shows one media item from the content store as an image, optionally with its HTML summary in a
 * scrolling overlay, choosing the item by an index passed in the fragment arguments. onCreateView
 * inflates the layout and then calls initContentViews to read the controller settings and fill the
 * image and summary. It then calls initDesign, which applies colours and font from the style
 * description and relies on the displaySummary and isZoomable flags set just before. Taps on the
 * image or summary go to a parent pager's listener when one was attached in onAttach; otherwise
 * they toggle the overlay locally through updateUi. The isUIVisible flag is shared between the
 * visibility logic and the click reporting.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.imageview.SMAZoomableImageView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Utils

/**
 * Acts as its own click listener, so the image views and the summary text all report to the same
 * onClick.
 */
class MediaImageFragment : BaseFragment(), View.OnClickListener {

    interface MediaImageListener {
        /**
         * Receives isUIVisible as it stood at the moment of the tap, before any local toggle.
         */
        fun onViewClicked(isUIVisible: Boolean)
    }

    /**
     * Set in onAttach only when the parent fragment's simple class name is MediaPagerFragment;
     * while it is null, clicks fall back to updateUi.
     */
    var mediaImageListener: MediaImageListener? = null

    private var backgroundLayout: FrameLayout? = null
    private var scrollView: ScrollView? = null
    private var summaryTextView: TextView? = null
    private var imgMediaView: ImageView? = null
    private var imgZoomableMediaView: SMAZoomableImageView? = null
    private var currentView: View? = null
    /**
     * 0 means no media, and initContentViews then skips loading the image and the summary
     * entirely.
     */
    private var mediaIdx = 0
    /**
     * Starts true on every new instance, so on first display only a blank summary keeps the
     * overlay hidden.
     */
    private var isUIVisible = true
    private var displaySummary = true
    private var isZoomable = true

    private var imageScaleType = ImageView.ScaleType.FIT_CENTER

    private var viewController: ViewControllerDescription? = null
    private var classStyleDescription: ClassStyleDescription? = null

    /**
     * Defaults kept when the style description lacks a key; setStyle treats a value starting with
     * # as a colour and anything else as a drawable name.
     */
    private var BACKGROUND = "#000000"
    private var BACKGROUND_SUMMARY = "#55000000"
    private var COLOR_TEXT_SUMMARY = "#FFFFFF"
    /**
     * Empty means the summary keeps the TextView's default typeface.
     */
    private var FONT_TEXT_SUMMARY = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_media_image, container, false)
        initContentViews()
        initDesign(javaClass.simpleName)
        return currentView
    }

    override fun initContentViews() {
        arguments?.let {
            // Without this argument every setting below keeps its default and mediaIdx stays 0.
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription?
        }

        viewController?.let {
            // Read unconditionally, unlike the two flags below, which keep their defaults when
            // their key is absent.
            mediaIdx = it.getDescription(resourceString(R.string.media_media_idx)) as Int

            if (viewController!!.getDescription(getString(R.string.media_int_display_summary)) != null) {
                displaySummary = viewController!!.getDescription(getString(R.string.media_int_display_summary)) as Boolean
            }

            if (viewController!!.getDescription(getString(R.string.media_is_zoomable)) != null) {
                isZoomable = viewController!!.getDescription(getString(R.string.media_is_zoomable)) as Boolean
            }
        }

        // Retrieve the file's information in the mega model
        if (mediaIdx != 0) {

            val media = AppContent.instance!!.getMedia(mediaIdx)

            // Only one of the two image views is shown and filled, depending on isZoomable.
            if (isZoomable) {
                imgZoomableMediaView = currentView!!.findViewById(R.id.media_zoomable_image)
                if (imgZoomableMediaView != null) {
                    imgZoomableMediaView!!.visibility = View.VISIBLE
                }

                if (imgZoomableMediaView != null) {
                    // The filename is first resolved through Utils.getImageNameToLoad, and the
                    // asset manager then builds the drawable from the name it returns.
                    imgZoomableMediaView!!.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(media!!.filename, 2, assetManager)))
                }

                if (imgZoomableMediaView != null) {
                    // Allows up to 5x zoom; initDesign lowers this to 1 when the summary is
                    // disabled.
                    imgZoomableMediaView!!.setMaxZoom(5f);
                }

                if (imgZoomableMediaView != null) {
                    imgZoomableMediaView!!.setOnClickListener(this)
                }
            }
            else {
                imgMediaView = currentView!!.findViewById(R.id.media_image)
                if (imgMediaView != null) {
                    imgMediaView!!.visibility = View.VISIBLE
                }

                if (imgMediaView != null) {
                    imgMediaView!!.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(media!!.filename, 2, assetManager)))
                }

                if (imgMediaView != null) {
                    imgMediaView!!.setOnClickListener(this)
                }

                viewController?.let {
                    if (viewController!!.getDescription(getString(R.string.poi_int_image_scale_type)) != null) {
                        // For example, 0 gives CENTER_CROP, 2 gives FIT_START, and an unknown
                        // value such as 7 also gives CENTER_CROP; when the key is missing, the
                        // layout's own scale type stays.
                        when (viewController!!.getDescription(getString(R.string.poi_int_image_scale_type)) as Int) {
                            0 -> imgMediaView?.scaleType = ImageView.ScaleType.CENTER_CROP
                            1 -> imgMediaView?.scaleType = ImageView.ScaleType.FIT_CENTER
                            2 -> imgMediaView?.scaleType = ImageView.ScaleType.FIT_START
                            else -> imgMediaView?.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    }
                }
            }

            if (displaySummary) {
                scrollView = currentView!!.findViewById(R.id.media_scroll_summary)
                summaryTextView = currentView!!.findViewById(R.id.media_summary)

                if (media?.summary.isNullOrBlank() || !isUIVisible) {
                    if (scrollView != null) {
                        scrollView!!.visibility = View.GONE
                    }
                    if (summaryTextView != null) {
                        summaryTextView!!.visibility = View.GONE
                    }
                } else {
                    if (scrollView != null) {
                        scrollView!!.visibility = View.VISIBLE
                    }
                    if (summaryTextView != null) {
                        summaryTextView!!.visibility = View.VISIBLE
                    }
                    if (summaryTextView != null) {
                        // The summary is parsed as HTML, so tags in the content render as
                        // formatting rather than showing as text.
                        summaryTextView!!.text = Html.fromHtml(media!!.summary)
                    }

                    // Tapping the summary acts the same as tapping the image.
                    summaryTextView?.setOnClickListener(this)
                }
            }
        }
    }

    override fun initDesign(classPath: String) {

        // Looks up the style by the simple class name first, then by the fully qualified name; if
        // neither is found, the defaults above stay.
        classStyleDescription = AppStructure.instance!!.getClassStyleDescription(classPath)
        if (classStyleDescription == null) {
            classStyleDescription = AppStructure.instance!!.getClassStyleDescription(javaClass.name)
        }

        if (classStyleDescription != null) {
            if (classStyleDescription!!.getDescription(resourceString(R.string.media_bkg)) != null) {
                BACKGROUND = classStyleDescription!!.getDescription(resourceString(R.string.media_bkg)) as String
            }

            if (classStyleDescription!!.getDescription(resourceString(R.string.media_bkg_summary)) != null) {
                BACKGROUND_SUMMARY = classStyleDescription!!.getDescription(resourceString(R.string.media_bkg_summary)) as String
            }

            // An empty font value is treated like a missing one, so the default typeface is kept.
            if (classStyleDescription!!.getDescription(resourceString(R.string.media_font_text_summary)) != null && classStyleDescription!!.getDescription(resourceString(R.string.media_font_text_summary)) != "") {
                FONT_TEXT_SUMMARY = classStyleDescription!!.getDescription(resourceString(R.string.media_font_text_summary)) as String
            }

            if (classStyleDescription!!.getDescription(resourceString(R.string.media_color_text_summary)) != null) {
                COLOR_TEXT_SUMMARY = classStyleDescription!!.getDescription(resourceString(R.string.media_color_text_summary)) as String
            }
        }

        // Both branches apply the style. The else branch also hides the summary panel and caps
        // zoom at 1, so with the summary off the image cannot be zoomed.
        if (displaySummary) {
            setStyle()
        } else {
            setStyle()
            scrollView!!.visibility = View.GONE
            summaryTextView!!.visibility = View.GONE
            if (isZoomable) {
                imgZoomableMediaView?.setMaxZoom(1f);
            }
        }
    }

    /**
     * Looks the views up again by id because initContentViews leaves them null when displaySummary
     * is false or mediaIdx is 0.
     */
    private fun setStyle() {

        backgroundLayout = currentView!!.findViewById(R.id.background)
        scrollView = currentView!!.findViewById(R.id.media_scroll_summary)
        summaryTextView = currentView!!.findViewById(R.id.media_summary)

        if (backgroundLayout != null) {
            // A value such as #55000000 becomes a colour drawable; any other string is loaded as a
            // named drawable asset.
            backgroundLayout!!.background = if (BACKGROUND.startsWith("#"))
                assetManager.getColorDrawable(BACKGROUND) else assetManager.getDrawable(BACKGROUND)
        }
        if (scrollView != null) {
            scrollView!!.background = if (BACKGROUND_SUMMARY.startsWith("#"))
                assetManager.getColorDrawable(BACKGROUND_SUMMARY) else assetManager.getDrawable(BACKGROUND_SUMMARY)
        }
        if (summaryTextView != null) {
            // Color.parseColor accepts forms like #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything else.
            summaryTextView!!.setTextColor(Color.parseColor(COLOR_TEXT_SUMMARY))
            if (FONT_TEXT_SUMMARY != "") {
                summaryTextView!!.typeface = assetManager.getTypeFace(FONT_TEXT_SUMMARY)
            }
        }
    }

    /**
     * If the overlay is visible, this hides it and clears the flag. If it is hidden, this shows it
     * only when displaySummary is on and the text is non-blank, but sets the flag to true either
     * way. It does nothing if either view was not found.
     */
    fun updateUi() {

        if (scrollView != null && summaryTextView != null) {
            if (isUIVisible) {
                scrollView!!.visibility = View.GONE
                summaryTextView!!.visibility = View.GONE

                isUIVisible = false
            } else {
                if (displaySummary && !summaryTextView!!.text.isNullOrBlank()) {
                    scrollView!!.visibility = View.VISIBLE
                    summaryTextView!!.visibility = View.VISIBLE
                }

                isUIVisible = true
            }
        }
    }

    override fun onClick(view: View) {
        // With a listener attached, the fragment does not toggle itself; the overlay changes only
        // if the parent calls updateUi.
        if (mediaImageListener != null) {
            mediaImageListener?.onViewClicked(isUIVisible)
        }
        else {
            updateUi()
        }
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // This makes sure that the mediaImageListener is implemented by the parent fragment.
        // If not, it throws an exception.
        if (parentFragment?.javaClass?.simpleName == "MediaPagerFragment") {
            mediaImageListener = try {
                parentFragment as MediaImageListener
            } catch (e: ClassCastException) {
                throw ClassCastException("$activity must implement MediaImageListener")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A change to portrait or landscape recreates the whole host activity, so this fragment is
        // rebuilt from its arguments and isUIVisible resets to true.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity!!.recreate()
        }
    }
}
