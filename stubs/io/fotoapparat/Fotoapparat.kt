// Plain stand-in for the camera library io.fotoapparat (not served here; a camera is a device).
// It opens no camera: it keeps the chosen lens and configuration, and takePicture() yields a plain
// placeholder Bitmap the size of the CameraView (640x480 while the view has no size yet).
package io.fotoapparat

import android.content.Context
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

class Fotoapparat @JvmOverloads constructor(
    private val context: Context,
    private val view: CameraView,
    lensPosition: LensPositionSelector = back(),
    cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {
    /**
     * Every lens is offered as if the device had it, while Fotoapparat picks only among the
     * device's cameras.
     */
    var lens: LensPosition? = LensPosition.values().asIterable().lensPosition()
        private set
    var flash: Flash? = null
        private set
    var isStarted = false
        private set

    init {
        updateConfiguration(cameraConfiguration)
    }

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        lens = LensPosition.values().asIterable().lensPosition()
        updateConfiguration(cameraConfiguration)
    }

    fun updateConfiguration(cameraConfiguration: CameraConfiguration) {
        flash = cameraConfiguration.flashMode(Flash.values().asIterable())
    }

    fun takePicture(): PhotoResult {
        val width = if (view.width > 0) view.width else 640
        val height = if (view.height > 0) view.height else 480
        return PhotoResult(width, height)
    }
}
