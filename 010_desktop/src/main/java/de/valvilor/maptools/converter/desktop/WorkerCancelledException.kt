/*
 * Signals a cancelled worker export with a fixed message and attaches the cause when one is given.
 */
package de.valvilor.maptools.converter.desktop

import java.util.concurrent.CancellationException

/**
 * Meldet einen aktiven Worker-Abbruch.
 */
class WorkerCancelledException(cause: Throwable? = null) : CancellationException("Der Export wurde abgebrochen.") {
    init { if (cause != null) initCause(cause) }
}
