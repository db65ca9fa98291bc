/*
 * Common read-only view of a resource: text metadata plus a string-keyed map of parts.
 */
package de.zalrarix.resources.api

interface AbstractResource {
    val id: String
    val description: String
    val attribution: String
    val keywords: List<String>
    val partsMap: Map<String, AbstractResourcePart>
}
