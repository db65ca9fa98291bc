/*
 * Builds and maintains a portable folder layout under one application directory: `cache/preview`,
 * `cache/conversion`, `logs` and `temp`. It also estimates how much free disk space preview and
 * conversion need. `prepareRuntime` must run first. It clears leftover conversion cache entries
 * and session folders of dead processes, creates a new session folder, deletes older per-user data
 * folders and stores the result in `activeRuntime`. `sessionTemporaryDirectory` reads that stored
 * result, and `cleanupRuntime` removes the session folder and clears it again.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID

internal object PlatformDirectories {
    private const val APP_DIRECTORY_NAME = "MapTools Converter"
    /**
     * Fixed amounts added on top of the scaled source size; for a 100 MiB source, preview needs
     * 2*100+128 = 328 MiB and conversion needs 6*100+512 = 1112 MiB.
     */
    private const val PREVIEW_FIXED_RESERVE_BYTES = 128L * 1024L * 1024L
    private const val CONVERSION_FIXED_RESERVE_BYTES = 512L * 1024L * 1024L
    private const val PREVIEW_SOURCE_MULTIPLIER = 2L
    private const val CONVERSION_SOURCE_MULTIPLIER = 6L

    /**
     * Null before `prepareRuntime` and after `cleanupRuntime`; volatile so a runtime set on one
     * thread is seen by readers on other threads.
     */
    @Volatile
    private var activeRuntime: PortableRuntimeDirectories? = null

    /** Resolves the configured root, else the folder that contains the launcher, else the working directory. */
    fun applicationDirectory(
        configuredRoot: String? = System.getProperty("maptools.portable.root"),
        jpackageApplicationPath: String? = System.getProperty("jpackage.app-path"),
        workingDirectory: String = System.getProperty("user.dir"),
    ): Path =
        when {
            // A blank configured root counts as absent, so the launcher path and then the working
            // directory are tried next.
            !configuredRoot.isNullOrBlank() ->
                Path.of(configuredRoot).toAbsolutePath().normalize()
            // The launcher path names a file, so its parent is the program folder; a path with no
            // parent raises an error instead.
            !jpackageApplicationPath.isNullOrBlank() ->
                Path.of(jpackageApplicationPath).toAbsolutePath().normalize().parent
                    ?: error("Der Programmordner konnte nicht bestimmt werden.")
            else ->
                Path.of(workingDirectory).toAbsolutePath().normalize()
        }

    fun cacheDirectory(applicationDirectory: Path = applicationDirectory()): Path =
        applicationDirectory.toAbsolutePath().normalize().resolve("cache")

    fun conversionCacheDirectory(applicationDirectory: Path = applicationDirectory()): Path =
        cacheDirectory(applicationDirectory).resolve("conversion")

    fun previewCacheDirectory(applicationDirectory: Path = applicationDirectory()): Path =
        cacheDirectory(applicationDirectory).resolve("preview")

    fun logDirectory(applicationDirectory: Path = applicationDirectory()): Path =
        applicationDirectory.toAbsolutePath().normalize().resolve("logs")

    fun temporaryRootDirectory(applicationDirectory: Path = applicationDirectory()): Path =
        applicationDirectory.toAbsolutePath().normalize().resolve("temp")

    /**
     * Throws `IllegalArgumentException` until `prepareRuntime` has stored a runtime, or once
     * `cleanupRuntime` has cleared it.
     */
    fun sessionTemporaryDirectory(): Path =
        requireNotNull(activeRuntime) {
            "Die portablen Laufzeitverzeichnisse wurden noch nicht vorbereitet."
        }.sessionTemporaryDirectory

    fun prepareRuntime(
        applicationDirectory: Path = applicationDirectory(),
        legacyDirectories: List<Path> = legacyDataDirectories(),
        processId: Long = ProcessHandle.current().pid(),
    ): PortableRuntimeDirectories {
        val root = applicationDirectory.toAbsolutePath().normalize()
        Files.createDirectories(root)
        // Checked after creating the folder, so a missing folder is made first and only a
        // read-only one fails here.
        require(Files.isWritable(root)) { "Der Programmordner ist nicht beschreibbar: $root" }

        Files.createDirectories(previewCacheDirectory(root))
        Files.createDirectories(conversionCacheDirectory(root))
        Files.createDirectories(logDirectory(root))
        // Both cleanups run before the new session folder exists, so the scan only sees entries
        // left by earlier runs.
        cleanupTransientCacheEntries(root)
        cleanupStaleTemporaryDirectories(root)

        val temporaryRoot = temporaryRootDirectory(root)
        Files.createDirectories(temporaryRoot)
        // The name format `session-<pid>-<uuid>` is what the stale scan parses to find the owning
        // process; the UUID keeps two runs with a reused pid apart.
        val session =
            temporaryRoot
                .resolve("session-$processId-${UUID.randomUUID()}")
                .also(Files::createDirectories)

        var removedLegacyBytes = 0L
        // If a strict legacy deletion throws, the exception leaves `prepareRuntime` with the
        // session folder already created and `activeRuntime` unchanged.
        legacyDirectories.forEach { removedLegacyBytes += deleteLegacyDirectory(it, root) }

        return PortableRuntimeDirectories(
            applicationDirectory = root,
            sessionTemporaryDirectory = session,
            removedLegacyBytes = removedLegacyBytes,
        ).also { activeRuntime = it }
    }

    fun cleanupRuntime(runtime: PortableRuntimeDirectories? = activeRuntime) {
        val current = runtime ?: return
        val temporaryRoot = temporaryRootDirectory(current.applicationDirectory)
        val session = current.sessionTemporaryDirectory.toAbsolutePath().normalize()
        // The session is deleted only when it sits directly under this application's temp root and
        // carries the `session-` prefix, so a runtime pointing elsewhere removes nothing.
        if (
            session.parent == temporaryRoot &&
            session.fileName.toString().startsWith("session-")
        ) {
            deleteTree(session)
        }
        // The temp root is removed only when no other session folder is left in it.
        deleteDirectoryIfEmpty(temporaryRoot)
        // The field is cleared only if it still equals this runtime, so cleaning an older runtime
        // leaves a newer one in place.
        if (activeRuntime == current) activeRuntime = null
    }

    fun previewStorageStatus(
        sourceBytes: Long,
        applicationDirectory: Path = applicationDirectory(),
        usableBytes: Long = usableSpace(applicationDirectory),
    ): PortableStorageStatus {
        val normalized = applicationDirectory.toAbsolutePath().normalize()
        // Negative sizes count as zero, so the requirement never falls below the fixed reserve.
        val safeSourceBytes = sourceBytes.coerceAtLeast(0L)
        return PortableStorageStatus(
            directory = normalized,
            usableBytes = usableBytes,
            requiredBytes =
                saturatedAdd(
                    first = saturatedMultiply(safeSourceBytes, PREVIEW_SOURCE_MULTIPLIER),
                    second = PREVIEW_FIXED_RESERVE_BYTES,
                ),
        )
    }

    fun conversionStorageStatus(
        sourceBytes: Long,
        applicationDirectory: Path = applicationDirectory(),
        usableBytes: Long = usableSpace(applicationDirectory),
    ): PortableStorageStatus {
        val normalized = applicationDirectory.toAbsolutePath().normalize()
        val safeSourceBytes = sourceBytes.coerceAtLeast(0L)
        return PortableStorageStatus(
            directory = normalized,
            usableBytes = usableBytes,
            requiredBytes =
                saturatedAdd(
                    first = saturatedMultiply(safeSourceBytes, CONVERSION_SOURCE_MULTIPLIER),
                    second = CONVERSION_FIXED_RESERVE_BYTES,
                ),
        )
    }

    /**
     * The `os.name` prefix picks the platform: Windows first, then Mac, and anything else gets the
     * XDG layout.
     */
    fun legacyDataDirectories(
        osName: String = System.getProperty("os.name"),
        userHome: String = System.getProperty("user.home"),
        environment: Map<String, String> = System.getenv(),
    ): List<Path> =
        when {
            osName.startsWith("Windows", ignoreCase = true) -> {
                val localAppData =
                    environment["LOCALAPPDATA"]?.takeIf { it.isNotBlank() }?.let(Path::of)
                        ?: Path.of(userHome, "AppData", "Local")
                listOf(localAppData.resolve("ValviLor").resolve(APP_DIRECTORY_NAME))
            }

            osName.startsWith("Mac", ignoreCase = true) ->
                listOf(
                    Path.of(userHome, "Library", "Caches", "ValviLor", APP_DIRECTORY_NAME),
                    Path.of(userHome, "Library", "Logs", "ValviLor", APP_DIRECTORY_NAME),
                )

            else -> {
                val cacheHome =
                    environment["XDG_CACHE_HOME"]?.takeIf { it.isNotBlank() }?.let(Path::of)
                        ?: Path.of(userHome, ".cache")
                val stateHome =
                    environment["XDG_STATE_HOME"]?.takeIf { it.isNotBlank() }?.let(Path::of)
                        ?: Path.of(userHome, ".local", "state")
                // The leaf `maptools-converter` is the lowercased, hyphenated form that
                // `deleteLegacyDirectory` accepts.
                listOf(
                    cacheHome.resolve("valvilor").resolve("maptools-converter"),
                    stateHome.resolve("valvilor").resolve("maptools-converter"),
                )
            }
        }

    /**
     * Creates the folder first so its file store can be queried; any failure yields 0, which
     * reports no usable space.
     */
    private fun usableSpace(directory: Path): Long =
        runCatching {
            Files.createDirectories(directory)
            Files.getFileStore(directory).usableSpace
        }.getOrDefault(0L)

    private fun cleanupStaleTemporaryDirectories(applicationDirectory: Path) {
        val temporaryRoot = temporaryRootDirectory(applicationDirectory)
        if (!Files.isDirectory(temporaryRoot)) return

        Files.list(temporaryRoot).use { entries ->
            entries
                .filter(Files::isDirectory)
                .forEach { directory ->
                    val name = directory.fileName.toString()
                    // For example, `session-4242-ab12` becomes `4242-ab12` and then `4242`; a name
                    // without a number gives null.
                    val processId =
                        name
                            .removePrefix("session-")
                            .substringBefore('-')
                            .toLongOrNull()
                    // `ProcessHandle.of` is empty for an unknown pid, and `== true` turns a null
                    // id into false, so the folder counts as abandoned.
                    val processStillRunning =
                        processId
                            ?.let(ProcessHandle::of)
                            ?.map(ProcessHandle::isAlive)
                            ?.orElse(false) == true
                    // Folders without the prefix are kept; a session whose pid now belongs to
                    // another live process is also kept.
                    if (name.startsWith("session-") && !processStillRunning) {
                        deleteTree(directory)
                    }
                }
        }
    }

    private fun cleanupTransientCacheEntries(applicationDirectory: Path) {
        val conversionCache = conversionCacheDirectory(applicationDirectory)
        if (!Files.isDirectory(conversionCache)) return

        // Removes leftover selection and partial entries from the conversion cache.
        Files.list(conversionCache).use { entries ->
            entries
                .filter { path ->
                    val name = path.fileName.toString()
                    // Matches both files and folders, since `deleteTree` handles either.
                    name.startsWith("selection-") ||
                        name.startsWith(".selection-") ||
                        name.contains(".partial-")
                }
                .forEach(::deleteTree)
        }
    }

    private fun deleteLegacyDirectory(directory: Path, applicationDirectory: Path): Long {
        val normalized = directory.toAbsolutePath().normalize()
        // Skips folders that are missing or that overlap the application folder in either
        // direction, so this removal never reaches the portable data itself.
        if (
            !Files.exists(normalized) ||
            normalized == applicationDirectory ||
            normalized.startsWith(applicationDirectory) ||
            applicationDirectory.startsWith(normalized)
        ) {
            return 0L
        }

        // Never delete a directory whose leaf name does not belong to the application.
        val ownedLeaf = normalized.fileName?.toString()
        // Only the leaf names `MapTools Converter` and `maptools-converter` are accepted.
        if (
            ownedLeaf != APP_DIRECTORY_NAME &&
            ownedLeaf != APP_DIRECTORY_NAME.lowercase().replace(' ', '-')
        ) {
            return 0L
        }

        // Sizes are summed before deletion and unreadable files count as 0, so the total is an
        // estimate of freed space.
        val bytes =
            Files.walk(normalized).use { paths ->
                paths
                    .filter(Files::isRegularFile)
                    .mapToLong { file -> runCatching { Files.size(file) }.getOrDefault(0L) }
                    .sum()
            }
        // Strict deletion lets any I/O error propagate to `prepareRuntime`.
        deleteTreeStrict(normalized)
        // Removes the vendor folder above, such as `ValviLor`, only when nothing else is left in
        // it.
        deleteDirectoryIfEmpty(normalized.parent)
        return bytes
    }

    private fun deleteTreeStrict(path: Path) {
        val normalized = path.toAbsolutePath().normalize()
        if (!Files.exists(normalized)) return
        // Reverse path order puts `a/b/c` before `a/b`, so contents are deleted before the folders
        // that hold them.
        Files.walk(normalized).use { paths ->
            paths
                .sorted(Comparator.reverseOrder())
                .forEach(Files::deleteIfExists)
        }
    }

    private fun deleteTree(path: Path) {
        val normalized = path.toAbsolutePath().normalize()
        if (!Files.exists(normalized)) return
        // Same walk as the strict version, but each failed deletion is ignored and whatever
        // remains stays on disk.
        Files.walk(normalized).use { paths ->
            paths
                .sorted(Comparator.reverseOrder())
                .forEach { current -> runCatching { Files.deleteIfExists(current) } }
        }
    }

    private fun deleteDirectoryIfEmpty(directory: Path?) {
        // A null, missing or non-directory path is ignored, and a failed delete is swallowed.
        if (directory == null || !Files.isDirectory(directory)) return
        Files.list(directory).use { entries ->
            if (!entries.findAny().isPresent) {
                runCatching { Files.deleteIfExists(directory) }
            }
        }
    }

    private fun saturatedMultiply(value: Long, multiplier: Long): Long =
        if (value > Long.MAX_VALUE / multiplier) Long.MAX_VALUE else value * multiplier

    private fun saturatedAdd(first: Long, second: Long): Long =
        if (first > Long.MAX_VALUE - second) Long.MAX_VALUE else first + second
}
