/*
 * A heatmap builder whose fields start at zero or null until set, and a shared default gradient of
 * two colors with start points 0.2 and 1.
 */
package heatmap

import gradients.ColorGradient

class HeatmapBuilder {
    var radius = 0
    var gradient: ColorGradient? = null
    var opacity = 0.0
    var intensity = 0.0
    var points: ArrayList<*>? = null
}

class HeatmapDefaults {
    companion object {
        /** Green to red. */
        @JvmField
        val DEFAULT_GRADIENT = ColorGradient(intArrayOf(0xFF66E100.toInt(), 0xFFFF0000.toInt()), floatArrayOf(0.2f, 1f))
    }
}
