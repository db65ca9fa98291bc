package de.zalrarix.mpmappane.vcgraphics

/**
 * A path can hold several subpaths, because each add* call adds a new one. The two addRectangle
 * overloads differ only in their Double count. A call with three Doubles, or three plus a Boolean,
 * takes the radius form. A call with four Doubles takes the width and height form, since the
 * fourth value is not a Boolean. Passing a radius where a width was meant therefore still
 * compiles. AbstractGeoPath renders its rootPath of this type in render units, not display pixels.
 */
interface VCPath {
    /**
     * Clears the contents of the path.
     */
    fun clear()

    /**
     * Closes the path.
     */
    fun close()

    /**
     * Starts an unclosed path from the given position.
     *
     * @param x The x-coordinate of the moved-to position.
     * @param y The y-coordinate of the moved-to position.
     */
    fun moveTo(x: Double, y: Double)

    /**
     * Adds a path segment for a straight line from the current position to ([x], [y]).
     *
     * @param x The x-coordinate of the line-to position.
     * @param y The y-coordinate of the line-to position.
     */
    fun lineTo(x: Double, y: Double)

    /**
     * Adds a closed circle as a new path to the path object.
     *
     * @param x The x-coordinate of the center of the circle to be added.
     * @param y The y-coordinate of the center of the circle to be added.
     * @param radius The radius of the circle to be added.
     * @param defaultDirection Whether the default path direction is used.
     */
    fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean = true)

    /**
     * Adds a rectangle given by a position and a radius as a new path to the path object.
     *
     * @param x The x-coordinate of the rectangle to be added.
     * @param y The y-coordinate of the rectangle to be added.
     * @param radius The radius of the rectangle to be added.
     * @param defaultDirection Whether the default path direction is used.
     */
    fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean = true)

    /**
     * Adds a rectangle as a new path to the path object.
     *
     * @param x The x-coordinate of the position of the rectangle to be added.
     * @param y The y-coordinate of the position of the rectangle to be added.
     * @param width The width of the rectangle to be added.
     * @param height The height of the rectangle to be added.
     * @param defaultDirection Whether the default path direction is used.
     */
    fun addRectangle(x: Double, y: Double, width: Double, height: Double, defaultDirection: Boolean = true)

    /**
     * Adds a round rectangle as a new path to the path object.
     *
     * @param x The x-coordinate of the position of the round rectangle to be added.
     * @param y The y-coordinate of the position of the round rectangle to be added.
     * @param width The width of the round rectangle to be added.
     * @param height The height of the round rectangle to be added.
     * @param cornerRadius The corner radius of the round rectangle to be added.
     * @param defaultDirection Whether the default path direction is used.
     */
    fun addRoundRectangle(x: Double, y: Double, width: Double, height: Double, cornerRadius: Double, defaultDirection: Boolean = true)
}
