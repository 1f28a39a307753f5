package fr.solrivo.smartguide.ui.components.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.annotation.LayoutRes

/**
 * Builder around a plain Dialog showing a custom layout. The layouts draw their own background,
 * so the window has no title and a transparent background.
 */
class SMADialog(context: Context?) {

    /**
     * context!! throws a NullPointerException at construction when context is null.
     */
    private val dialog: Dialog = Dialog(context!!)

    init {
        // requestWindowFeature must be called before setContentView, so it runs here, before any
        // layout is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Whether back closes the dialog.
     */
    fun cancelable(cancelable: Boolean): SMADialog {
        dialog.setCancelable(cancelable)
        return this
    }

    /**
     * Whether a touch outside the dialog closes it.
     */
    fun cancelableOnTouchOutside(cancelable: Boolean): SMADialog {
        dialog.setCanceledOnTouchOutside(cancelable)
        return this
    }

    /**
     * Sets the dialog content to the given layout, then lets the listener fill it.
     */
    fun setCustomlayout(@LayoutRes layout: Int, listener: SMADialogListener): SMADialog {
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Runs after setContentView, so the listener's findViewById calls reach the views of the
        // layout.
        listener.onCreate(dialog)
        return this
    }

    fun show(): SMADialog {
        dialog.show()
        return this
    }

    /**
     * Unlike dismiss, cancel also notifies the dialog's cancel listener, if one is set.
     */
    fun cancel() {
        dialog.cancel()
    }
}
