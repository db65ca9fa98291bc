/*
 * Roots the generated resource API: the empty nested objects serve only as receivers for per-kind
 * extension properties. The two functions prefix a path with MD, the module's resource folder, and
 * return its bytes or URI.
 */
package de.valvilor.maptools.converter.desktop.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@StabilityInferred(parameters = 1)
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  private const val MD: String = "composeResources/de.valvilor.maptools.converter.desktop.generated.resources/"

  /**
   * This function suspends, so call it from a coroutine; pass a relative path such as
   * "drawable/export_data.png".
   */
  @OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("$MD$path")

  @OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("$MD$path")
}
