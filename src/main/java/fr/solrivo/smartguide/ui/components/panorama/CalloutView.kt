/*
 * Builds a small callout bubble for a panorama, made of a title text above a box with a triangle
 * pointer, styled at runtime from shared color strings. The layout is inflated when the view is
 * created. Callers then use setText to fill and style the title, and setDrawable to recolor the
 * box and pointer. Both read the companion colors at call time, so changing those colors affects
 * only later calls.
 */
package fr.solrivo.smartguide.ui.components.panorama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.VectorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import fr.solrivo.smartguide.R

class CalloutView : LinearLayout {

    /**
     * Holds the inflated root, which setText and setDrawable dereference with !!.
     */
    private var view: View? = null

    init {
        // Every constructor inflates the layout, so setText and setDrawable find their views however
        // the callout is built, in code or from an XML layout.
        view = inflate(getContext(), R.layout.component_panorama_callout, this)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context, attrs, defStyle)

    companion object {
        // These are hex color strings parsed by Color.parseColor, so an invalid value throws
        // IllegalArgumentException at the next setText or setDrawable call.
        var MAP_CALLOUT_BACKGROUND = "#EE888888"
        var MAP_CALLOUT_COLOR_TEXT = "#FFFFFF"
        var MAP_CALLOUT_COLOR_STROKE = "#C5C5C5"
    }

    // converts dp to pixels
    private fun getDIP(context: Context, dp: Int): Int {
        val resources = context.resources
        // For example, 1 dp at density 2.0 gives 2.0, which becomes 2 px; toInt truncates, so at
        // density 0.75 one dp gives 0 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                resources.displayMetrics
        ).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    fun setText(text: String?) {
        view!!.findViewById<TextView>(R.id.callout_view_title).apply {
            this.text = text
            setTextColor(Color.parseColor(MAP_CALLOUT_COLOR_TEXT))
            typeface = Typeface.SANS_SERIF
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            maxLines = 2
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    fun setDrawable() {
        view!!.findViewById<LinearLayout>(R.id.callout_view_layout).apply {
            // The cast requires the layout's background to be a GradientDrawable, otherwise it
            // throws ClassCastException.
            val background = background as GradientDrawable
            background.setColor(Color.parseColor(MAP_CALLOUT_BACKGROUND))
            background.setStroke(getDIP(this@CalloutView.context, 1), Color.parseColor(MAP_CALLOUT_COLOR_STROKE))
            // The radius is given in raw pixels and does not go through getDIP.
            background.cornerRadius = 5.0f
        }

        view!!.findViewById<View>(R.id.callout_view_triangle).let {
            // The pointer's background must be a VectorDrawable, and tinting it with the box color
            // makes the triangle match the bubble.
            val background = it.background as VectorDrawable
            background.setTint(Color.parseColor(MAP_CALLOUT_BACKGROUND))
        }
    }
}
