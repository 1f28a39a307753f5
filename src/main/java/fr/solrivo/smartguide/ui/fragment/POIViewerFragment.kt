/*
 * Shows a point of interest using one of three layouts, chosen by the last dot-separated segment
 * of the view controller's action. The same segment is then used as the style key before the
 * content and sharing are set up. With no view controller nothing is inflated, and the current
 * view field is returned.
 */
package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment

class POIViewerFragment : POIBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initContentValueBundle()
        viewController?.let {
            // Example: an action ending in ".POILongTextFragment" selects the long-text layout;
            // any unmatched name falls to short text.
            view = when (it.action.split(".").last()) {
                "POILongTextFragment" -> {
                    inflater.inflate(R.layout.fragment_poi_long_text, container, false)
                }
                "POIFullScreenFragment" -> {
                    inflater.inflate(R.layout.fragment_poi_fullscreen, container, false)
                }
                else -> { // POIShortTextFragment
                    inflater.inflate(R.layout.fragment_poi_short_text, container, false)
                }
            }
            initDesign(it.action.split(".").last())
            initContentViews()
            initShare(view)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The inherited view field is cleared so the destroyed layout is no longer held.
        view = null
    }
}
