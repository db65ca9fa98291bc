/*
 * Resolves relative resource paths against the shared composeResources folder, and provides the
 * receivers that generated resource properties attach to.
 */
package com.pelvevan.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * Suspends while reading; for example "font/trump_town_pro.otf" is read from the full prefixed
   * path.
   */
  @OptIn(InternalResourceApi::class)
  internal suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.pelvevan.shared.generated.resources/$path")

  @OptIn(InternalResourceApi::class)
  internal fun getUri(path: String): String = getResourceUri("composeResources/com.pelvevan.shared.generated.resources/$path")

  /**
   * These empty objects act as receivers for extension properties such as
   * Res.font.NotoSansSymbols_Bold.
   */
  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
