/*
 * Opens the native PROJ library that ProjRuntimeLocator finds and wraps the PROJ functions needed
 * to describe and transform coordinate reference systems. The constructor binds every function
 * handle, then creates the context and points its search path at the data directory holding
 * proj.db. resolve turns an authority code into a name and WKT2 text. coordinateTransform builds
 * an operation once and returns a function that sends each point through the synchronized
 * transform. locate returns null when either the library or a data directory is missing.
 */
package de.valvilor.maptools.converter.core.elevation

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name

/** Name and WKT2 text of a CRS as PROJ defines it. */
internal data class ProjCrsDefinition(
    val name: String,
    val wkt: String,
)

/**
 * Binding to the native PROJ library through the Foreign Function & Memory API. One PROJ context
 * serves all calls; PROJ contexts are not thread-safe, so every call is synchronized.
 */
internal class ProjBinding(location: ProjRuntimeLocation) {
    private val linker = Linker.nativeLinker()
    /**
     * Owns the library lookup and the search-path strings for the binding's whole life. A shared
     * arena lets any thread use memory allocated in it.
     */
    private val arena = Arena.ofShared()
    private val lookup: SymbolLookup
    private val context: MemorySegment
    /**
     * Four doubles, passed to and returned from proj_trans by value. Only the first two, x and y,
     * are written and read here.
     */
    private val coordinateLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_DOUBLE, ValueLayout.JAVA_DOUBLE, ValueLayout.JAVA_DOUBLE, ValueLayout.JAVA_DOUBLE,
    )
    private val address = ValueLayout.ADDRESS

    private val contextCreate: MethodHandle
    private val setSearchPaths: MethodHandle
    private val create: MethodHandle
    private val asWkt: MethodHandle
    private val getName: MethodHandle
    private val createCrsToCrs: MethodHandle
    private val normalizeForVisualization: MethodHandle
    private val trans: MethodHandle
    private val destroy: MethodHandle
    private val contextErrno: MethodHandle
    private val errnoString: MethodHandle

    init {
        preloadWindowsDependencies(location.library.parent)
        lookup = SymbolLookup.libraryLookup(location.library, arena)
        contextCreate = function("proj_context_create", FunctionDescriptor.of(address))
        setSearchPaths = function(
            "proj_context_set_search_paths",
            FunctionDescriptor.ofVoid(address, ValueLayout.JAVA_INT, address),
        )
        // Each descriptor mirrors the C signature, with the context pointer first where the
        // function takes one. A symbol the library lacks throws from function during construction.
        create = function("proj_create", FunctionDescriptor.of(address, address, address))
        asWkt = function("proj_as_wkt", FunctionDescriptor.of(address, address, address, ValueLayout.JAVA_INT, address))
        getName = function("proj_get_name", FunctionDescriptor.of(address, address))
        createCrsToCrs = function(
            "proj_create_crs_to_crs",
            FunctionDescriptor.of(address, address, address, address, address),
        )
        normalizeForVisualization = function(
            "proj_normalize_for_visualization",
            FunctionDescriptor.of(address, address, address),
        )
        trans = function(
            "proj_trans",
            FunctionDescriptor.of(coordinateLayout, address, ValueLayout.JAVA_INT, coordinateLayout),
        )
        destroy = function("proj_destroy", FunctionDescriptor.of(address, address))
        contextErrno = function("proj_context_errno", FunctionDescriptor.of(ValueLayout.JAVA_INT, address))
        errnoString = function("proj_context_errno_string", FunctionDescriptor.of(address, address, ValueLayout.JAVA_INT))
        context = contextCreate.invokeWithArguments() as MemorySegment
        check(!context.isNull()) { "PROJ-Kontext konnte nicht erzeugt werden." }
        // proj_context_set_search_paths expects a count and an array of C string pointers. So a
        // one-element pointer array holding the absolute data path is built in the shared arena.
        val paths = arena.allocate(address)
        paths.set(address, 0, arena.allocateFrom(location.dataDirectory.toAbsolutePath().toString()))
        setSearchPaths.invokeWithArguments(context, 1, paths)
    }

    /**
     * The authority string lives only for this call in a confined arena. The WKT and the name are
     * both copied into Kotlin strings before finally destroys the PROJ object, which also happens
     * when a check fails. A missing name falls back to the authority code.
     */
    @Synchronized
    fun resolve(authorityCode: String): ProjCrsDefinition = Arena.ofConfined().use { local ->
        val crs = create.invokeWithArguments(context, local.allocateFrom(authorityCode)) as MemorySegment
        check(!crs.isNull()) { "PROJ kennt $authorityCode nicht: ${lastError()}" }
        try {
            val wkt = asWkt.invokeWithArguments(context, crs, PJ_WKT2_2019, MemorySegment.NULL) as MemorySegment
            check(!wkt.isNull()) { "PROJ liefert für $authorityCode keine WKT-Beschreibung: ${lastError()}" }
            val name = (getName.invokeWithArguments(crs) as MemorySegment).takeUnless { it.isNull() }?.readCString()
            ProjCrsDefinition(name = name ?: authorityCode, wkt = wkt.readCString())
        } finally {
            destroy.invokeWithArguments(crs)
        }
    }

    /** A transform with traditional axis order: longitude/easting as x, latitude/northing as y. */
    @Synchronized
    fun coordinateTransform(sourceAuthorityCode: String, targetAuthorityCode: String): CoordinateTransform2D {
        val operation = Arena.ofConfined().use { local ->
            val raw = createCrsToCrs.invokeWithArguments(
                context,
                local.allocateFrom(sourceAuthorityCode),
                local.allocateFrom(targetAuthorityCode),
                MemorySegment.NULL,
            ) as MemorySegment
            check(!raw.isNull()) {
                "PROJ kann nicht von $sourceAuthorityCode nach $targetAuthorityCode transformieren: ${lastError()}"
            }
            // The raw operation is destroyed right after normalization, before the null check, so
            // it is released whether or not normalization succeeds. Only the normalized object is
            // kept.
            val normalized = normalizeForVisualization.invokeWithArguments(context, raw) as MemorySegment
            destroy.invokeWithArguments(raw)
            check(!normalized.isNull()) { "PROJ-Achsennormalisierung fehlgeschlagen: ${lastError()}" }
            normalized
        }
        // The returned function keeps the normalized operation and takes this binding's lock on
        // every point.
        return CoordinateTransform2D { x, y -> transform(operation, x, y) }
    }

    /**
     * Each point gets its own confined arena; allocate zeroes the 32 bytes, so the unused third
     * and fourth values stay 0. Because the struct is returned by value, the downcall takes the
     * arena as its allocator ahead of the C arguments.
     */
    @Synchronized
    private fun transform(operation: MemorySegment, x: Double, y: Double): Coordinate2D = Arena.ofConfined().use { local ->
        val input = local.allocate(coordinateLayout)
        input.set(ValueLayout.JAVA_DOUBLE, 0, x)
        input.set(ValueLayout.JAVA_DOUBLE, 8, y)
        val output = trans.invokeWithArguments(local, operation, PJ_FORWARD, input) as MemorySegment
        val resultX = output.get(ValueLayout.JAVA_DOUBLE, 0)
        val resultY = output.get(ValueLayout.JAVA_DOUBLE, 8)
        // PROJ marks a failed point with HUGE_VAL.
        check(resultX.isFinite() && resultY.isFinite()) { "PROJ konnte ($x, $y) nicht transformieren." }
        Coordinate2D(resultX, resultY)
    }

    /**
     * Reads the context's last error code and its message. When PROJ returns no text, only the
     * code is reported.
     */
    private fun lastError(): String {
        val code = contextErrno.invokeWithArguments(context) as Int
        val text = errnoString.invokeWithArguments(context, code) as MemorySegment
        return if (text.isNull()) "Fehler $code" else text.readCString()
    }

    private fun function(name: String, descriptor: FunctionDescriptor): MethodHandle =
        linker.downcallHandle(
            lookup.find(name).orElseThrow { IllegalStateException("PROJ-Funktion $name fehlt in der Bibliothek.") },
            descriptor,
        )
}

/**
 * Finds the PROJ library and its data directory (holding proj.db): first from the system
 * properties maptools.proj.library / maptools.proj.data / maptools.proj.root, then from the
 * MAPTOOLS_PROJ_* environment variables, else in the "proj" folder of the portable program folder.
 */
internal object ProjRuntimeLocator {
    /**
     * An explicit library counts only if it is a regular file, and an explicit data folder only if
     * it holds proj.db. Otherwise both are searched under the root, and data is also searched
     * beside the library. Example: with only the library set to /opt/p/lib/libproj.so and no proj
     * folder found, data comes from /opt/p/lib or its share/proj, proj-data or data subfolder.
     */
    fun locate(): ProjRuntimeLocation? {
        val library = setting(PROJ_LIBRARY_PROPERTY, PROJ_LIBRARY_ENVIRONMENT)?.let(Path::of)
        val data = setting(PROJ_DATA_PROPERTY, PROJ_DATA_ENVIRONMENT)?.let(Path::of)
        val root = setting(PROJ_ROOT_PROPERTY, PROJ_ROOT_ENVIRONMENT)?.let(Path::of) ?: portableRoot()
        val resolvedLibrary = library?.takeIf(Files::isRegularFile) ?: root?.let(::findLibrary) ?: return null
        val resolvedData = data?.takeIf { Files.isRegularFile(it.resolve("proj.db")) }
            ?: root?.let(::findData)
            ?: resolvedLibrary.parent?.let(::findData)
            ?: return null
        return ProjRuntimeLocation(resolvedLibrary, resolvedData)
    }

    /**
     * A system property wins over the environment variable, and blank values count as unset.
     */
    private fun setting(property: String, environment: String): String? =
        System.getProperty(property)?.takeIf(String::isNotBlank) ?: System.getenv(environment)?.takeIf(String::isNotBlank)

    /** The "proj" folder beside the program's jar (or working directory). */
    private fun portableRoot(): Path? {
        // Any failure while reading the code source location, such as a missing code source,
        // leaves only the working directory as a candidate.
        val codeLocation = runCatching {
            Path.of(ProjRuntimeLocator::class.java.protectionDomain.codeSource.location.toURI()).parent
        }.getOrNull()
        return listOfNotNull(codeLocation, codeLocation?.parent, Path.of(System.getProperty("user.dir")))
            .map { it.resolve("proj") }
            .firstOrNull(Files::isDirectory)
    }

    /**
     * Searches the root and its bin and lib folders, and among all matches the shortest file name
     * wins. So libproj.so (10 characters) beats libproj.so.25 (13), and on a tie the first one
     * found is kept.
     */
    private fun findLibrary(root: Path): Path? {
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        val matches: (String) -> Boolean = when {
            os.startsWith("windows") -> { name -> WINDOWS_PROJ_LIBRARY_NAME.matches(name) }
            os.contains("mac") -> { name -> name.startsWith("libproj") && name.endsWith(".dylib") }
            else -> { name -> name.startsWith("libproj.so") }
        }
        return listOf(root, root.resolve("bin"), root.resolve("lib"))
            .filter(Files::isDirectory)
            .flatMap { directory -> Files.list(directory).use { files -> files.toList() } }
            .filter { Files.isRegularFile(it) && matches(it.name) }
            .minByOrNull { it.name.length }
    }

    private fun findData(root: Path): Path? =
        listOf(root, root.resolve("share/proj"), root.resolve("proj-data"), root.resolve("data"))
            .firstOrNull { Files.isRegularFile(it.resolve("proj.db")) }
}
