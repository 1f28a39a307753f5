package fr.solrivo.smartguide.ui.components.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.qozix.tileview.widgets.ZoomPanLayout
import fr.solrivo.smartguide.ui.components.map.callout.SampleCallout
import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import fr.solrivo.smartguide.utils.assets.SMADrawable

/**
 * Museum plan: a tiled image that can be panned and zoomed, with pins, one callout at a time, a
 * user pin and one overlay image over the whole plan.
 *
 * The plan is given at several detail levels (percent of its full size). The tiles of a level are
 * named "<filename>_<percent>_<NN><ext>", NN counting from 01 row by row from the top-left
 * corner; all tiles have the size of tile 01, except the last ones of a row or column. The level
 * drawn is the smallest one at least as large as the current scale.
 *
 * Pins and callouts are placed with coordinates relative to the bounds given to defineBounds:
 * x from left to right, y from top to bottom (for example longitudes and latitudes of the plan
 * corners, or 0..1 fractions of the image).
 */
class SMAMapView : ZoomPanLayout {

    /**
     * These values are read each time a callout is shown, so they apply to every map view. The
     * colours must be strings that Color.parseColor accepts; an empty disclosure file name means
     * the callout listener's disclosure image is used.
     */
    companion object {
        var BACKGROUND_MAP_CALLOUT = "#EE888888"
        var COLOR_MAP_CALLOUT_TEXT = "#FFFFFF"
        var FILE_MAP_CALLOUT_DISCLOSURE = ""
    }

    /**
     * The user's position pin, null until setPinUser.
     */
    @JvmField
    var pinUser: ImageView? = null

    private var bitmapProvider: BitmapProviderListener? = null
    private var calloutListener: MapCalloutClickListener? = null

    private var boundLeft = 0.0
    private var boundTop = 0.0
    private var boundRight = 1.0
    private var boundBottom = 1.0

    private val tileLayer: TileLayer
    private val overlayView: ImageView
    private val markerLayer: MarkerLayer
    private val pins = ArrayList<Pin>()
    private var callout: View? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        tileLayer = TileLayer(context)
        overlayView = ImageView(context)
        // FIT_XY stretches the overlay image over the view's bounds, ignoring its aspect ratio.
        overlayView.scaleType = ImageView.ScaleType.FIT_XY
        overlayView.visibility = View.GONE
        markerLayer = MarkerLayer(context)
        // Children draw in the order they are added: tiles, then the overlay, then pins and the
        // callout on top.
        addView(tileLayer)
        addView(overlayView)
        addView(markerLayer)
    }

    /**
     * Sets the full size of the plan, the loader of its images and the listener of its callouts.
     */
    fun init(width: Int, height: Int, provider: BitmapProviderListener, callout: MapCalloutClickListener) {
        bitmapProvider = provider
        calloutListener = callout
        // baseWidth and baseHeight, used by toPixelX, toPixelY and the tiles, report the size set
        // here.
        setSize(width, height)
    }

    /**
     * Declares the detail levels of the plan (6, 12, 25, 50 and 100 percent); a level whose
     * first tile does not exist is ignored.
     */
    fun addDetailLevels(filename: String, ext: String) {
        tileLayer.levels.clear()
        // Fresh DetailLevel objects, so each level is probed again for its first tile on the next
        // draw. ext is appended as it is and must carry its dot: "plan", ".png", level 25, tile 3
        // gives "plan_25_03.png".
        for (percent in intArrayOf(6, 12, 25, 50, 100)) {
            tileLayer.levels.add(DetailLevel(filename, ext, percent))
        }
        tileLayer.invalidate()
    }

    /**
     * Coordinates of the left, top, right and bottom edges of the plan.
     */
    fun defineBounds(left: Double, top: Double, right: Double, bottom: Double) {
        boundLeft = left
        boundTop = top
        boundRight = right
        boundBottom = bottom
        // Only the markers depend on the bounds; the tiles are unaffected.
        markerLayer.requestLayout()
    }

    /**
     * Adds a pin; a tap on it shows its callout, and a tap on that callout reports idx to the
     * callout listener.
     */
    fun addPin(x: Double, y: Double, drawable: SMADrawable?, title: String, idx: Int) {
        val view = ImageView(context)
        view.setImageDrawable(drawable)
        val pin = Pin(view, x, y, title, idx)
        // The click handler captures x, y and title when the pin is created.
        view.setOnClickListener { showCallout(idx, context, doubleArrayOf(x, y), title, true) }
        pins.add(pin)
        markerLayer.addView(view)
    }

    /**
     * Removes every pin and the callout.
     */
    fun resetPins() {
        // The user pin is not in pins, so it survives this.
        for (pin in pins) markerLayer.removeView(pin.view)
        pins.clear()
        removeCallout()
    }

    fun showAllPins() {
        for (pin in pins) pin.view.visibility = View.VISIBLE
    }

    /**
     * Shows only the pins whose idx is in the list; null hides them all.
     */
    fun showSomePinsOnly(pinsIdx: List<Int>?) {
        for (pin in pins) {
            pin.view.visibility = if (pinsIdx != null && pinsIdx.contains(pin.idx)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Shows the callout of a pin at the given coordinates, replacing any other one, and slides
     * the plan so it is centred. With clickable set, the callout shows the disclosure image and a
     * tap on it reports pinIdx to the callout listener.
     */
    fun showCallout(pinIdx: Int, ctx: Context?, coordinates: DoubleArray, title: String, clickable: Boolean) {
        removeCallout()
        val listener = calloutListener
        // Wraps the callout listener so that a non-empty FILE_MAP_CALLOUT_DISCLOSURE, read
        // whenever the callout asks for its image, replaces the listener's disclosure image.
        val disclosureListener = object : MapCalloutClickListener {
            override fun onCalloutClick(pinIdx: Int) {
                listener?.onCalloutClick(pinIdx)
            }

            override val calloutDisclosureDrawable: Drawable?
                get() = if (FILE_MAP_CALLOUT_DISCLOSURE.isNotEmpty()) {
                    bitmapProvider?.getDrawable(FILE_MAP_CALLOUT_DISCLOSURE, context)
                } else {
                    listener?.calloutDisclosureDrawable
                }
        }
        // A null ctx falls back to the view's own context.
        val view = SampleCallout(ctx ?: context, clickable, disclosureListener)
        view.setColors(BACKGROUND_MAP_CALLOUT, COLOR_MAP_CALLOUT_TEXT)
        view.setTitle(title)
        if (clickable) {
            view.setOnClickListener { listener?.onCalloutClick(pinIdx) }
        }
        markerLayer.calloutPosition = doubleArrayOf(coordinates[0], coordinates[1])
        // The lift is the height of the first pin with this idx, or 0 when no pin has it, such as
        // for a callout shown without a pin.
        markerLayer.calloutPinHeight = pins.firstOrNull { it.idx == pinIdx }?.view?.drawable?.intrinsicHeight ?: 0
        markerLayer.addView(view)
        callout = view
        slideToAndCenter(toPixelX(coordinates[0]), toPixelY(coordinates[1]))
    }

    /**
     * Shows an image over the whole plan, such as the zone of a beacon, replacing the previous one.
     */
    fun addTileView(drawable: Drawable) {
        overlayView.setImageDrawable(drawable)
        overlayView.visibility = View.VISIBLE
    }

    /**
     * Removes the image added by addTileView.
     */
    fun removeTilesView() {
        overlayView.setImageDrawable(null)
        overlayView.visibility = View.GONE
    }

    /**
     * Places the user pin, centred on its position, so it can be rotated around it.
     */
    fun setPinUser(x: Double, y: Double, drawable: SMADrawable?) {
        // Replaces the previous user pin view instead of stacking another one.
        pinUser?.let { markerLayer.removeView(it) }
        val view = ImageView(context)
        view.setImageDrawable(drawable)
        pinUser = view
        // Set before addView, so the layout pass that the addView triggers already has a position.
        markerLayer.userPosition = doubleArrayOf(x, y)
        markerLayer.addView(view)
    }

    fun movePinUser(x: Double, y: Double) {
        markerLayer.userPosition = doubleArrayOf(x, y)
        markerLayer.requestLayout()
    }

    override fun onScaleChanged(currentScale: Float, previousScale: Float) {
        super.onScaleChanged(currentScale, previousScale)
        // Markers are placed in scaled pixels and the tile level is chosen by scale, so both must
        // be redone on every change.
        markerLayer.requestLayout()
        tileLayer.invalidate()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the visible tiles are drawn, so a scroll needs a redraw.
        tileLayer.invalidate()
    }

    private fun removeCallout() {
        callout?.let { markerLayer.removeView(it) }
        callout = null
        markerLayer.calloutPosition = null
    }

    // Position in scaled pixels of a coordinate
    private fun toPixelX(x: Double): Int = ((x - boundLeft) / (boundRight - boundLeft) * baseWidth * scale).toInt()

    /**
     * The bounds on each axis must differ, or this divides by zero. With latitudes the top is the
     * larger value, so both terms are negative and y still grows downwards. Example: bounds 0..1,
     * base height 2000 and scale 0.5 map 0.25 to 250.
     */
    private fun toPixelY(y: Double): Int = ((y - boundTop) / (boundBottom - boundTop) * baseHeight * scale).toInt()

    private class Pin(val view: ImageView, val x: Double, val y: Double, val title: String, val idx: Int)

    private class DetailLevel(val filename: String, val ext: String, val percent: Int) {
        // checked is set only once, so a level whose first tile is missing stays unavailable until
        // addDetailLevels creates new levels.
        var checked = false
        var available = false
        var tileWidth = 0
        var tileHeight = 0
    }

    /**
     * Draws the visible tiles of the detail level that suits the scale. Only the tiles of that
     * level are kept in memory.
     */
    private inner class TileLayer(context: Context) : View(context) {
        val levels = ArrayList<DetailLevel>()
        /**
         * A null value records a missing tile, so that tile is not loaded again.
         */
        private val tiles = HashMap<Int, Bitmap?>()
        private var tilesLevel: DetailLevel? = null
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val dst = Rect()

        private fun tileName(level: DetailLevel, number: Int): String {
            // %02d pads to two digits, so tile 7 gives "07"; from tile 100 on, the number has
            // three digits.
            return level.filename + "_" + level.percent + "_" + String.format("%02d", number) + level.ext
        }

        private fun load(level: DetailLevel, number: Int): Bitmap? {
            return (bitmapProvider?.getDrawable(tileName(level, number), context))?.bitmap
        }

        // Looks for the first tile of the level once, which gives the tile size
        private fun isAvailable(level: DetailLevel): Boolean {
            if (!level.checked) {
                level.checked = true
                val first = load(level, 1)
                if (first != null) {
                    level.available = true
                    level.tileWidth = first.width
                    level.tileHeight = first.height
                    // Keeps the probed tile when it belongs to the level being drawn, which saves
                    // loading it a second time.
                    if (tilesLevel == level) tiles[1] = first
                }
            }
            return level.available
        }

        private fun levelFor(scale: Float): DetailLevel? {
            val available = levels.filter { isAvailable(it) }.sortedBy { it.percent }
            // Example: scale 0.3 needs 30 percent, so level 50 is drawn. Above the largest
            // percent, the largest available level is used.
            return available.firstOrNull { it.percent >= scale * 100f } ?: available.lastOrNull()
        }

        override fun onDraw(canvas: Canvas) {
            val level = levelFor(scale) ?: return
            if (tilesLevel != level) {
                // Changing level drops every bitmap of the previous level.
                tiles.clear()
                tilesLevel = level
            }
            val parent = this@SMAMapView
            // Integer arithmetic: a base width of 4000 at 25 percent gives 1000 px.
            val levelWidth = baseWidth * level.percent / 100
            val levelHeight = baseHeight * level.percent / 100
            if (levelWidth <= 0 || levelHeight <= 0) return
            // Ceiling division: 1000 px with 256 px tiles gives 4 columns, the last one partial.
            val columns = (levelWidth + level.tileWidth - 1) / level.tileWidth
            val rows = (levelHeight + level.tileHeight - 1) / level.tileHeight
            // Scaled pixels per pixel of the level
            val ratio = scale * 100f / level.percent
            val visibleLeft = parent.scrollX / ratio
            val visibleTop = parent.scrollY / ratio
            val visibleRight = (parent.scrollX + parent.width) / ratio
            val visibleBottom = (parent.scrollY + parent.height) / ratio
            val firstColumn = (visibleLeft / level.tileWidth).toInt().coerceAtLeast(0)
            val lastColumn = (visibleRight / level.tileWidth).toInt().coerceAtMost(columns - 1)
            val firstRow = (visibleTop / level.tileHeight).toInt().coerceAtLeast(0)
            val lastRow = (visibleBottom / level.tileHeight).toInt().coerceAtMost(rows - 1)
            for (row in firstRow..lastRow) {
                for (column in firstColumn..lastColumn) {
                    // Numbered from 1, row by row: row 1, column 2 of a 4-column level is tile 7.
                    val number = row * columns + column + 1
                    if (!tiles.containsKey(number)) tiles[number] = load(level, number)
                    // A missing tile leaves a hole rather than stopping the draw.
                    val bitmap = tiles[number] ?: continue
                    val left = column * level.tileWidth
                    val top = row * level.tileHeight
                    // Left and top edges are floored and right and bottom edges rounded up, so
                    // neighbouring tiles overlap instead of leaving a seam. bitmap.width keeps the
                    // partial edge tiles at their true size.
                    dst.set((left * ratio).toInt(), (top * ratio).toInt(),
                            Math.ceil(((left + bitmap.width) * ratio).toDouble()).toInt(),
                            Math.ceil(((top + bitmap.height) * ratio).toDouble()).toInt())
                    canvas.drawBitmap(bitmap, null, dst, paint)
                }
            }
        }
    }

    /**
     * Places the pins (bottom centre on their position), the user pin (centred) and the callout
     * (its triangle above the pin) at the current scale, at their natural size.
     */
    private inner class MarkerLayer(context: Context) : ViewGroup(context) {
        var calloutPosition: DoubleArray? = null
        var calloutPinHeight = 0
        var userPosition: DoubleArray? = null

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Children are measured unconstrained, so pins and the callout keep their natural size
            // at any scale.
            val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            for (i in 0 until childCount) getChildAt(i).measure(unspecified, unspecified)
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for (pin in pins) {
                val x = toPixelX(pin.x)
                val y = toPixelY(pin.y)
                val w = pin.view.measuredWidth
                val h = pin.view.measuredHeight
                // The bottom middle of the image marks the position. Example: a 40x60 pin at (200,
                // 300) spans 180..220 and 240..300.
                pin.view.layout(x - w / 2, y - h, x - w / 2 + w, y)
            }
            val user = pinUser
            val userPos = userPosition
            if (user != null && userPos != null) {
                val x = toPixelX(userPos[0])
                val y = toPixelY(userPos[1])
                val w = user.measuredWidth
                val h = user.measuredHeight
                user.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h)
            }
            val view = callout
            val position = calloutPosition
            if (view != null && position != null) {
                val x = toPixelX(position[0])
                // Lifted by the pin height so the callout's bottom meets the top of the pin image.
                val y = toPixelY(position[1]) - calloutPinHeight
                val w = view.measuredWidth
                val h = view.measuredHeight
                view.layout(x - w / 2, y - h, x - w / 2 + w, y)
            }
        }
    }
}
