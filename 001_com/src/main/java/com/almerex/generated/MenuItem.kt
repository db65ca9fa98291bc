/*
 * Sealed root of menu entries, so a `when` over its subtypes can be exhaustive.
 */
package com.almerex.generated

sealed interface MenuItem
