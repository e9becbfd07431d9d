/*
 * Setters for a heatmap's points, intensity, radius, opacity and gradient.
 */
package options

import gradients.ColorGradient

interface HeatmapSettings {
    fun setPoints(list: ArrayList<*>?)
    fun setIntensity(v: Double)
    fun setRadius(r: Int)
    fun setOpacity(opacity: Double)
    fun setGradient(gradient: ColorGradient?)
}
