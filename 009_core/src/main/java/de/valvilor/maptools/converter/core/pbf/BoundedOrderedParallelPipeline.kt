/*
 * Runs transform on a pool of worker threads and hands results to onOrderedResult strictly by
 * input index, on the calling thread. Running tasks plus finished but held results stay below
 * maximumBufferedBlocks. An early result waits in a sorted map until every lower index has been
 * emitted, and each emit frees room for new submissions. Cancellation is checked on each loop
 * pass, worker failures are rethrown, and the pool is shut down on every exit path.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dekodiert Arbeitsobjekte parallel, veröffentlicht Ergebnisse aber strikt in Eingabereihenfolge.
 *
 * Laufende und fertige, noch nicht veröffentlichte Ergebnisse sind zusammen durch
 * `maximumBufferedBlocks` begrenzt.
 */
internal object BoundedOrderedParallelPipeline {
    fun <I, O> process(
        inputs: List<I>,
        options: ParallelPbfDecodeOptions,
        isCancelled: () -> Boolean,
        transform: (I) -> O,
        onOrderedResult: (ordinal: Int, result: O) -> Unit,
    ) {
        // Empty input returns before any thread pool is created.
        if (inputs.isEmpty()) return

        val workerCounter = AtomicInteger()
        val executor = Executors.newFixedThreadPool(options.workerCount) { runnable ->
            Thread(runnable, "maptools-pbf-decode-${workerCounter.incrementAndGet()}").apply {
                isDaemon = true
            }
        }
        val completionService = ExecutorCompletionService<OrderedResult<O>>(executor)
        val completedButNotEmitted = TreeMap<Int, O>()
        var nextToSubmit = 0
        var nextToEmit = 0
        var activeWorkerTasks = 0

        fun submitWithinWindow() {
            // Example with a limit of 4: if ordinal 0 is slow while 1 to 3 are done, nothing new
            // is submitted until 0 arrives.
            while (
                nextToSubmit < inputs.size &&
                activeWorkerTasks + completedButNotEmitted.size < options.maximumBufferedBlocks
            ) {
                val ordinal = nextToSubmit++
                val work = Callable { OrderedResult(ordinal = ordinal, value = transform(inputs[ordinal])) }
                completionService.submit(work)
                activeWorkerTasks += 1
            }
        }

        try {
            submitWithinWindow()
            while (nextToEmit < inputs.size) {
                if (isCancelled()) throw ParallelPbfDecodeCancelledException()

                // The timed poll makes the loop re-check isCancelled even while no task finishes.
                val future = completionService.poll(100L, TimeUnit.MILLISECONDS) ?: continue
                activeWorkerTasks -= 1
                val ordered = try {
                    future.get()
                } catch (e: ExecutionException) {
                    // IO, runtime exceptions and errors pass through unchanged; other checked
                    // causes are wrapped in an IOException.
                    when (val cause = e.cause ?: e) {
                        is IOException, is RuntimeException, is Error -> throw cause
                        else -> throw IOException("PBF-Block konnte nicht dekodiert werden.", cause)
                    }
                } catch (_: CancellationException) {
                    throw ParallelPbfDecodeCancelledException()
                }

                completedButNotEmitted[ordered.ordinal] = ordered.value

                while (true) {
                    // Emits the longest run of consecutive indices now present, starting at
                    // nextToEmit.
                    val result = completedButNotEmitted.remove(nextToEmit) ?: break
                    onOrderedResult(nextToEmit, result)
                    nextToEmit += 1
                }
                submitWithinWindow()
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw ParallelPbfDecodeCancelledException()
        } finally {
            // shutdownNow also interrupts workers still running after a failure or cancellation.
            executor.shutdownNow()
        }
    }

    private data class OrderedResult<T>(val ordinal: Int, val value: T)
}
