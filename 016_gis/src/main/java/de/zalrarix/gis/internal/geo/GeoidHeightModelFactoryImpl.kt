/*
 * Hands out geoid height models by reference name; only EGM96 is supported, and it is also the
 * default. Every call returns the same shared EGM96GeoidHeightModelImpl object.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.GeoidHeightModel
import de.zalrarix.gis.geo.GeoidHeightModelFactory

class GeoidHeightModelFactoryImpl : GeoidHeightModelFactory {

    override fun getSupportedGeoidHeightModels(): Collection<String> {
        return REFERENCES
    }

    override fun getDefaultGeoidHeightModel(): GeoidHeightModel {
        return EGM96GeoidHeightModelImpl
    }

    /**
     * Supplying data initializes that shared object and so affects every holder of the model,
     * while null data returns it unchanged. Names match case-sensitively, and any other name
     * throws IllegalArgumentException.
     */
    override fun getGeoidHeightModel(reference: String, data: ByteArray?): GeoidHeightModel {
        if (reference == EGM96) {
            if (data != null) EGM96GeoidHeightModelImpl.initialize(data)
            return EGM96GeoidHeightModelImpl
        }
        throw IllegalArgumentException("Unsupported geoid reference: $reference")
    }

    companion object {
        private const val EGM96 = "EGM96"
        private val REFERENCES = listOf(EGM96)
    }
}
