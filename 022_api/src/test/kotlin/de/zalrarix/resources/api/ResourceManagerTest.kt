/*
 * Exercises ResourceManagerImpl against a real HTTP file server on a loopback port, serving a
 * catalogue written into a temporary folder. Each test writes the catalogue with catalogue(),
 * drives the manager, and then checks the part files in the local temp folder, the persisted local
 * list and load counts. The server and both folders are removed after each test. Part checksums
 * are SHA-256 of the part text, except where a test asks for a wrong one.
 */
package de.zalrarix.resources.api

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.SimpleFileServer
import de.zalrarix.resources.api.local.LocalResource
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ResourceManagerTest {
    private val served: Path = createTempDirectory("catalogue")
    private val localDir: Path = createTempDirectory("local")
    /**
     * Port 0 lets the system pick a free port, which the manager's URL reads back from
     * server.address.
     */
    private val server: HttpServer = SimpleFileServer.createFileServer(
        InetSocketAddress("127.0.0.1", 0), served, SimpleFileServer.OutputLevel.NONE
    ).also { it.start() }
    /**
     * Uses the default autoDeflate setting.
     */
    private val manager = ResourceManagerFactoryImpl().create(
        "http://127.0.0.1:${server.address.port}/${ResourceManager.EXTERNAL_RESOURCES_FILE_NAME}", localDir.toString()
    )

    @AfterTest
    fun stop() {
        server.stop(0)
        served.toFile().deleteRecursively()
        localDir.toFile().deleteRecursively()
    }

    /** Serves [resources] (id to part file name to content) as the catalogue; [badChecksum] lists parts given a wrong one. */
    private fun catalogue(resources: Map<String, Map<String, String>>, badChecksum: Set<String> = emptySet()) {
        val entries = resources.map { (id, parts) ->
            val partsJson = parts.map { (name, content) ->
                served.resolve("$id-$name").writeText(content)
                // "00" cannot match a 64-digit SHA-256 hex value, so such a part fails in both
                // download passes.
                val sha = if (name in badChecksum) "00" else
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()))
                """{"id":"$name","url":"$id-$name","checksumAlgorithm":"SHA-256","checksumHexValue":"$sha","sizeBytes":${content.length}}"""
            }
            """{"id":"$id","description":"d $id","attribution":"a","keywords":["k"],"parts":[${partsJson.joinToString(",")}]}"""
        }
        served.resolve(ResourceManager.EXTERNAL_RESOURCES_FILE_NAME).writeText("[${entries.joinToString(",")}]")
    }

    @Test
    fun synchronizeLoadLoadAsyncAndUnload() {
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha"), "charts" to mapOf("c.txt" to "chart data")))
        manager.synchronize()
        // No local list and no resource folders yet, so the rebuilt list is empty; the catalogue
        // copy is still saved.
        assertTrue(manager.getLocalResourcesMap().isEmpty())
        assertTrue(localDir.resolve(ResourceManager.EXTERNAL_RESOURCES_FILE_NAME).exists())

        manager.load("airspace")
        assertEquals("alpha", localDir.resolve("airspace/a.txt").readText())
        assertTrue(localDir.resolve(ResourceManager.LOCAL_RESOURCES_FILE_NAME).readText().contains("\"a.txt\""))
        assertEquals(1, manager.getLocalResourcesMap().getValue("airspace").loadCount)

        val done = CountDownLatch(1)
        var bytes = 0L
        var status: Boolean? = null
        manager.loadAsync("charts", object : DownloadProgress {
            override fun setContentLength(contentLength: Long) {}
            override fun setBytesTransmitted(bytesTransmitted: Long) { bytes = bytesTransmitted }
            override fun setFinalTransmissionStatus(ok: Boolean, message: String?) { status = ok; done.countDown() }
        })
        // The part is missing, so the load runs on the manager's thread; the latch waits for its
        // final status.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(true, status)
        // "chart data" is 10 bytes, all read in one block.
        assertEquals(10L, bytes)
        assertEquals("chart data", localDir.resolve("charts/c.txt").readText())

        manager.load("airspace")
        manager.unload("airspace")
        // Load raises the count from 1 to 2 and unload lowers it back to 1.
        assertEquals(1, manager.getLocalResourcesMap().getValue("airspace").loadCount)
    }

    @Test
    fun synchronizeRebuildsTheLocalListFromFilesOnDisk() {
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha")))
        manager.load("airspace")
        // Removing the saved list makes the next synchronize rebuild it from the folders.
        Files.delete(localDir.resolve(ResourceManager.LOCAL_RESOURCES_FILE_NAME))

        val fresh = ResourceManagerFactoryImpl().create(
            "http://127.0.0.1:${server.address.port}/${ResourceManager.EXTERNAL_RESOURCES_FILE_NAME}", localDir.toString()
        )
        fresh.synchronize()
        val rebuilt = fresh.getLocalResourcesMap().getValue("airspace")
        // Equal because the rebuilt parts take URL and algorithm from the catalogue and checksum
        // and size from the files.
        assertEquals(manager.getLocalResourcesMap().getValue("airspace").parts, rebuilt.parts)
    }

    @Test
    fun wrongChecksumAndUnknownIdAreRefused() {
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha")), badChecksum = setOf("a.txt"))
        var passes = 0
        val progress = object : DownloadProgress {
            // setContentLength is called once per download pass, so this counts passes.
            override fun setContentLength(contentLength: Long) { passes++ }
            override fun setBytesTransmitted(bytesTransmitted: Long) {}
            override fun setFinalTransmissionStatus(ok: Boolean, message: String?) { assertFalse(ok) }
        }
        assertFailsWith<IllegalArgumentException> { manager.load("airspace", progress) }
        assertEquals(2, passes)
        // The mismatched download was left in its temp file and deleted, never moved into place.
        assertFalse(localDir.resolve("airspace/a.txt").exists())
        assertTrue(manager.getLocalResourcesMap().isEmpty())

        assertFailsWith<IllegalArgumentException> { manager.load("nothing") }
        // loadAsync checks the id on the caller's thread, so it throws at once.
        assertFailsWith<IllegalArgumentException> { manager.loadAsync("nothing", progress) }
        assertFailsWith<IllegalArgumentException> { manager.unload("nothing") }
    }

    @Test
    fun purgeRemovesWhatTheCatalogueNoLongerLists() {
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha", "b.txt" to "beta"), "charts" to mapOf("c.txt" to "chart")))
        manager.load("airspace")
        manager.load("charts")
        // The new catalogue drops b.txt and the whole charts resource.
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha")))
        localDir.resolve("stray.bin").writeText("x")

        manager.purgeLocalResources()
        assertTrue(localDir.resolve("airspace/a.txt").exists())
        assertFalse(localDir.resolve("airspace/b.txt").exists())
        // The charts folder goes too, once its only file is deleted in the reversed walk.
        assertFalse(localDir.resolve("charts").exists())
        assertFalse(localDir.resolve("stray.bin").exists())
        assertEquals(setOf("airspace"), manager.getLocalResourcesMap().keys)
        assertEquals(setOf("a.txt"), manager.getLocalResourcesMap().getValue("airspace").partsMap.keys)
    }

    @Test
    fun autoUpdatePicksUpAChangedCatalogue() {
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha"), "charts" to mapOf("c.txt" to "chart")))
        manager.load("airspace")
        manager.load("charts")
        val told = mutableListOf<Map<String, LocalResource>>()
        manager.setOnResourceMapChange(object : KConsumer<Map<String, LocalResource>> {
            override fun accept(t: Map<String, LocalResource>) { told += t }
        })
        catalogue(mapOf("airspace" to mapOf("a.txt" to "alpha 2"), "charts" to mapOf("c.txt" to "chart 2")))

        val changed = CountDownLatch(1)
        // Checks every second, and updates only airspace.
        manager.silentlyAutoUpdateResources(1, object : KPredicate<LocalResource> {
            override fun test(t: LocalResource) = t.id == "airspace"
        }) { changed.countDown() }
        assertTrue(changed.await(10, TimeUnit.SECONDS))
        // An interval of 0 cancels auto-update, so no later run changes the files being checked.
        manager.silentlyAutoUpdateResources(0, object : KPredicate<LocalResource> {
            override fun test(t: LocalResource) = true
        }) {}

        assertEquals("alpha 2", localDir.resolve("airspace/a.txt").readText())
        // The filter left charts out, so its old content stays.
        assertEquals("chart", localDir.resolve("charts/c.txt").readText())
        // The update keeps the load count from the earlier load.
        assertEquals(1, manager.getLocalResourcesMap().getValue("airspace").loadCount)
        assertTrue(told.isNotEmpty())
    }
}
