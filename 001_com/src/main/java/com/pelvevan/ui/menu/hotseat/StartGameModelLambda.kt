/*
 * Holds a suspending CoroutineScope action with an empty body, so invoking it does nothing.
 */
package com.pelvevan.ui.menu.hotseat

import kotlinx.coroutines.CoroutineScope

internal val StartGameModelLambda: suspend CoroutineScope.() -> Unit = {}
