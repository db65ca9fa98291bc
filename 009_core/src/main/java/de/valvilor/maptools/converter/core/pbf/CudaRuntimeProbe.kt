package de.valvilor.maptools.converter.core.pbf

import java.nio.file.Files
import java.nio.file.Path

/**
 * Sucht nach Hinweisen auf eine installierte CUDA-Laufzeit.
 */
internal object CudaRuntimeProbe {
    /**
     * Prüft nur, ob ein CUDA-Installationskandidat sichtbar ist: über `CUDA_PATH`, `CUDA_HOME`,
     * `nvcuda.dll` unter Windows oder bekannte `libcuda.so.1`-Pfade.
     */
    fun candidateFound(
        environment: Map<String, String> = System.getenv(),
        osName: String = System.getProperty("os.name", ""),
    ): Boolean {
        val environmentPath = environment["CUDA_PATH"]
        // Only a non-blank variable counts, and its path is not checked for existence.
        if (!environmentPath.isNullOrBlank()) return true
        val cudaHome = environment["CUDA_HOME"]
        if (!cudaHome.isNullOrBlank()) return true
        if (osName.contains("windows", ignoreCase = true)) {
            // SystemRoot is preferred over WINDIR. If neither is set, Windows returns false
            // without trying the Linux paths.
            val root = environment["SystemRoot"] ?: environment["WINDIR"] ?: return false
            return Files.isRegularFile(Path.of(root, "System32", "nvcuda.dll"))
        }
        // Only these two library paths are checked; any other layout reports false.
        return listOf(
            Path.of("/usr/lib/x86_64-linux-gnu/libcuda.so.1"),
            Path.of("/usr/lib64/libcuda.so.1"),
        ).any(Files::isRegularFile)
    }
}
