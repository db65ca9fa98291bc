/*
 * Implements ResourceManager by keeping a local folder in line with a JSON catalogue read through
 * a URL connection. Public calls read the catalogue through fetchExternal and fetch changed files
 * through fetchParts and download. They record results through setLocal, which writes the local
 * list to disk and notifies the listener. Every setLocal call runs under lock, while external is a
 * volatile field that may be written without it. Work off the caller's thread, from loadAsync and
 * from auto-update, runs on one daemon thread, so those tasks never overlap each other.
 */
package de.zalrarix.resources.api

import de.zalrarix.resources.api.ResourceManager.Companion.EXTERNAL_RESOURCES_FILE_NAME
import de.zalrarix.resources.api.ResourceManager.Companion.LOCAL_RESOURCES_FILE_NAME
import de.zalrarix.resources.api.external.ExternalResource
import de.zalrarix.resources.api.external.ExternalResourcePart
import de.zalrarix.resources.api.local.LocalResource
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class ResourceManagerFactoryImpl : ResourceManagerFactory {
    override fun create(externalResourcesUrl: String, localResourcesDir: String, autoDeflate: Boolean): ResourceManager =
        ResourceManagerImpl(externalResourcesUrl, localResourcesDir, autoDeflate)
}

/**
 * Keeps [localResourcesDir] in line with the catalogue at [externalResourcesUrl] (a JSON list of
 * [ExternalResource]). The parts of a resource are stored as `<localResourcesDir>/<resource id>/<part id>`;
 * the catalogue's last fetched copy and the local resources are kept beside them in
 * [EXTERNAL_RESOURCES_FILE_NAME] and [LOCAL_RESOURCES_FILE_NAME]. With [autoDeflate], downloads
 * ask for gzip/deflate transfer encoding and are inflated on arrival.
 */
class ResourceManagerImpl(
    externalResourcesUrl: String,
    localResourcesDir: String,
    private val autoDeflate: Boolean = ResourceManager.DEFAULT_AUTO_DEFLATE
) : ResourceManager {

    private val catalogueUri = URI(externalResourcesUrl)
    private val dir = Path.of(localResourcesDir)
    private val localFile = dir.resolve(LOCAL_RESOURCES_FILE_NAME)
    private val externalFile = dir.resolve(EXTERNAL_RESOURCES_FILE_NAME)
    /**
     * ignoreUnknownKeys lets catalogue entries with extra fields still parse; prettyPrint only
     * shapes the files written here.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val lock = Any()
    /**
     * One thread runs async loads and update checks in turn; as a daemon it does not keep the JVM
     * alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "resource-manager").apply { isDaemon = true } }

    /**
     * Null until the first fetch. externalResource fetches only while it is null, so loads reuse
     * the last catalogue until synchronize or an update fetches again.
     */
    @Volatile private var external: Map<String, ExternalResource>? = null
    /**
     * Guarded by lock and replaced as a whole by setLocal, never changed in place; this is the
     * only copy of load counts, which LocalResource does not serialise.
     */
    private var local: Map<String, LocalResource> = emptyMap()
    private var onResourceMapChange: KConsumer<Map<String, LocalResource>>? = null
    private var autoUpdate: ScheduledFuture<*>? = null

    override fun getLocalResourcesMap(): Map<String, LocalResource> = synchronized(lock) { local }

    override fun setOnResourceMapChange(onResourceMapChange: KConsumer<Map<String, LocalResource>>?) {
        synchronized(lock) { this.onResourceMapChange = onResourceMapChange }
    }

    override fun synchronize() {
        // Fetched before taking the lock, so a slow network does not block the other calls.
        val ext = fetchExternal()
        synchronized(lock) {
            // A saved local list is used as it is. Without one, the list is rebuilt by hashing the
            // files on disk.
            val stored = if (Files.exists(localFile)) {
                json.decodeFromString<List<LocalResource>>(Files.readString(localFile)).associateBy { it.id }
            } else scanFiles(ext)
            // where both know an id, the in-memory entry (with its load count) is the newer one
            setLocal(stored + local)
        }
    }

    override fun purgeLocalResources() {
        // Synchronising first refreshes external, so the purge works from the current catalogue.
        synchronize()
        synchronized(lock) {
            val ext = external ?: return
            // Paths to keep are each listed part of each catalogue resource, plus the two list
            // files.
            val keep = ext.values.flatMap { r -> r.partsMap.keys.map { dir.resolve(r.id).resolve(it) } }.toSet() +
                localFile + externalFile
            // Reverse order visits children before their folder. A folder emptied by deleting its
            // files is therefore seen as empty and removed in the same walk, while the root itself
            // is kept.
            if (Files.isDirectory(dir)) Files.walk(dir).use { it.sorted(Comparator.reverseOrder()).toList() }.forEach { p ->
                when {
                    p == dir -> {}
                    Files.isDirectory(p) -> if (Files.list(p).use { it.findAny().isEmpty }) Files.delete(p)
                    p !in keep -> Files.delete(p)
                }
            }
            // Drops local entries the catalogue no longer lists, and parts it no longer lists from
            // the rest.
            setLocal(local.filterKeys { it in ext }.mapValues { (id, r) ->
                r.copy(parts = r.parts.filter { it.id in ext.getValue(id).partsMap })
            })
        }
    }

    override fun load(id: String) = load(id, NO_PROGRESS)

    override fun load(id: String, downloadProgress: DownloadProgress) {
        synchronized(lock) {
            // An unknown id throws IllegalArgumentException here, before the try, so no final
            // status is reported for it.
            val resource = externalResource(id)
            try {
                val parts = fetchParts(resource, downloadProgress)
                // Increments the load count, so a first load yields 1; the lock is held through
                // the downloads.
                setLocal(local + (id to localOf(resource, parts, (local[id]?.loadCount ?: 0) + 1)))
            } catch (e: Exception) {
                // Reports the failure to the listener and then rethrows it to the caller.
                downloadProgress.setFinalTransmissionStatus(false, e.message)
                throw e
            }
            downloadProgress.setFinalTransmissionStatus(true, null)
        }
    }

    override fun loadAsync(id: String, downloadProgress: DownloadProgress) {
        synchronized(lock) {
            // With nothing to download, the load runs on the caller's thread and the final status
            // arrives before loadAsync returns; an unknown id throws here as well.
            if (outdatedParts(externalResource(id)).isEmpty()) return load(id, downloadProgress)
        }
        // runCatching swallows the exception, so a failed async load is seen only through
        // setFinalTransmissionStatus(false, ...).
        executor.execute { runCatching { load(id, downloadProgress) } }
    }

    override fun unload(id: String) {
        synchronized(lock) {
            val resource = local[id] ?: throw IllegalArgumentException("Unknown resource id: $id")
            // The count never drops below 0, and the entry stays even at 0. Because loadCount
            // takes part in equality, a change rewrites the file and notifies the listener.
            setLocal(local + (id to resource.copy(loadCount = maxOf(0, resource.loadCount - 1))))
        }
    }

    override fun silentlyAutoUpdateResources(
        checkIntervalSeconds: Long,
        updateFilter: KPredicate<LocalResource>,
        onChange: Runnable
    ) {
        synchronized(lock) {
            // cancel(false) lets a check already running finish.
            autoUpdate?.cancel(false)
            autoUpdate = null
            // A zero or negative interval only stops auto-update.
            if (checkIntervalSeconds <= 0) return
            // The first check runs one interval after scheduling. runCatching keeps a failing
            // check from ending the schedule, since an exception would stop all further runs.
            autoUpdate = executor.scheduleWithFixedDelay({
                runCatching { if (update(updateFilter)) onChange.run() }
            }, checkIntervalSeconds, checkIntervalSeconds, TimeUnit.SECONDS)
        }
    }

    /** Fetches the catalogue again and brings each local resource that [filter] picks in line with it. */
    private fun update(filter: KPredicate<LocalResource>): Boolean {
        val ext = fetchExternal()
        synchronized(lock) {
            // setLocal replaces the map, so comparing with this snapshot tells whether any
            // resource changed.
            val before = local
            for (resource in local.values.filter { filter.test(it) }) {
                val current = ext[resource.id] ?: continue
                // Updates files and metadata but keeps the existing load count.
                setLocal(local + (resource.id to localOf(current, fetchParts(current, NO_PROGRESS), resource.loadCount)))
            }
            return local != before
        }
    }

    private fun externalResource(id: String): ExternalResource =
        (external ?: fetchExternal())[id] ?: throw IllegalArgumentException("Unknown resource id: $id")

    /** Reads the catalogue and keeps a copy of it; when it can't be reached, the copy is used. */
    private fun fetchExternal(): Map<String, ExternalResource> {
        val text = try {
            // Reads the whole response body as text.
            open(catalogueUri).use { it.readAllBytes().decodeToString() }
        } catch (e: java.io.IOException) {
            // Only IOException falls back to the saved copy; with none saved it is rethrown, and a
            // JSON decoding error always propagates.
            if (Files.notExists(externalFile)) throw e
            Files.readString(externalFile)
        }
        val resources = json.decodeFromString<List<ExternalResource>>(text).associateBy { it.id }
        Files.createDirectories(dir)
        // Rewritten even when the text came from this file, so the saved copy is always the last
        // catalogue that was decoded.
        Files.writeString(externalFile, text)
        external = resources
        return resources
    }

    private fun open(uri: URI): InputStream {
        val connection = uri.toURL().openConnection()
        // Compression is only requested with autoDeflate, but a compressed response is unpacked
        // either way according to its Content-Encoding.
        if (autoDeflate) connection.setRequestProperty("Accept-Encoding", "gzip, deflate")
        val input = connection.getInputStream()
        return when (connection.contentEncoding) {
            "gzip" -> GZIPInputStream(input)
            "deflate" -> InflaterInputStream(input)
            else -> input
        }
    }

    private fun outdatedParts(resource: ExternalResource): List<ExternalResourcePart> {
        val have = local[resource.id]?.partsMap.orEmpty()
        // A part is outdated when no local entry records it (null never equals the catalogue
        // value), when its recorded checksum differs ignoring case, or when its file is missing.
        // For example, "AB12" recorded against "ab12" listed counts as current if the file exists.
        return resource.partsMap.values.filter { part ->
            !have[part.id]?.checksumHexValue.equals(part.checksumHexValue, ignoreCase = true) ||
                Files.notExists(dir.resolve(resource.id).resolve(part.id))
        }
    }

    /** Downloads the parts of [resource] that are missing or changed, and drops the parts it no longer lists. */
    private fun fetchParts(resource: ExternalResource, progress: DownloadProgress): List<ExternalResourcePart> {
        // child rejects ids that would leave the local folder.
        val resourceDir = child(dir, resource.id)
        download(outdatedParts(resource), resourceDir, progress)
        // Deletes the files of parts this resource had locally that the catalogue no longer lists.
        local[resource.id]?.partsMap?.keys?.filter { it !in resource.partsMap }?.forEach {
            Files.deleteIfExists(child(resourceDir, it))
        }
        // The full catalogue part list becomes the local one; if download throws, nothing is
        // returned.
        return resource.partsMap.values.toList()
    }

    /** Two passes: parts whose checksum doesn't fit after the first are fetched once more. */
    private fun download(parts: List<ExternalResourcePart>, resourceDir: Path, progress: DownloadProgress) {
        if (parts.isEmpty()) return
        Files.createDirectories(resourceDir)
        var pending = parts
        repeat(2) {
            // Each pass reports the size of just the parts it fetches, so the second pass covers
            // only the retried ones.
            progress.setContentLength(pending.sumOf { it.sizeBytes })
            var transmitted = 0L
            pending = pending.filterNot { part ->
                val tmp = Files.createTempFile(dir, part.id, ".tmp")
                try {
                    // The checksum is taken from the bytes as they arrive, so the file needs no second read.
                    val received = open(catalogueUri.resolve(part.url)).use { input ->
                        Files.newOutputStream(tmp).use { out ->
                            checksum(input, part.checksumAlgorithm) { buffer, n ->
                                out.write(buffer, 0, n)
                                transmitted += n
                                progress.setBytesTransmitted(transmitted)
                            }
                        }
                    }
                    val fits = received.equals(part.checksumHexValue, ignoreCase = true)
                    // Only a matching download replaces the part file; a mismatch leaves any older
                    // file in place.
                    if (fits) Files.move(tmp, child(resourceDir, part.id), StandardCopyOption.REPLACE_EXISTING)
                    fits
                } finally {
                    // After a successful move this does nothing; after a mismatch or failure it
                    // removes the temp file.
                    Files.deleteIfExists(tmp)
                }
            }
            if (pending.isEmpty()) return
        }
        // Reached only when some parts still mismatch after both passes; parts that matched stay
        // moved into place.
        throw IllegalArgumentException("Checksum does not fit for ${pending.joinToString { it.url }}")
    }

    /** Builds the local resources from the folders on disk, taking what the catalogue knows about them. */
    private fun scanFiles(ext: Map<String, ExternalResource>): Map<String, LocalResource> {
        if (!Files.isDirectory(dir)) return emptyMap()
        // Each folder directly under the local folder is taken as one resource id.
        val resourceDirs = Files.list(dir).use { s -> s.filter { Files.isDirectory(it) }.toList() }
        return resourceDirs.associate { resourceDir ->
            val id = resourceDir.fileName.toString()
            val known = ext[id]
            // Sorted so the rebuilt part order does not depend on listing order.
            val files = Files.list(resourceDir).use { s -> s.filter { Files.isRegularFile(it) }.sorted().toList() }
            val parts = files.map { file ->
                val name = file.fileName.toString()
                val knownPart = known?.partsMap?.get(name)
                // Parts the catalogue doesn't know get SHA-256 and an empty URL.
                val algorithm = knownPart?.checksumAlgorithm ?: "SHA-256"
                ExternalResourcePart(name, knownPart?.url ?: "", algorithm, Files.newInputStream(file).use { checksum(it, algorithm) }, Files.size(file))
            }
            // Rebuilt entries start with load count 0.
            id to LocalResource(id, known?.description ?: "", known?.attribution ?: "", known?.keywords ?: emptyList(), parts)
        }
    }

    private fun setLocal(resources: Map<String, LocalResource>) {
        // An unchanged map skips the write and the listener, but the first call writes the file
        // even when the map is empty.
        if (resources == local && Files.exists(localFile)) return
        local = resources
        Files.createDirectories(dir)
        Files.writeString(localFile, json.encodeToString(resources.values.toList()))
        // The listener is called on the calling thread while the lock is held.
        onResourceMapChange?.accept(resources)
    }

    /** [parent] resolved against [name], which must name an entry directly inside [parent]. */
    private fun child(parent: Path, name: String): Path {
        val base = parent.toAbsolutePath().normalize()
        val resolved = base.resolve(name).normalize()
        // Rejects names that normalise away from a direct child. "../x" resolves above base, "a/b"
        // has base/a as parent, and "." resolves to base itself.
        require(resolved.parent == base && resolved.fileName.toString() == name) { "Invalid id: $name" }
        return parent.resolve(name)
    }

    private fun localOf(resource: ExternalResource, parts: List<ExternalResourcePart>, loadCount: Int) =
        LocalResource(resource.id, resource.description, resource.attribution, resource.keywords, parts, loadCount)

    private companion object {
        val NO_PROGRESS = object : DownloadProgress {
            override fun setContentLength(contentLength: Long) {}
            override fun setBytesTransmitted(bytesTransmitted: Long) {}
            override fun setFinalTransmissionStatus(ok: Boolean, message: String?) {}
        }

        /** The hex checksum in [algorithm] of all that [input] holds; [onBlock] is handed each block read. */
        fun checksum(input: InputStream, algorithm: String, onBlock: (ByteArray, Int) -> Unit = { _, _ -> }): String {
            val digest = MessageDigest.getInstance(algorithm)
            // The buffer is reused between reads, so onBlock must use the first n bytes before it
            // returns.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
                onBlock(buffer, n)
            }
            // HexFormat.of() gives lowercase hex; callers compare checksums ignoring case.
            return HexFormat.of().formatHex(digest.digest())
        }
    }
}
