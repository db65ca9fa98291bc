package de.zalrarix.resources.api.external

import de.zalrarix.resources.api.AbstractResourcePart
import kotlinx.serialization.Serializable

/**
 * One downloadable file of an [ExternalResource]; [url] may be relative to the catalogue's URL.
 */
@Serializable
data class ExternalResourcePart(override val id: String,
                                override val url: String,
                                override val checksumAlgorithm: String,
                                override val checksumHexValue: String,
                                override val sizeBytes: Long
) : AbstractResourcePart
