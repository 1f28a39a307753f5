package fr.solrivo.smartguide.ui.fragment

import fr.solrivo.smartguide.ui.fragment.base.BaseFragment

/**
 * Placeholder fragment with no content or design setup.
 */
class BurgerFragment : BaseFragment() {

    override fun initContentViews() {
        // just a blank page
    }

    override fun initDesign(classPath: String?) {
        // just a blank page
    }
}
