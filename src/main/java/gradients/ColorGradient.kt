/*
 * Holds a gradient as an int array of colours and a float array of start points, both kept as
 * given.
 */
package gradients

class ColorGradient(val colors: IntArray, val startPoints: FloatArray)
