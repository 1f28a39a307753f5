// Plain stand-in for the camera configuration of the library io.fotoapparat (not served here; a
// camera is a device). See io.fotoapparat.Fotoapparat.
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.off

data class CameraConfiguration(val flashMode: FlashSelector = off())
