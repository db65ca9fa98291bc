package de.valvilor.maptools.converter.core.pbf

/** Streaming-Phasen; Nodes, Ways und Relations werden getrennt geschrieben. */
enum class MtciPbfWritePhase {
    /**
     * Declaration order fixes the ordinal and compareTo order: NODES, WAYS, RELATIONS.
     */
    NODES,
    WAYS,
    RELATIONS,
}
