/*
 * Callback that receives a transfer's total length, its running byte count and its final outcome.
 */
package de.zalrarix.resources.api

interface DownloadProgress {
    fun setContentLength(contentLength: Long)
    fun setBytesTransmitted(bytesTransmitted: Long)
    fun setFinalTransmissionStatus(ok: Boolean, message: String?)
}
