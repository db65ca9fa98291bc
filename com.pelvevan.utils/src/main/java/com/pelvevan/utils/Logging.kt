package com.pelvevan.utils

import co.touchlab.kermit.Logger

/**
 * The application's logger.
 */
val loggerInstance: Logger = Logger.withTag("Almerex")
