package de.zalrarix.kts.support.geom

import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.PrecisionModel

/**
 * The geometry factory shared by the map libraries: floating precision, no SRID.
 */
class GeometryFactoryExt(
    precisionModel: PrecisionModel = PrecisionModel(),
    srid: Int = 0,
) : GeometryFactory(precisionModel, srid)
