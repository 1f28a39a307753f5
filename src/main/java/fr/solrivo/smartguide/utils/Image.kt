/*
 * Writes a bitmap as a JPEG under Pictures/Selfies on external storage from a background thread
 * and signals Callback when finished. It also scales a bitmap to cover a target size and crops the
 * centered part of that size.
 */
package fr.solrivo.smartguide.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Image {

	@JvmStatic
	fun saveBitmapToDisk(bitmap: Bitmap, callback: Callback) {
		Thread(Runnable {
			try {
				val path = File(Environment.getExternalStorageDirectory().absolutePath + "/Pictures/Selfies")
				path.mkdirs()

				// The current time in milliseconds makes the name, giving files like
				// selfie_<millis>.jpg.
				val file = File(path, String.format("selfie_%d.jpg", System.currentTimeMillis()))
				val outputStream = FileOutputStream(file)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
				outputStream.flush()
				outputStream.close()

				Thread.sleep(1000L)

				// Runs on the worker thread after a one-second pause; when an IOException is
				// thrown the callback is never called.
				callback.onBitmapSaved()
			} catch (exception: IOException) {
				exception.printStackTrace()
			}
		}).start()

	}

	interface Callback {
		fun onBitmapSaved()
	}

	@JvmStatic
	fun scaleCropToFit(original: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
		val srcWidth = original.width
		val srcHeight = original.height
		val widthFloat = targetWidth.toFloat()
		val heightFloat = targetHeight.toFloat()
		val widthRatio = widthFloat / srcWidth
		val heightRatio = heightFloat / srcHeight
		var newWidth = widthFloat.toInt()
		var newHeight = heightFloat.toInt()
		var newX = 0
		var newY = 0
		// The larger ratio wins so the scaled image covers the target, e.g. 100x50 into 50x50
		// gives ratios 0.5 and 1.0, so the else branch scales to 100x50 and crops from x 25.
		if (widthRatio > heightRatio) {
			newHeight = (srcHeight * widthRatio).toInt()
			newY = (((newHeight - heightFloat) / 2)).toInt()
		} else {
			newWidth = (srcWidth * heightRatio).toInt()
			newX = (((newWidth - widthFloat) / 2)).toInt()
		}
		val scaled = Bitmap.createScaledBitmap(original, newWidth, newHeight, true)
		return Bitmap.createBitmap(scaled, newX, newY, targetWidth, targetHeight)
	}
}
