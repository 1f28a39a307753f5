/*
 * Shows a list of tag categories, each with a collapsible group of selectable tag chips, and a
 * switch that turns filtering on or off. Tag selections are passed to AppContent as active tags.
 * onCreateView inflates the layout, and initDesign then reads the style description, sets shared
 * tag defaults and finds the switch. initContentViews then reads the view controller arguments,
 * fills the list and wires the switch. The dataView getter builds one row per category, and
 * bindView renders each row, recording its expandable layout in categories and its TagView in
 * tagViewList so the switch can later collapse, expand or unselect them all.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.components.tagfilter.OnTagClickListener
import fr.solrivo.smartguide.ui.components.tagfilter.Tag
import fr.solrivo.smartguide.ui.components.tagfilter.TagConstants
import fr.solrivo.smartguide.ui.components.tagfilter.TagView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.SharedPref
import fr.solrivo.smartguide.utils.Utils

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Each color read from classStyleDescription is a hex string parsed with Color.parseColor, with a
 * fixed hex fallback when the key is absent. The "on" keys style selected tags and the "off" keys
 * style unselected ones.
 */
class TagFilterFragment : BaseFragment() {

    private var listView: SMAListView? = null
    /**
     * Inflated in onCreateView; it must be set before initDesign and initContentViews, which both
     * look up views on it and color it.
     */
    private lateinit var currentView: View
    private lateinit var viewController: ViewControllerDescription
    /**
     * Null when neither the simple nor the full class name has a style entry; then every styled
     * value falls back to its hard-coded default.
     */
    private var classStyleDescription: ClassStyleDescription? = null
    private var filterFrame: FrameLayout? = null
    private var filterFab: FloatingActionButton? = null
    /**
     * Found in initDesign, not initContentViews, so initDesign must run first. Its checked state
     * decides whether headers can expand and whether a tag click can select.
     */
    private var filterSwitch: Switch? = null
    /**
     * Null unless the style description names a typeface. When set, it is shared by the switch,
     * the headers and every Tag built in dataView.
     */
    private var tagTypeFace: Typeface? = null
    /**
     * Every TagView bound so far, kept so that unselectTags can restyle all of them when filtering
     * is switched off.
     */
    private lateinit var tagViewList: MutableList<TagView>

    /**
     * Tag ids already placed in a row. A tag id listed under two categories shows only in the
     * first row bound: for A=[t1,t2] and B=[t2,t3], A shows t1 and t2, and B shows only t3. The
     * list is cleared in onPause and when the switch is turned off.
     */
    private var shownTags: MutableList<String> = mutableListOf()
    /**
     * Expandable layout of every bound row, which the switch handler collapses or expands in turn.
     * It only grows; nothing here clears it.
     */
    private var categories: MutableList<ExpandableLayout> = mutableListOf()

    companion object {
        fun newInstance(): TagFilterFragment {
            return TagFilterFragment()
        }
    }

    /**
     * The order matters here. tagViewList must exist before rows bind, and initDesign must set
     * classStyleDescription and filterSwitch before initContentViews reads them. The simple class
     * name is the first style key tried.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_filter, container, false)
        tagViewList = mutableListOf()
        initDesign(javaClass.simpleName)
        initContentViews()
        return currentView
    }

    /**
     * Without arguments nothing happens: no list data, no switch handler and no title.
     */
    override fun initContentViews() {
        val bundle = arguments
        if (bundle != null) {
            this.viewController = bundle.getSerializable("extra_view_controller") as ViewControllerDescription

            // The view controller's filter mode string is stored in shared preferences, or "off"
            // when the controller has none.
            val description = viewController.getDescription(resourceString(R.string.filter_mode))
            if (description != null) {
                SharedPref.write("SHARED_PREF_FILTER_MODE", description as String)
            } else {
                SharedPref.write("SHARED_PREF_FILTER_MODE", "off")
            }

            // The list takes its rows from the dataView getter, built once here, and hands the
            // binding of each row to bindView.
            listView = currentView.findViewById(R.id.list) as SMAListView?
            listView?.initData(1, dataView, object : SMAListListener {
                override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                    bindView(itemView, dataView)
                }
            })

            // The floating button is found but hidden, and nothing else here shows it.
            filterFab = currentView.findViewById(R.id.fab_filter)
            filterFrame = currentView.findViewById(R.id.filter_frame)
            filterFab?.visibility = View.GONE
            // Turning the switch off clears every active tag in AppContent and resets shownTags.
            // It then restyles all chips as unselected, collapses each open category, updates the
            // tour and dims the frame to the style alpha (0.5 by default). Turning it on restores
            // full opacity and the normal background, and expands every category.
            filterSwitch?.setOnClickListener {
                val switchState = filterSwitch!!.isChecked
                if (!switchState) {
                    AppContent.instance!!.clearActiveTag()
                    shownTags = mutableListOf()
                    unselectTags()
                    for (expandableLayout in categories) {
                        if (expandableLayout.isExpanded) {
                            expandableLayout.collapse()
                        }
                    }
                    AppContent.instance!!.updateTour()
                    // The alpha is read as a Double, so the style value must be a floating number
                    // such as 0.5.
                    val alpha = classStyleDescription?.getDescription(resourceString(R.string.filter_alpha_switch_off))
                    if (alpha != null) {
                        filterFrame?.alpha = (alpha as Double).toFloat()
                    } else {
                        filterFrame?.alpha = 0.5f
                    }
                    val color = classStyleDescription?.getDescription(resourceString(R.string.filter_alpha_color_background))
                    if (color != null) {
                        filterFrame?.setBackgroundColor(Color.parseColor(color as String))
                    }
                } else {
                    filterFrame?.alpha = 1.0f
                    val color = classStyleDescription?.getDescription(resourceString(R.string.filter_color_background))
                    if (color != null) {
                        filterFrame?.setBackgroundColor(Color.parseColor(color as String))
                    }
                    for (expandableLayout in categories) {
                        if (!expandableLayout.isExpanded) {
                            expandableLayout.expand()
                        }
                    }
                }
            }
            val title = viewController.getDescription(resourceString(R.string.filter_text_title))
            if (title != null) {
                filterSwitch?.text = title as String
            }
            // Flips the checked state that the layout set; rows bound afterwards read this state
            // in bindView. A toggle made in code does not fire the click listener, so the dimming
            // and expanding in the handler above do not run at this point.
            filterSwitch?.toggle()
        }
    }

    /**
     * Rebuilt on every read. Each category key of the AppStructure tags gets one SMADataView
     * titled with that key. The view holds one Tag per tag id, built only when tagTitles has a
     * title for that id. When AppContent already has active tags, any tag whose code is among them
     * gets the "on" colors and is marked selected, so an earlier choice shows again.
     */
    private val dataView: List<SMADataView>
        get() {
            val data = mutableListOf<SMADataView>()
            val set = AppStructure.instance!!.tags?.keys
            if (set != null) {
                for (dataId in set) {
                    val dataView = SMADataView(R.layout.list_row_tags)
                    dataView.title = dataId

                    for (tagId in AppStructure.instance!!.tags!![dataId]!!) {
                        var tag: Tag? = null
                        val title = AppStructure.instance!!.tagTitles!![tagId]
                        if (title != null) {
                            tag = Tag(title, tagId, tagTypeFace)
                        }

                        if (!AppContent.instance!!.activeTagsCode.isEmpty()) {
                            if (AppContent.instance!!.activeTagsCode.contains(tag?.code)) {
                                val backgroundColor = classStyleDescription?.getDescription(
                                    resourceString(R.string.filter_tag_background_color_on))
                                if (backgroundColor != null) {
                                    tag?.setLayoutColor(Color.parseColor(backgroundColor as String))
                                } else {
                                    tag?.setLayoutColor(Color.parseColor("#FFFFFF"))
                                }
                                val textColor = classStyleDescription?.getDescription(
                                    resourceString(R.string.filter_tag_text_color_on))
                                if (textColor != null) {
                                    tag?.setTagTextColor(Color.parseColor(textColor as String))
                                } else {
                                    tag?.setTagTextColor(Color.parseColor("#000000"))
                                }
                                val elementColor = classStyleDescription?.getDescription(
                                    resourceString(R.string.filter_tag_border_color_on))
                                if (elementColor != null) {
                                    tag?.setLayoutBorderColor(Color.parseColor(elementColor as String))
                                } else {
                                    tag?.setLayoutBorderColor(Color.parseColor("#000000"))
                                }
                                tag?.selected = true
                            }
                        }

                        // The tag, null when the id has no title, is stored under its id; bindView
                        // reads it back by that same id.
                        dataView.set(tagId, tag)
                    }

                    data.add(dataView)
                }
            }

            return data
        }

    /**
     * Called by the list for each row. It styles the header, wires the expand toggle and the chip
     * click handler, and adds the row's chips. It then records the row's expandable layout and
     * TagView for later switch changes.
     */
    private fun bindView(itemView: View, dataView: SMADataView) {
        var tagHeaderTitle = itemView.findViewById(R.id.tags_header_title) as TextView
        if (tagHeaderTitle != null && dataView.title != null) {
            // The header shows the tagTitles entry for the category key, so each category needs a
            // title there as well; without one, the text is set to null.
            tagHeaderTitle.text = AppStructure.instance!!.tagTitles!![dataView.title!!]
            tagHeaderTitle.typeface = tagTypeFace
        }
        // DEFAULT_TAG_TEXT_SIZE may already have been replaced by initDesign with the style's text
        // size.
        tagHeaderTitle.textSize = TagConstants.DEFAULT_TAG_TEXT_SIZE.toFloat()
        val categoryColor = classStyleDescription?.getDescription(resourceString(R.string.filter_color_category_text))
        if (categoryColor != null) {
            tagHeaderTitle.setTextColor(Color.parseColor(categoryColor as String))
        } else {
            tagHeaderTitle.setTextColor(Color.parseColor("#000000"))
        }

        var imageView = itemView.findViewById(R.id.tags_header_spinner) as ImageView
        imageView.setImageDrawable(this.assetManager.getDrawable("filter_arrow.png"))
        var expandableLayout = itemView.findViewById(R.id.expandable_layout) as ExpandableLayout
        var layout = itemView.findViewById(R.id.tags_header) as RelativeLayout
        // A header tap expands or collapses the group only while filtering is on. The arrow turns
        // 180 degrees on expand and back on collapse. With filtering off, a short snackbar shows
        // the ACTIVATE_FILTER message instead.
        layout.setOnClickListener {
            val filterSwitchState = filterSwitch!!.isChecked
            if (filterSwitchState) {
                expandableLayout.toggle()
                if (expandableLayout.isExpanded) {
                    imageView.animate().rotationBy(180f).start()
                } else {
                    imageView.animate().rotationBy(-180f).start()
                }
            } else {
                Snackbar.make(currentView, getString(R.string.ACTIVATE_FILTER), Snackbar.LENGTH_SHORT)
                    .show()
            }
        }

        // A row bound while filtering is off collapses at once, without animation. The frame also
        // gets the dimmed alpha and background, as in the switch-off handler, but with white as
        // the background fallback here.
        val filterSwitchState = filterSwitch!!.isChecked
        if (!filterSwitchState) {
            if (expandableLayout.isExpanded) {
                expandableLayout.setExpanded(false)
                val alpha = classStyleDescription?.getDescription(resourceString(R.string.filter_alpha_switch_off))
                if (alpha != null) {
                    filterFrame!!.alpha = (alpha as Double).toFloat()
                } else {
                    filterFrame!!.alpha = 0.5f
                }
                val alphaColor = classStyleDescription?.getDescription(resourceString(R.string.filter_alpha_color_background))
                if (alphaColor != null) {
                    filterFrame!!.setBackgroundColor(Color.parseColor(alphaColor as String))
                } else {
                    filterFrame!!.setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
            }
        }

        categories.add(expandableLayout)
        val tagView = itemView.findViewById(R.id.tagview) as TagView
        // A click selects a tag only when that tag is unselected and filtering is on. Every other
        // click takes the else branch, including a click on an unselected tag while filtering is
        // off. That branch applies the "off" colors and removes the tag's code from AppContent's
        // active tags.
        tagView.setOnTagClickListener(object : OnTagClickListener {
            override fun onTagClick(position: Int, tag: Tag?) {
                if (!tag!!.selected!! && filterSwitch!!.isChecked) {
                    val backgroundColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_background_color_on))
                    if (backgroundColor != null) {
                        tag.setLayoutColor(Color.parseColor(backgroundColor as String))
                    } else {
                        tag.setLayoutColor(Color.parseColor("#FFFFFF"))
                    }
                    val textColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_text_color_on))
                    if (textColor != null) {
                        tag.setTagTextColor(Color.parseColor(textColor as String))
                    } else {
                        tag.setTagTextColor(Color.parseColor("#000000"))
                    }
                    val elementColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_border_color_on))
                    if (elementColor != null) {
                        tag.setLayoutBorderColor(Color.parseColor(elementColor as String))
                    } else {
                        tag.setLayoutBorderColor(Color.parseColor("#000000"))
                    }
                    tag.selected = true
                    AppContent.instance!!.addActiveTag(tag.code!!)
                } else {
                    val backgroundColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_background_color_off))
                    if (backgroundColor != null) {
                        tag.setLayoutColor(Color.parseColor(backgroundColor as String))
                    } else {
                        tag.setLayoutColor(Color.parseColor("#FBFBFB"))
                    }
                    val textColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_text_color_off))
                    if (textColor != null) {
                        tag.setTagTextColor(Color.parseColor(textColor as String))
                    } else {
                        tag.setTagTextColor(Color.parseColor("#BABABA"))
                    }
                    val borderColor = classStyleDescription?.getDescription(
                        resourceString(R.string.filter_tag_border_color_off))
                    if (borderColor != null) {
                        tag.setLayoutBorderColor(Color.parseColor(borderColor as String))
                    } else {
                        tag.setLayoutBorderColor(Color.parseColor("#BABABA"))
                    }
                    tag.selected = false

                    AppContent.instance!!.removeActiveTag(tag.code!!)
                }
            }
        })

        // Only tags not yet shown in any row are added, and each added id is recorded in
        // shownTags. A later bind of the same category therefore adds none of them until shownTags
        // is reset.
        val tagList = ArrayList<Tag>()
        for (tagId in AppStructure.instance!!.tags!![dataView.title!!]!!) {
            if (!shownTags.contains(tagId)) {
                // A tag id with no title holds no tag and shows no chip.
                (dataView.get(tagId) as Tag?)?.let { tagList.add(it) }
                shownTags.add(tagId)
            }
        }

        tagView.addTags(tagList)
        // With filtering off, unselectAllTags gets the "off" colors, with fallbacks of #FBFBFB for
        // the background and #BABABA for text and border. This also covers chips that dataView
        // styled as active.
        if (!filterSwitch!!.isChecked) {
            var backgroundColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_background_color_off)) as String?
            if (backgroundColor == null) {
                backgroundColor = "#FBFBFB"
            }
            var textColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_text_color_off)) as String?
            if (textColor == null) {
                textColor = "#BABABA"
            }
            var borderColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_border_color_off)) as String?
            if (borderColor == null) {
                borderColor = "#BABABA"
            }
            tagView.unselectAllTags(backgroundColor, textColor, borderColor)
        }

        tagViewList.add(tagView)
    }

    /**
     * Applies the "off" colors, with the same keys and fallbacks bindView uses, to every TagView
     * in tagViewList. The colors are looked up again for each view.
     */
    private fun unselectTags() {
        for (tagView in tagViewList) {
            var backgroundColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_background_color_off)) as String?
            if (backgroundColor == null) {
                backgroundColor = "#FBFBFB"
            }
            var textColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_text_color_off)) as String?
            if (textColor == null) {
                textColor = "#BABABA"
            }
            var borderColor = classStyleDescription?.getDescription(
                resourceString(R.string.filter_tag_border_color_off)) as String?
            if (borderColor == null) {
                borderColor = "#BABABA"
            }
            tagView.unselectAllTags(backgroundColor, textColor, borderColor)
        }
    }

    /**
     * Resetting shownTags lets the rows add their chips again when they are bound after the pause.
     */
    override fun onPause() {
        shownTags = mutableListOf()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This pins the activity to portrait when the device turns to landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Looks up the style under the given name first and, failing that, under the fully qualified
     * class name. The off-state tag colors and the text size are written into TagConstants, so
     * they stay set after this fragment is gone. They also replace whatever defaults were there
     * before.
     */
    override fun initDesign(classPath: String) {
        classStyleDescription = AppStructure.instance?.getClassStyleDescription(classPath)
        if (classStyleDescription == null) {
            classStyleDescription = AppStructure.instance?.getClassStyleDescription(javaClass.name)
        }
        var colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_background))
        if (colorString != null) {
            currentView.setBackgroundColor(Color.parseColor(colorString as String))
        } else {
            currentView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_background_color_off))
        if (colorString != null) {
            TagConstants.DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor(colorString as String)
        }

        colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_text_color_off))
        if (colorString != null) {
            TagConstants.DEFAULT_TAG_TEXT_COLOR = Color.parseColor(colorString as String)
        }

        colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_border_color_off))
        if (colorString != null) {
            TagConstants.DEFAULT_TAG_LAYOUT_BORDER_COLOR = Color.parseColor(colorString as String)
        }

        // The switch is found here so that initContentViews can wire its click handler and set its
        // title afterwards.
        filterSwitch = currentView.findViewById(R.id.switch1) as Switch?

        var typefaceString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_typeface))
        if (typefaceString != null) {
            tagTypeFace = assetManager.getTypeFace(typefaceString as String)
            filterSwitch?.typeface = tagTypeFace
        }

        filterSwitch?.highlightColor = Color.parseColor("#000000")

        colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_switch_background))
        if (colorString != null) {
            filterSwitch?.setBackgroundColor(Color.parseColor(colorString as String))
        }

        colorString = classStyleDescription?.getDescription(
            resourceString(R.string.filter_color_switch_text))
        if (colorString != null) {
            filterSwitch?.setTextColor(Color.parseColor(colorString as String))
        } else {
            filterSwitch?.setTextColor(Color.parseColor("#000000"))
        }

        // The padding is 10 dp converted to pixels for the current screen density.
        val padding = Utils.dpToPx(activity, 10f)
        filterSwitch?.setPadding(padding, padding, padding, padding)

        val textSize = classStyleDescription?.getDescription(
            resourceString(R.string.filter_tag_text_size))
        if (textSize != null) {
            // The text size must be stored as an Int in the style description. It becomes
            // DEFAULT_TAG_TEXT_SIZE, which bindView applies to each header title.
            TagConstants.DEFAULT_TAG_TEXT_SIZE = textSize as Int
        }
    }
}
