/*
 * Dismisses the wrapped Dialog when any view it is set on is clicked.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.view.View

internal class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
