package fr.solrivo.smartguide.ui.components.map.callout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener

/**
 * Bubble shown above a map pin: a rounded box with the title, followed by the listener's
 * disclosure image when showDisclosure is set, and a small triangle pointing down at the pin.
 * The view is built in code, so it can be measured and drawn without being attached.
 */
class SampleCallout(context: Context, showDisclosure: Boolean, listener: MapCalloutClickListener?) : LinearLayout(context) {

    private val box = LinearLayout(context)
    private val titleView = TextView(context)
    private val nub = NubView(context)

    /**
     * These colours are read when a callout is built, so changing them affects later callouts
     * only. Each must be a string that Color.parseColor accepts, such as "#RRGGBB" or
     * "#AARRGGBB".
     */
    companion object {
        var MAP_CALLOUT_BACKGROUND = "#EE888888"
        var MAP_CALLOUT_COLOR_TEXT = "#FFFFFF"
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        val padding = dp(8)
        box.orientation = HORIZONTAL
        box.gravity = Gravity.CENTER_VERTICAL
        box.setPadding(padding, padding / 2, padding, padding / 2)

        titleView.typeface = Typeface.SANS_SERIF
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        titleView.maxLines = 2
        titleView.maxWidth = dp(220)
        titleView.ellipsize = TextUtils.TruncateAt.END
        box.addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val disclosure = if (showDisclosure) listener?.calloutDisclosureDrawable else null
        if (disclosure != null) {
            val disclosureView = ImageView(context)
            disclosureView.setImageDrawable(disclosure)
            disclosureView.adjustViewBounds = true
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, dp(24))
            params.leftMargin = padding
            box.addView(disclosureView, params)
        }

        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(nub, LayoutParams(dp(16), dp(8)))
        setColors(MAP_CALLOUT_BACKGROUND, MAP_CALLOUT_COLOR_TEXT)
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * Colours of this callout only, as Color.parseColor strings.
     */
    fun setColors(backgroundColor: String, textColor: String) {
        val background = GradientDrawable()
        background.setColor(Color.parseColor(backgroundColor))
        background.cornerRadius = dp(5).toFloat()
        box.background = background
        titleView.setTextColor(Color.parseColor(textColor))
        nub.paint.color = Color.parseColor(backgroundColor)
        nub.invalidate()
    }

    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    // The triangle under the box
    private class NubView(context: Context) : View(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            path.reset()
            path.moveTo(0f, 0f)
            path.lineTo(width.toFloat(), 0f)
            path.lineTo(width / 2f, height.toFloat())
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
