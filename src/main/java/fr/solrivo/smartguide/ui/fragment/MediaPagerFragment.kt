/*
 * Shows the image medias of a RestrictedTourPOI as swipeable pager pages, with previous/next
 * arrows and a "current/total" page count in the activity toolbar. onCreateView inflates the
 * layout and runs initContentViews, which reads the POI and an optional view controller from the
 * arguments, builds one MediaImageFragment per matching image into fragmentList, and wires the
 * pager and arrows. Page changes, by swipe or arrow tap, go through updateUI, which dims the arrow
 * at either end to alpha 0.5. onViewClicked, the callback from the child image fragments, toggles
 * the arrows and asks each child to refresh its own UI.
 */
package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

class MediaPagerFragment : BaseFragment(), MediaImageFragment.MediaImageListener{

    // Views
    private var previousImage: ImageView? = null
    private var nextImage: ImageView? = null

    private var pager: SMAViewPager? = null
    private var background: LinearLayout? = null

    // Datas
    private var restrictedTourPOI: RestrictedTourPOI? = null
    private var viewController: ViewControllerDescription? = null
    /**
     * Index of the page shown first; it comes from the view controller and stays 0 when that has
     * no entry.
     */
    private var defaultPosition = 0
    /**
     * Whether the arrows are shown; it starts true and only onViewClicked flips it.
     */
    private var isUIVisible = true
    /**
     * True keeps only images with the Additional role; false also keeps images with the Player
     * role.
     */
    private var displayOnlyAdditionalMedias = true
    private var currentView: View? = null
    /**
     * Pages built from the medias; the field outlives the view, so a rebuilt view reuses the same
     * pages.
     */
    private val fragmentList = ArrayList<Fragment>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.currentView = inflater.inflate(R.layout.fragment_media_pager, container, false)
        val classPath : String = MediaPagerFragment::class.java.simpleName
        this.initDesign(classPath)
        this.initContentViews()
        return this.currentView
    }

    override fun initContentViews() {
        val arguments = arguments
        if (arguments != null) {
            // The POI extra is required whenever arguments exist, since the cast to a non-null
            // type throws if it is missing; the view controller may be absent.
            restrictedTourPOI = arguments.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI
            viewController = arguments.getSerializable("extra_view_controller") as ViewControllerDescription?
            if (viewController != null) {
                // Each description is looked up twice, once to test for null and once to cast; a
                // missing position gives page 0 and a missing flag gives true.
                defaultPosition = if (viewController!!.getDescription(resourceString(R.string.media_pager_position)) != null) viewController!!.getDescription(resourceString(R.string.media_pager_position)) as Int else 0
                displayOnlyAdditionalMedias = if (viewController!!.getDescription(resourceString(R.string.media_pager_display_only_additional_medias)) != null) viewController!!.getDescription(resourceString(R.string.media_pager_display_only_additional_medias)) as Boolean else true
            }
        }

        // Get Views
        background = currentView?.findViewById(R.id.background)

        if (restrictedTourPOI != null) {
            // The pages are made once: when the view is made again (back from another screen),
            // the pager takes the same pages back from the child fragment manager.
            val pagesMade = fragmentList.isNotEmpty()
            for (mediaRole in restrictedTourPOI!!.medias_roles) {
                // With displayOnlyAdditionalMedias true, a Player-role image is skipped; with
                // false, both roles pass. In both cases the media must be in the image category.
                if (((displayOnlyAdditionalMedias && mediaRole.role == Media.MediaRoleType.MediaRoleAdditional) || (!displayOnlyAdditionalMedias && (mediaRole.role == Media.MediaRoleType.MediaRoleAdditional || mediaRole.role == Media.MediaRoleType.MediaRolePlayer))) && mediaRole.media.media_category == Media.MediaCategory.MediaCategoryImage) {


                    //analytics part
                    AnalyticsUtils.get().sendMediaOpen(mediaRole.media_idx.toString() + "","image")
                    if (pagesMade) continue

                    val bundle = Bundle()
                    // Each page gets its own view controller from StructureManager, keyed by the
                    // POI title and media index, plus the session index.
                    bundle.putSerializable("extra_view_controller", StructureManager.getMediaImageViewController(requireContext(), restrictedTourPOI!!.title, mediaRole.media_idx))
                    bundle.putInt("extra_app_session_idx", appSessionIdx)
                    val mediaImageFragment = MediaImageFragment()
                    mediaImageFragment.arguments = bundle
                    fragmentList.add(mediaImageFragment)
                }
            }

            // The count always starts at page one, so three images give "1/3".
            var pageNumber : String ="1/" + fragmentList.size
            (activity as MainActivity).setToolbarTitle(null,pageNumber)

            pager = currentView?.findViewById(R.id.pager)
            pager?.let {

                // Hands the child fragment manager and the page list to the pager before create()
                // builds it.
                it.fragmentManager(childFragmentManager)?.setFragments(fragmentList)?.create()

            }
            pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    // For example, selecting position 2 of 3 pages dims the next arrow and sets
                    // the toolbar to "3/3".
                    updateUI(position, pager?.adapter!!.count)
                    pageNumber = (position+1).toString() + "/" + fragmentList.size
                    (activity as MainActivity).setToolbarTitle(null,pageNumber)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            pager?.currentItem = defaultPosition
            // A limit of size-1 keeps every page alive. With 4 pages, the 3 pages off screen are
            // not destroyed while swiping.
            pager?.offscreenPageLimit = fragmentList.size-1
            previousImage = currentView?.findViewById(R.id.previousImage)
            previousImage?.let {
                // Arrows appear only with more than one page; a single page hides them.
                if (fragmentList.size > 1) {
                    previousImage!!.setImageDrawable(assetManager.getDrawable("gallery_previous_image.png")?.density(3))
                    previousImage!!.visibility = View.VISIBLE
                    // If the asset drawable can't be loaded, the arrow stays hidden; onViewClicked
                    // checks for this null drawable so the arrow is not shown again.
                    if (previousImage!!.drawable == null) {
                        previousImage!!.visibility = View.GONE
                    } else {
                        // Initial dimming matches the starting page in the same way updateUI does
                        // later.
                        if (defaultPosition == 0) {
                            previousImage!!.alpha = 0.5f
                        }
                        previousImage!!.setOnClickListener {
                            val position = pager?.currentItem!!
                            // A tap on the first page does nothing. Moving back always leaves a
                            // page ahead, so the next arrow is brightened.
                            if (position > 0) {
                                val newPosition = pager?.currentItem!! - 1
                                if (newPosition == 0) {
                                    previousImage!!.alpha = 0.5f
                                }
                                if (nextImage != null) {
                                    nextImage!!.alpha = 1f
                                }
                                pager?.setCurrentItem(newPosition)
                                updateUI(newPosition, pager?.adapter!!.count)
                            }
                        }
                    }
                } else {
                    previousImage!!.visibility = View.GONE
                }
            }
            nextImage = currentView?.findViewById(R.id.nextImage)
            nextImage?.let {
                if (fragmentList.size > 1) {
                    nextImage!!.setImageDrawable(assetManager.getDrawable("gallery_next_image.png")?.density(3))
                    if (nextImage!!.drawable == null) {
                        nextImage!!.visibility = View.GONE
                    } else {
                        if (defaultPosition == fragmentList.size - 1) {
                            nextImage!!.alpha = 0.5f
                        }
                        nextImage!!.visibility = View.VISIBLE
                        nextImage!!.setOnClickListener {
                            val position = pager?.currentItem!!
                            // Stops at the last adapter page; the dimming of the next arrow is
                            // left to updateUI.
                            if (position < pager?.adapter!!.count - 1) {
                                val newPosition = pager?.currentItem!! + 1
                                pager?.setCurrentItem(newPosition)
                                updateUI(newPosition, pager?.adapter!!.count)
                            }
                        }
                    }
                } else {
                    nextImage!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sets the arrow alphas from the page position. With 3 pages, page 0 gives previous 0.5 and
     * next 1, page 2 gives next 0.5 and previous 1, and page 1 gives both 1. It changes nothing
     * for a single page or while either arrow is null.
     */
    private fun updateUI(currentPage: Int, totalPage: Int) {
        if (totalPage > 1 && nextImage != null && previousImage != null) {
            if (currentPage == 0) {
                previousImage!!.alpha = 0.5f
                nextImage!!.alpha = 1f
            } else if (currentPage == totalPage - 1) {
                nextImage!!.alpha = 0.5f
                previousImage!!.alpha = 1f
            } else {
                previousImage!!.alpha = 1f
                nextImage!!.alpha = 1f
            }
        }

    }

    override fun onViewClicked(isUIVisible: Boolean) {
        // The field, not the parameter of the same name, decides the toggle; the state stays
        // unchanged while either arrow is null.
        if (this.isUIVisible) {
            if (previousImage != null && nextImage != null) {
                previousImage!!.visibility = View.GONE
                nextImage!!.visibility = View.GONE
                this.isUIVisible = false
            }
        } else {
            if (previousImage != null && nextImage != null) {
                // Only the arrows that were set up come back; those hidden on purpose stay hidden.
                if (previousImage!!.drawable != null) previousImage!!.visibility = View.VISIBLE
                if (nextImage!!.drawable != null) nextImage!!.visibility = View.VISIBLE
                this.isUIVisible = true
            }
        }
        // Every child image page is told to refresh on each tap, whether or not the arrows
        // changed.
        for (fragment in fragmentList) {
            if (fragment is MediaImageFragment) {
                fragment.updateUi()
            }
        }
    }

    override fun initDesign(classPath: String) {
    }

}
