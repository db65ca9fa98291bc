/*
 * Decodes map tile source configurations from JSON and, during construction, indexes them by ID
 * while collecting duplicate-ID messages. Callers get an instance from parseFromString and then
 * read mapTileSourceConfigsMap and errors, whose contents are fixed once init has run.
 */
package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

@Serializable
data class MapTileSourceConfigurations(
    @Serializable(with = DayMonthYearSerializer::class)
    val lastUpdated: LocalDate,
    val defaultMapTileSourceConfigId: String,
    val mapTileSourceConfigs: List<MapTileSourceConfig>
) {
    /**
     * These fields are left out of serialization and are filled by init. They must stay declared
     * above init, because initializers run in textual order and init would otherwise find them
     * uninitialized.
     */
    @Transient
    private val _mapTileSourceConfigsMap = mutableMapOf<String, MapTileSourceConfig>()
    @Transient
    private val _errors = mutableListOf<String>()

    /**
     * Exposes the same backing map as a read-only view.
     */
    val mapTileSourceConfigsMap: Map<String, MapTileSourceConfig>
        get() = _mapTileSourceConfigsMap

    val errors: List<String>
        get() = _errors

    init {
        // Index configs by ID; repeated IDs are recorded as errors and the first one wins.
        mapTileSourceConfigs.forEach { mapTileSourceConfig ->
            if (_mapTileSourceConfigsMap.containsKey(mapTileSourceConfig.id)) {
                _errors.add("Duplicate ID: ${mapTileSourceConfig.id}")
            } else {
                _mapTileSourceConfigsMap[mapTileSourceConfig.id] = mapTileSourceConfig
            }
        }
    }

    companion object {
        private val json = Json {
            // Unknown keys make decoding fail, and coerceInputValues substitutes defaults for null
            // or invalid values where a default exists.
            ignoreUnknownKeys = false
            coerceInputValues = true
        }

        /**
         * Malformed JSON or a missing required field throws instead of returning a partial result.
         */
        fun parseFromString(jsonString: String): MapTileSourceConfigurations {
            return json.decodeFromString<MapTileSourceConfigurations>(jsonString)
        }
    }
}
