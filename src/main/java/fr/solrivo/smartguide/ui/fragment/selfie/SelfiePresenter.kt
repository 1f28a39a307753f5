/*
 * Handles selfie-screen logic on behalf of a bound SelfieFragment: picking an image from the
 * gallery and merging a photo with a filter overlay. bind must be called before init or
 * loadImageFromGallery, because both use the view with a non-null assertion. unbind clears the
 * reference. assemblePictureAndFilter works only on its arguments and does not need a bound view.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import fr.solrivo.smartguide.utils.Image

class SelfiePresenter {

    interface PresenterInterface {
        fun showEditControls()
        fun hideEditControls()
        fun showCameraControls()
        fun hideCameraControls()
        fun showFilters()
        fun loadImage(bitmap: Bitmap)
        fun showLoader()
        fun hideLoader()
    }

    private var view: SelfieFragment? = null

    fun bind(view: SelfieFragment) {
        this.view = view
    }

    fun unbind() {
        this.view = null
    }

    fun init(){
        view!!.hideLoader()
    }

    fun loadImageFromGallery(){
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        // The picked image comes back to the fragment's onActivityResult under request code 20
        view!!.startActivityForResult(intent, 20)
    }

    /**
     * The output is always 1500 px wide, and its height keeps the filter's aspect ratio, truncated
     * to an Int. For a 1080x1920 filter, 1500 × 1.777… = 2666.67, giving 2666. The photo is scaled
     * and cropped to that size and drawn first. The filter is then stretched over the whole
     * canvas, so it sits on top and the photo shows only where the filter is transparent.
     */
    fun assemblePictureAndFilter(picture: Bitmap, filter: Bitmap): Bitmap{
        val height = (1500 * (filter.height * 1.0 / (filter.width * 1.0))).toInt()
        val bitmap = Bitmap.createBitmap(1500, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(Image.scaleCropToFit(picture, 1500, height), 0f, 0f, null)
        val rect = Rect(0, 0, 1500, height)
        val rect2= Rect(0, 0, filter.width, filter.height)
        canvas.drawBitmap(filter, rect2, rect, null)
        return bitmap
    }
}
