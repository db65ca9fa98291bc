/*
 * Serializable resource entry as listed in the external resource list.
 */
package de.zalrarix.resources.api.external

import de.zalrarix.resources.api.AbstractResource
import kotlinx.serialization.Serializable

/**
 * The private parts list is still a constructor property, so it is serialized and counts in
 * equals.
 */
@Serializable
data class ExternalResource(override val id: String,
                            override val description: String,
                            override val attribution: String,
                            override val keywords: List<String>,
                            private val parts: List<ExternalResourcePart>

) : AbstractResource {
    /**
     * Built once from parts at construction. If two parts share an id, the later one wins: ids
     * "a", "b", "a" give two entries, with "a" mapping to the third part.
     */
    override val partsMap: Map<String, ExternalResourcePart> = parts.associateBy { it.id }
}
