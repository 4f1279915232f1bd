/*
 * Stand-in for the camera library's selectors (io.fotoapparat, not served by any registry):
 * each picks one value out of what the stand-in device offers, or null when it offers none.
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution

typealias Selector<T> = (Iterable<T>) -> T?

/** The first selector that finds a value wins. */
fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> =
    { available -> selectors.asSequence().mapNotNull { it(available) }.firstOrNull() }

private fun <T> single(value: T): Selector<T> = { available -> value.takeIf { it in available } }

fun highestResolution(): Selector<Resolution> = { it.maxByOrNull(Resolution::area) }
fun lowestResolution(): Selector<Resolution> = { it.minByOrNull(Resolution::area) }

fun highestFps(): Selector<FpsRange> = { ranges -> ranges.maxWithOrNull(compareBy({ it.max }, { it.min })) }
fun highestSensorSensitivity(): Selector<Int> = { it.maxOrNull() }

fun front(): Selector<LensPosition> = single(LensPosition.Front)

fun fixed(): Selector<FocusMode> = single(FocusMode.Fixed)
fun autoFocus(): Selector<FocusMode> = single(FocusMode.AutoFocus)
fun continuousFocusPicture(): Selector<FocusMode> = single(FocusMode.ContinuousFocusPicture)
fun continuousFocusVideo(): Selector<FocusMode> = single(FocusMode.ContinuousFocusVideo)
fun infinity(): Selector<FocusMode> = single(FocusMode.Infinity)
fun edof(): Selector<FocusMode> = single(FocusMode.Edof)
fun macro(): Selector<FocusMode> = single(FocusMode.Macro)

fun auto(): Selector<AntiBandingMode> = single(AntiBandingMode.Auto)
fun hz50(): Selector<AntiBandingMode> = single(AntiBandingMode.HZ50)
fun hz60(): Selector<AntiBandingMode> = single(AntiBandingMode.HZ60)
fun none(): Selector<AntiBandingMode> = single(AntiBandingMode.None)
