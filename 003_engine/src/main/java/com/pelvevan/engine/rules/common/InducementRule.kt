/*
 * Sealed marker for inducement rule results; implementations must share this package.
 */
package com.pelvevan.engine.rules.common

sealed interface InducementRule
