/*
 * Builds one fixed Release value and exposes it through a read-only property.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig {

    private val releaseInfo = Release(
        "AIP Browser DE",
        "Sample Vendor Ltd, Sampletown, Nowhere",
        "Copyright © 2023-26 Sample Vendor Ltd",
        "1.3.15",
        "b08",
        "linux",
        "x86_64",
    )

    /**
     * Each read returns the same object.
     */
    val release: Release get() = releaseInfo

}
