package fr.solrivo.smartguide.ui.components.imageview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose image fits the view and can be pinch-zoomed up to maxZoom times that size and
 * dragged while zoomed. A double tap goes back to the fitted size; a single tap is a click.
 */
class SMAZoomableImageView : AppCompatImageView {

    private var maxZoom = 3f
    // Zoom relative to the fitted image, 1 = fitted
    private var currentZoom = 1f
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector
    // Still false while the ImageView constructor runs, which may set an image before the fields
    // above exist
    private var ready = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // imageMatrix only takes effect with the MATRIX scale type.
        scaleType = ScaleType.MATRIX
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                var factor = detector.scaleFactor
                // The product is clamped, then the factor actually applied is recomputed from it.
                // Example: zoom 2.5, pinch 1.6 and max 3 give a target of 3 and a factor of 1.2.
                // coerceAtLeast keeps the upper bound at 1 or more, because coerceIn throws on an
                // empty range.
                val target = (currentZoom * factor).coerceIn(1f, maxZoom.coerceAtLeast(1f))
                factor = target / currentZoom
                currentZoom = target
                zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
                applyMatrix()
                return true
            }
        })
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // At the fitted size the image never pans, but the scroll is still consumed.
                if (currentZoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY)
                    applyMatrix()
                }
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Only confirmed single taps count, so the first tap of a double tap is never
                // reported as a click.
                return performClick()
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                resetZoom()
                return true
            }
        })
        ready = true
    }

    /**
     * Largest zoom allowed, in times the fitted size; 1 disables magnifying. A current zoom above
     * the new limit is brought back to the fitted size.
     */
    fun setMaxZoom(max: Float) {
        maxZoom = max
        if (currentZoom > maxZoom) resetZoom()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Skipped while the constructor is still running (see ready).
        if (ready) resetZoom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The fit depends on the view size, so any resize drops the zoom and the pan.
        resetZoom()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Every event is consumed so that both detectors see each whole gesture, from down to up.
        return true
    }

    private fun resetZoom() {
        currentZoom = 1f
        zoomMatrix.reset()
        applyMatrix()
    }

    // Fits the drawable in the view (centred), then applies the zoom and pan, keeping the image
    // over the view edges when it is larger than the view, and centred otherwise.
    private fun applyMatrix() {
        val d = drawable ?: return
        // There is nothing to fit before layout, or for a drawable without an intrinsic size such
        // as a plain colour. In those cases the matrix is left as it was.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        baseMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER)
        val m = Matrix(baseMatrix)
        m.postConcat(zoomMatrix)
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(rect)
        val dx = correction(rect.left, rect.right, width.toFloat())
        val dy = correction(rect.top, rect.bottom, height.toFloat())
        if (dx != 0f || dy != 0f) {
            // The correction is also written into zoomMatrix, so the next gesture starts from the
            // corrected position.
            zoomMatrix.postTranslate(dx, dy)
            m.postTranslate(dx, dy)
        }
        imageMatrix = m
    }

    private fun correction(start: Float, end: Float, size: Float): Float {
        val length = end - start
        return when {
            // Example: an image 600 wide in a 1000-wide view, with its left edge at 50, gives
            // (1000 - 600) / 2 - 50 = 150. This moves the image to 200..800.
            length <= size -> (size - length) / 2f - start
            // When the image is wider than the view, a gap at one edge is closed. For instance, a
            // left edge at 30 moves the image by -30.
            start > 0 -> -start
            end < size -> size - end
            else -> 0f
        }
    }
}
