package de.valvilor.maptools.converter.core

internal data class MapAreaSelection(
    val areas: List<NormalizedMapArea>,
) {
    /**
     * This runs before envelope is initialized. Without it, an empty list would make minOf throw
     * NoSuchElementException with no clear message.
     */
    init {
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
    }

    // Smallest rectangle enclosing all selected areas.
    val envelope: NormalizedMapArea =
        NormalizedMapArea(
            left = areas.minOf { it.left },
            top = areas.minOf { it.top },
            right = areas.maxOf { it.right },
            bottom = areas.maxOf { it.bottom },
        )

    // Area covered by the union of all rectangles, overlaps counted once.
    val areaFraction: Float = rectangleUnionArea(areas)

    companion object {
        val Full: MapAreaSelection = MapAreaSelection(listOf(NormalizedMapArea.Full))
    }
}
