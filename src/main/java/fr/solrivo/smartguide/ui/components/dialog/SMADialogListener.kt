package fr.solrivo.smartguide.ui.components.dialog

import android.app.Dialog

/**
 * Fills a dialog built by SMADialog once its custom layout is set, so views of that layout can be
 * looked up with dialog.findViewById.
 */
interface SMADialogListener {
    /**
     * Called synchronously inside setCustomlayout, once for each call.
     */
    fun onCreate(dialog: Dialog)
}
