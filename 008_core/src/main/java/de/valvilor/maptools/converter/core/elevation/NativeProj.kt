/*
 * Keeps one process-wide PROJ binding that loads on first use from the located runtime. It caches
 * coordinate transforms per source and target code pair, and computeIfAbsent creates each pair
 * only once.
 */
package de.valvilor.maptools.converter.core.elevation

import java.util.concurrent.ConcurrentHashMap

/** Lazily loaded PROJ binding with a cache of coordinate transforms per CRS pair. */
internal object NativeProj {
    private val binding: ProjBinding by lazy { loadBinding() }
    private val transforms = ConcurrentHashMap<Pair<String, String>, CoordinateTransform2D>()

    fun resolve(authorityCode: String): ProjCrsDefinition = binding.resolve(authorityCode)

    fun transform(sourceAuthorityCode: String, targetAuthorityCode: String): CoordinateTransform2D =
        transforms.computeIfAbsent(sourceAuthorityCode to targetAuthorityCode) { (source, target) ->
            binding.coordinateTransform(source, target)
        }

    /**
     * This call forces the lazy load. A failed initializer is retried on the next access, so this
     * can return false now and true later.
     */
    fun isAvailable(): Boolean = runCatching { binding }.isSuccess

    private fun loadBinding(): ProjBinding {
        // Loading fails with an error when no runtime location is found.
        val location = ProjRuntimeLocator.locate()
            ?: error(
                "Die lokale PROJ-Laufzeit fehlt. Erwartet werden die native PROJ-Bibliothek und proj.db im portablen Programmordner.",
            )
        return ProjBinding(location)
    }
}
