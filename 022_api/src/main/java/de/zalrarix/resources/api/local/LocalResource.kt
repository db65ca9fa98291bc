package de.zalrarix.resources.api.local

import de.zalrarix.resources.api.AbstractResource
import de.zalrarix.resources.api.external.ExternalResourcePart
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A resource as stored in the local folder (one entry of local-resources.json): the parts as they
 * were downloaded and checked. [loadCount] counts load calls not yet matched by unload; it is not
 * stored.
 */
@Serializable
data class LocalResource(override val id: String,
                         override val description: String,
                         override val attribution: String,
                         override val keywords: List<String>,
                         val parts: List<ExternalResourcePart>,
                         @Transient val loadCount: Int = 0
) : AbstractResource {
    override val partsMap: Map<String, ExternalResourcePart>
        get() = parts.associateBy { it.id }
}
