package fr.solrivo.smartguide.utils

import fr.solrivo.smartguide.data.structure.ViewControllerDescription

/**
 * Top-level shortcut so callers can look up a view controller without naming StructureManager;
 * returns null when the lookup does.
 */
fun getViewControllerByIdx(idx: Int): ViewControllerDescription? {
    return StructureManager.getViewControllerByIdx(idx)
}
