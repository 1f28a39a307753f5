// Plain stand-in for a capture of the library io.fotoapparat (not served here; a camera is a
// device): the "photo" is a plain grey placeholder Bitmap. See io.fotoapparat.Fotoapparat.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper

/** A photo as a Bitmap, with the sensor rotation the picture must be turned back by. */
class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

class PhotoResult internal constructor(private val width: Int, private val height: Int) {
    fun toBitmap(): BitmapResult = BitmapResult(width, height)
}

class BitmapResult internal constructor(private val width: Int, private val height: Int) {

    /** Delivers the picture on the main looper, as the camera does once it has taken it. */
    fun whenAvailable(callback: (BitmapPhoto?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.GRAY)
            // The rotation is always 0 in this stub, while a real capture reports the sensor
            // rotation.
            callback(BitmapPhoto(bitmap, 0))
        }
    }
}
