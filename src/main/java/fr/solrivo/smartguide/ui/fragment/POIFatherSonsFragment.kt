/*
 * Shows one tour point of interest as a scrolling list: the first row is a header with the point's
 * own image, audio, pager and buttons, and every later row is one of the related points listed in
 * `related_pois_idx`. `onCreateView` runs `initDesign` before `initContentViews`, so the style
 * fields below are filled from the class style description before any row is bound.
 * `initContentViews` builds the row data, then hands a listener to `SMAListView` that binds the
 * header through the base fragment and styles each child row. Tapping a child row replaces this
 * fragment with that point's own view controller, while a touch listener recolours the row
 * separator during the press.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

import java.util.Objects

class POIFatherSonsFragment : POIBaseFragment() {

    private val TAG = "POIFatherSonsFragment"

    /**
     * Either a colour string starting with "#" or an asset file name; both the row binding and
     * `setBackground` branch on that leading "#".
     */
    private var POI_LIST_BACKGROUND = "#FFFFFF"
    private var POI_FONT_LIST_TITLE = ""
    private var POI_FONT_LIST_SUBTITLE = ""
    private var POI_COLOR_LIST_TITLE = "#000000"
    private var POI_COLOR_LIST_SUBTITLE = "#989898"

    /**
     * Kept as a float because `initDesign` may multiply it by a font-size corrector.
     */
    private var LIST_SIZE_TITLE = 15f
    private var LIST_SIZE_SUBTITLE = 12
    private var LIST_FILE_ICON = "icon_cellule.png"
    private var LIST_FILE_ICON_SELECTED = ""
    /**
     * Zero means unset: the first child row that is bound replaces it with 96, which is read as
     * dp.
     */
    private var IMAGE_SIZE: Int = 0
    /**
     * In dp; it sets the image card margins and the separator's start margin, and a value of 0
     * switches the card to a separate layout branch.
     */
    private var IMAGE_MARGIN: Int = 10
    private var IMAGE_SCALE_TYPE: Int = 0 // 0 center_crop, 1 fit_center, 2 fit_start
    private var IMAGE_CORNER_RADIUS: Int = 0
    /**
     * When true, a tapped child opens with a fade and receives the sibling id list; otherwise it
     * slides in and gets null.
     */
    private var DISPLAY_CHILD_POI_BOTTOM_BAR: Boolean = false

    // image separator
    private var LIST_SEPARATOR_COLOR: String? = null
    /**
     * Painted on the separator only while a finger is down on a row; null or empty leaves the
     * separator unchanged on press.
     */
    private var LIST_SEPARATOR_COLOR_ACTIVE: String? = null
    /**
     * -1 means keep the layout's own height; any other value is assigned as raw pixels, with no dp
     * conversion.
     */
    private var LIST_SEPARATOR_HEIGHT: Int = -1
    /**
     * Only the value 1 draws the separator; any other value makes it invisible while it still
     * takes up its space.
     */
    private var SEPARATOR_STYLE: Int = 1 // 0 nothing , 1 display

    private var HIDE_FAVORITES_BUTTON: Boolean = false


    companion object {

        private const val STORAGE_PERMISSION_SHARE_REQUEST_CODE = 40

        fun newInstance(): POIFatherSonsFragment {
            return POIFatherSonsFragment()
        }
    }


    /**
     * The view is inflated first because both init steps look up children in `view`.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_poi_father_sons, container, false)

        // init design and texts
        initDesign(javaClass.name)

        // init content views
        initContentViews()

        return view
    }


    /**
     * Looks up the style by the simple class name, then by the full name, then falls back to an
     * empty description. Each key overrides its field's default only when present. The casts need
     * the stored value to have exactly that type, so an Int stored as a Double fails the cast.
     */
    override fun initDesign(classPath: String) {

        classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(javaClass.simpleName)


        if (classStyleDescription == null) {
            // Fall back on the full class name, then on an empty style: every key keeps its default
            classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(javaClass.name) ?: ClassStyleDescription().apply { descriptions = HashMap() }
        }

        if(classStyleDescription != null) {

            // progress bar
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_color_progress_bar)) != null)
                // These progress bar fields are not declared here; they are set on the base
                // fragment for its audio bar.
                COLOR_PROGRESS = classStyleDescription?.getDescription(resourceString(R.string.poi_color_progress_bar)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null)
                COLOR_BACKGROUND_PROGRESS = classStyleDescription?.getDescription(resourceString(R.string.poi_color_progress_bar_background)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null)
                COLOR_FILTER_PROGRESS_THUMB = classStyleDescription?.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null)
                FILE_PROGRESS_THUMB = classStyleDescription?.getDescription(resourceString(R.string.poi_file_progress_thumb)) as String

            // background
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_bkg_list_cell)) != null)
                POI_LIST_BACKGROUND = classStyleDescription?.getDescription(resourceString(R.string.poi_bkg_list_cell)) as String

            // texts
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_font_list_title)) != null)
                POI_FONT_LIST_TITLE = classStyleDescription?.getDescription(resourceString(R.string.poi_font_list_title)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_font_list_subtitle)) != null)
                POI_FONT_LIST_SUBTITLE = classStyleDescription?.getDescription(resourceString(R.string.poi_font_list_subtitle)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_color_list_title)) != null)
                POI_COLOR_LIST_TITLE = classStyleDescription?.getDescription(resourceString(R.string.poi_color_list_title)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.poi_color_list_subtitle)) != null)
                POI_COLOR_LIST_SUBTITLE = classStyleDescription?.getDescription(resourceString(R.string.poi_color_list_subtitle)) as String

            // sizes
            if (classStyleDescription?.getDescription(resourceString(R.string.list_size_cell_title)) != null) {
                // The corrector only runs when a size key exists, so the default 15 is never
                // scaled. A class corrector that is present and non-zero wins over the global one.
                // Example: size 20 with no class corrector and a global corrector of 1.1 gives 22.
                LIST_SIZE_TITLE = (classStyleDescription?.getDescription(resourceString(R.string.list_size_cell_title)) as Int).toFloat()
                if (classStyleDescription?.getDescription("titleFontSizeCorrector") != null
                        && classStyleDescription?.getDescription("titleFontSizeCorrector") != 0.0)
                    LIST_SIZE_TITLE = (LIST_SIZE_TITLE * (classStyleDescription?.getDescription("titleFontSizeCorrector") as Double)).toFloat()
                else if(AppStructure.getInstance()?.getGlobalTitleFontSizeCorrector() != 0.0)
                    LIST_SIZE_TITLE = (LIST_SIZE_TITLE * AppStructure.getInstance()?.getGlobalTitleFontSizeCorrector()!!).toFloat()
            }
            if (classStyleDescription?.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null)
                LIST_SIZE_SUBTITLE = classStyleDescription?.getDescription(resourceString(R.string.list_size_cell_subtitle)) as Int

            //others
            if (classStyleDescription?.getDescription(resourceString(R.string.list_file_cell_icon)) != null)
                LIST_FILE_ICON = classStyleDescription?.getDescription(resourceString(R.string.list_file_cell_icon)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.list_file_cell_icon_selected)) != null)
                LIST_FILE_ICON_SELECTED = classStyleDescription?.getDescription(resourceString(R.string.list_file_cell_icon_selected)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.list_int_image_scale_type)) != null)
                IMAGE_SCALE_TYPE = classStyleDescription?.getDescription(resourceString(R.string.list_int_image_scale_type)) as Int

            // images separators lines
            if (classStyleDescription?.getDescription(resourceString(R.string.list_separator_color)) != null)
                LIST_SEPARATOR_COLOR = classStyleDescription?.getDescription(resourceString(R.string.list_separator_color)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.list_separator_color_active)) != null)
                LIST_SEPARATOR_COLOR_ACTIVE = classStyleDescription?.getDescription(resourceString(R.string.list_separator_color_active)) as String
            if (classStyleDescription?.getDescription(resourceString(R.string.list_separator_height)) != null) {
                try {
                    // Going through `toString` accepts either an Int or a numeric String such as
                    // "3". A Double prints as "3.0" and fails to parse just like "abc", which
                    // leaves the previous value (-1 by default) and only logs.
                    LIST_SEPARATOR_HEIGHT = Integer.parseInt(classStyleDescription?.getDescription(resourceString(R.string.list_separator_height)).toString())
                } catch (e: NumberFormatException) {
                    Log.d(TAG, "Structure : separatorHeight is not an integer ( $e )")
                }

            }

            // image margin
            if (classStyleDescription?.getDescription(resourceString(R.string.list_int_image_margin)) != null)
                IMAGE_MARGIN = (classStyleDescription?.getDescription(resourceString(R.string.list_int_image_margin)) as Int)
            // separator style
            if (classStyleDescription?.getDescription(resourceString(R.string.list_separator_style)) != null)
                SEPARATOR_STYLE = (classStyleDescription?.getDescription(resourceString(R.string.list_separator_style)) as Int)

            if (classStyleDescription?.getDescription(resourceString(R.string.hide_favorites_button)) != null)
                HIDE_FAVORITES_BUTTON = (classStyleDescription?.getDescription(resourceString(R.string.hide_favorites_button)) as Boolean)

            if (classStyleDescription?.getDescription(resourceString(R.string.list_int_image_radius)) != null)
                IMAGE_CORNER_RADIUS = (classStyleDescription?.getDescription(resourceString(R.string.list_int_image_radius)) as Int)

            // The flag can only be switched on here; an absent or false key keeps its current
            // value.
            if (classStyleDescription?.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null && (classStyleDescription?.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean))
                DISPLAY_CHILD_POI_BOTTOM_BAR = true;
        }

        // Title and background styling come from the base fragment and run after every field above
        // is set.
        super.initDesignTitle(view)

        super.initDesignBackground(view)

    }


    override fun initContentViews() {

        // Runs before the null check below, so it must be the step that makes `restrictedTourPOI`
        // available.
        super.initContentValueBundle()

        // With no point, neither the list nor the bottom bar is set up.
        if (restrictedTourPOI != null) {

            //init list data
            val dataViews = dataViews
            view.findViewById<SMAListView>(R.id.father_sons_list).initData(1, dataViews, object : SMAListListener {
                override fun onBindViewHolder(itemView: View, dataView: SMADataView) {

                    // The header is recognised by reference, not by layout or id: it is the first
                    // element of the captured list.
                    if (dataView === dataViews[0]) {
                        // init design and texts
                        super@POIFatherSonsFragment.initDesignImage(itemView)
                        super@POIFatherSonsFragment.initContentValueImage(itemView)

                        super@POIFatherSonsFragment.initContentValueAudioSlideShow()
                        super@POIFatherSonsFragment.initDesignAudio(itemView)


                        super@POIFatherSonsFragment.initAudio(itemView)
                        updateAudioBarTimings()

                        // The image container's horizontal anchoring depends on the overlap key.
                        // If the key is true, the container ends where `button_container` starts,
                        // and only if that view exists. If the key is false or missing, it aligns
                        // to the parent end.
                        val container = itemView.findViewById<View>(R.id.poi_image_container) as ConstraintLayout?
                        if (container != null) {
                            val params = container.layoutParams as RelativeLayout.LayoutParams
                            if (classStyleDescription?.getDescription(resourceString(R.string.poi_disable_button_overlap)) != null) {
                                val disableButtonOverlap = classStyleDescription?.getDescription(resourceString(R.string.poi_disable_button_overlap)) as Boolean
                                if (disableButtonOverlap) {
                                    if (itemView.findViewById<View>(R.id.button_container) != null) {
                                        params.addRule(RelativeLayout.START_OF, R.id.button_container)
                                        container.layoutParams = params
                                    }
                                } else {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                                    container.layoutParams = params
                                }
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                                container.layoutParams = params
                            }
                        }

                        super@POIFatherSonsFragment.initDesignButtons(itemView)
                        super@POIFatherSonsFragment.initContentValueButtons(itemView)

                        super@POIFatherSonsFragment.initContentValuePager(itemView)

                        // Initialise related POI button
                        btnRelatedPoi = itemView.findViewById<View>(R.id.poi_button_related_poi) as Button
                        // Hidden because the related points are already shown as rows of this
                        // list.
                        btnRelatedPoi?.visibility = View.GONE

                        // Only hidden when the layout has the button and the style asks for it.
                        val btnFavorite = itemView.findViewById<View>(R.id.poi_button_favorite) as Button?
                        if(btnFavorite != null && HIDE_FAVORITES_BUTTON)
                            btnFavorite.visibility = View.GONE
                        initShare(itemView)

                    } else {


                        // Row background
                        val layoutRow = itemView.findViewById<View>(R.id.row_container) as LinearLayout?
                        if (POI_LIST_BACKGROUND != null)
                            if (POI_LIST_BACKGROUND!!.startsWith("#"))
                                layoutRow!!.background = assetManager.getColorDrawable(POI_LIST_BACKGROUND!!)
                            else
                                layoutRow!!.background = assetManager.getDrawable(POI_LIST_BACKGROUND!!)
                        if (layoutRow != null)
                            setBackground(restrictedTourPOI.tour_idx, dataView.id, layoutRow)

                        val title = itemView.findViewById<TextView>(R.id.row_title)
                        title.text = dataView.title
                        // `TextView.textSize` is read in sp, so the corrected float is applied as
                        // scaled pixels.
                        title.textSize = LIST_SIZE_TITLE
                        if (POI_FONT_LIST_TITLE != null) title.typeface = assetManager.getTypeFace(POI_FONT_LIST_TITLE)
                        else title.typeface = null
                        if (POI_COLOR_LIST_TITLE != null)
                            title.setTextColor(Color.parseColor(POI_COLOR_LIST_TITLE))

                        val subtitle = itemView.findViewById<TextView>(R.id.row_subtitle)
                        // A null or empty subtitle hides the subtitle view instead of showing a
                        // blank line.
                        if (dataView.subtitle != null && dataView.subtitle.isNotEmpty()) {

                            subtitle.text = dataView.subtitle

                            if (POI_FONT_LIST_SUBTITLE != null)
                                subtitle.typeface = assetManager.getTypeFace(POI_FONT_LIST_SUBTITLE)
                            if (POI_COLOR_LIST_SUBTITLE != null)
                                subtitle.setTextColor(Color.parseColor(POI_COLOR_LIST_SUBTITLE))
                        } else {
                            subtitle.visibility = View.GONE
                        }

                        val image = itemView.findViewById<View>(R.id.row_image) as ImageView
                        // The file name is resolved through `Utils.getImageNameToLoad` before the
                        // asset lookup, and Glide then places the resulting drawable into the row
                        // image.
                        val bitmap = assetManager?.getDrawable(Utils.getImageNameToLoad(dataView.image, 1, assetManager)) as BitmapDrawable?
                        Glide.with(activity!!).load(bitmap).into(image)


                        val icon = itemView.findViewById<View>(R.id.row_icon) as ImageView
                        icon.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON))

                        // Add listener
                        itemView.setOnClickListener(object : View.OnClickListener {
                            // Each tap navigates once. The target view controller is chosen from
                            // the point's `player_type` and receives the tour index, the child id
                            // and, depending on the bottom-bar flag, the parent's related id list.
                            override fun onClick(v: View) {
                                // A row of a POI unknown to the content opens nothing.
                                val poi = AppContent.getInstance()?.getPOI(dataView.id) ?: return
                                val animation: FragmentAnimation
                                var relatedPOIIdx : List<Int>?

                                if(DISPLAY_CHILD_POI_BOTTOM_BAR) {
                                    animation = FragmentAnimation.FADE
                                    relatedPOIIdx = restrictedTourPOI.related_pois_idx
                                } else {
                                    animation  = FragmentAnimation.SLIDE_RIGHT
                                    relatedPOIIdx = null
                                }

                                (Objects.requireNonNull(activity) as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireContext(),
                                        dataView.title, poi.player_type, restrictedTourPOI.tour_idx, dataView.id, relatedPOIIdx), null, animation)

                                // Removing the listener after navigating means a repeated tap on
                                // this row cannot start a second fragment replacement.
                                itemView.setOnClickListener(null)
                            }
                        })


                        itemView.setOnTouchListener(object : View.OnTouchListener {
                            // Down paints the active colour. Up triggers the click listener
                            // through `performClick` and restores the resting colour. Cancel, as
                            // when the list starts scrolling, only restores the colour. Returning
                            // false lets the view keep its own touch handling.
                            override fun onTouch(v: View, event: MotionEvent): Boolean {

                                // Manage separator line
                                val separator = v.findViewById<View>(R.id.row_separator)
                                if (separator != null) {
                                    when (event.action) {
                                        MotionEvent.ACTION_DOWN -> {
                                            if (LIST_SEPARATOR_COLOR_ACTIVE != null && !LIST_SEPARATOR_COLOR_ACTIVE!!.isEmpty())
                                                separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR_ACTIVE))
                                        }
                                        MotionEvent.ACTION_UP -> {
                                            v.performClick()
                                            if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR!!.isEmpty())
                                                separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR))
                                            else
                                                separator.setBackgroundColor(resources.getColor(R.color.light_grey))
                                        }
                                        MotionEvent.ACTION_CANCEL -> if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR!!.isEmpty())
                                            separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR))
                                        else
                                            separator.setBackgroundColor(resources.getColor(R.color.light_grey))
                                    }
                                }

                                return false
                            }
                        })

                        // Manage separator line
                        val separator = itemView.findViewById<View>(R.id.row_separator)

                        if (separator != null) {
                            // When drawn, the separator starts at the image margin so it lines up
                            // with the row image, and it takes the configured colour and height.
                            if (SEPARATOR_STYLE == 1) {

                                val layoutParams = separator.layoutParams
                                if (layoutParams is RelativeLayout.LayoutParams) {
                                    val lp2 = layoutParams as RelativeLayout.LayoutParams
                                    // This changes the existing layout params object in place; it
                                    // is not reassigned here.
                                    lp2.marginStart = Utils.dpToPx(getActivity(), IMAGE_MARGIN)
                                }

                                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR!!.isEmpty())
                                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR))
                                if (LIST_SEPARATOR_HEIGHT != -1) {
                                    val layoutParams2 = separator.layoutParams
                                    layoutParams2.height = LIST_SEPARATOR_HEIGHT
                                    separator.layoutParams = layoutParams2
                                }
                            } else {
                                separator.visibility = View.INVISIBLE
                            }
                        }

                        //details
                        val cardView = itemView.findViewById<View>(R.id.image_card) as CardView?
                        if (IMAGE_SIZE == 0) IMAGE_SIZE = 96
                        if (cardView != null) {
                            when (IMAGE_SCALE_TYPE) {
                                0 -> image.scaleType = ImageView.ScaleType.CENTER_CROP
                                1 -> image.scaleType = ImageView.ScaleType.FIT_CENTER
                                2 -> image.scaleType = ImageView.ScaleType.FIT_START
                                else -> image.scaleType = ImageView.ScaleType.CENTER_CROP
                            }

                            // The fallback is half a dp. The card's bottom margin adds this height
                            // so the image does not cover the separator.
                            val separatorHeight = if (LIST_SEPARATOR_HEIGHT != -1) LIST_SEPARATOR_HEIGHT else Utils.dpToPx(getActivity(), 0.5f)
                            val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
                            val layoutParamsImg = image.layoutParams

                            // Worked example at density 2 with a margin of 10: `imgMargin` is 20
                            // px, the card margins are 20/20/20 and 20 plus the separator height,
                            // and a 96 dp image becomes 192 − 20 = 172 px square.
                            if (IMAGE_MARGIN != 0) {
                                val imgMargin = Utils.dpToPx(getActivity(), IMAGE_MARGIN)
                                params.setMargins(imgMargin, imgMargin, imgMargin, imgMargin + separatorHeight)
                                layoutParamsImg.height = Utils.dpToPx(getActivity(), IMAGE_SIZE) - imgMargin
                                layoutParamsImg.width = Utils.dpToPx(getActivity(), IMAGE_SIZE) - imgMargin
                            } else {
                                // With no margin, the card keeps only an 8 dp end gap and the
                                // separator gap at the bottom, and the image takes the full size.
                                params.setMargins(0, 0, Utils.dpToPx(getActivity(), 8f), separatorHeight)
                                layoutParamsImg.height = Utils.dpToPx(getActivity(), IMAGE_SIZE)
                                layoutParamsImg.width = Utils.dpToPx(getActivity(), IMAGE_SIZE)
                            }

                            cardView.layoutParams = params
                            cardView.radius = (Utils.dpToPx(getActivity(), IMAGE_CORNER_RADIUS)).toFloat()
                            image.layoutParams = layoutParamsImg

                        }
                    }
                }

            })

            // Init bottom bar
            super.initBottomBar(view)
            super.initDesignBottomBar(view)
        }
    }

    /**
     * The first element is the header row. Then there is one row per id in `related_pois_idx`, in
     * order, so an empty list gives just the header and duplicate ids give duplicate rows. An id
     * missing from the content still gets a row, with null title and subtitle, and the image is
     * set only when the point has a list photo.
     */
    private val dataViews: List<SMADataView>
        get() {
            val dataViews = ArrayList<SMADataView>()
            dataViews.add(SMADataView(R.layout.list_row_fs_image))

            // For Each Father Sons POI
            for (poiId in restrictedTourPOI.related_pois_idx) {
                // Get poi from POI List
                val currentPOI = AppContent.getInstance()?.getPOI(poiId)
                val item = SMADataView(R.layout.list_row_default)
                item.id = poiId
                item.subtitle = currentPOI?.subtitle
                item.title = currentPOI?.title
                if (currentPOI?.listPhoto() != null)
                    item.image = currentPOI.listPhoto().filename
                dataViews.add(item)
            }

            return dataViews
        }


    /**
     * A colour background gets a pressed state that is the same hex with a "cc" alpha prefix; for
     * example "#FFFFFF" is pressed as "#ccFFFFFF". A file background picks the most specific
     * existing asset, as described below.
     */
    fun setBackground(tourIdx: Int, poiIdx: Int, rowView: View) {

        val pressedDrawable: String?
        val inverseColor = POI_LIST_BACKGROUND
        val drawable: String?
        var fileName = POI_LIST_BACKGROUND
        val tourSuffix = "_tour$tourIdx"
        val poiSuffix = "_poi$poiIdx"

        // The colour branch ignores the tour and point indexes.
        if (inverseColor.startsWith("#")) {
            val pressedColor = "#cc" + inverseColor.split("#")[1]
            rowView.background = assetManager.getStateListDrawable().pressed(pressedColor).inverse(inverseColor)
        } else {

            if (fileName.endsWith(".png")) {
                // Keeps only the text before the first dot, so "cell.png" becomes "cell" and
                // "a.b.png" becomes "a".
                fileName = fileName.split(".").toTypedArray()[0]
            }

            // A zero tour or point index leaves the row with whatever background it already had.
            if (tourIdx == 0 || poiIdx == 0) return


            // Each candidate is tested by opening and closing its stream, and a null stream counts
            // as missing. Example with "cell", tour 2 and point 7: try "cell_tour2_poi7.png", then
            // "cell_poi7.png", then "cell_tour2.png", and finally fall back to "cell.png". Each
            // candidate's pressed image is the same name with "_active" added.
            if (assetManager.getInputStream(fileName + tourSuffix + poiSuffix + ".png")?.use { true } == true) {
                drawable = fileName + tourSuffix + poiSuffix + ".png"
                pressedDrawable = fileName + tourSuffix + poiSuffix + "_active.png"
            } else if (assetManager.getInputStream(fileName + poiSuffix + ".png")?.use { true } == true) {
                drawable = fileName + poiSuffix + ".png"
                pressedDrawable = fileName + poiSuffix + "_active.png"
            } else if (assetManager.getInputStream(fileName + tourSuffix + ".png")?.use { true } == true) {
                drawable = fileName + tourSuffix + ".png"
                pressedDrawable = fileName + tourSuffix + "_active.png"
            } else {
                drawable = fileName + ".png"
                pressedDrawable = fileName + "_active.png"
            }
            rowView.background = assetManager.getStateListDrawable().pressed(pressedDrawable).inverse(drawable)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the inflated layout once the fragment's view is gone.
        view = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        when (newConfig.orientation) {
            // Landscape is never kept: on rotation the activity is asked to go back to portrait.
            Configuration.ORIENTATION_LANDSCAPE -> activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }



}
