/*
 * Holds worker settings; construction throws IllegalArgumentException unless there is at least one
 * worker and each worker's buffer is at least 256 KiB.
 */
package de.valvilor.maptools.converter.core.elevation

data class ElevationExecutionOptions(
    val workerCount: Int,
    val bufferBytesPerWorker: Int,
) {
    init {
        require(workerCount >= 1) { "Mindestens ein Höhen-Worker ist erforderlich." }
        require(bufferBytesPerWorker >= MIN_BUFFER_BYTES) {
            "Der Höhen-Worker-Puffer muss mindestens $MIN_BUFFER_BYTES Bytes groß sein."
        }
    }

    companion object {
        const val MIN_BUFFER_BYTES = 256 * 1024
    }
}
