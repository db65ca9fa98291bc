package de.zalrarix.mpmappane.maps.internal.data

import io.ktor.http.Url

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Caps concurrent in-flight requests **per host**.
 *
 * Each host gets its own semaphore; a request starts immediately while fewer than
 * [maxRequestsPerHost] requests to the same host are running.
 */
class PerHostRequestThrottle(private val maxRequestsPerHost: Int = DEFAULT_MAX_REQUESTS_PER_HOST) {

  private val mutex = Mutex()
  private val semaphores = mutableMapOf<String, Semaphore>()

  suspend fun <T> withPermit(url: String, block: suspend () -> T): T {
    // Keyed by host only, so different ports on one host share the cap.
    val host = Url(url).host
    // The mutex makes concurrent first requests to one host share a single semaphore.
    val semaphore = mutex.withLock { semaphores.getOrPut(host) { Semaphore(maxRequestsPerHost) } }
    return semaphore.withPermit { block() }
  }

  companion object {
    const val DEFAULT_MAX_REQUESTS_PER_HOST = 4
    val shared = PerHostRequestThrottle()
  }
}
