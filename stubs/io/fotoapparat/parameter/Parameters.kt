// Plain stand-in for the camera parameters of the library io.fotoapparat (not served here; a
// camera is a device). See io.fotoapparat.Fotoapparat.
package io.fotoapparat.parameter

enum class LensPosition { FRONT, BACK }

enum class Flash { OFF, ON, AUTO }
