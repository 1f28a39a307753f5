// Plain stand-in for the camera preview of the library io.fotoapparat (not served here; a camera
// is a device): an empty View where the preview would be. See io.fotoapparat.Fotoapparat.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
