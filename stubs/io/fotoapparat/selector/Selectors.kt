// Plain stand-in for the lens and flash selectors of the library io.fotoapparat (not served here;
// a camera is a device). See io.fotoapparat.Fotoapparat.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?
typealias FlashSelector = Iterable<Flash>.() -> Flash?

fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.FRONT } }
fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.BACK } }
fun off(): FlashSelector = { firstOrNull { it == Flash.OFF } }
fun autoFlash(): FlashSelector = { firstOrNull { it == Flash.AUTO } }
