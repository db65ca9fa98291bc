package de.zalrarix.core.pdf.windatapdf

import de.zalrarix.core.pdf.PDFPageRenderer
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory

import java.nio.file.Path

/**
 * Windows DataPdf (WinRT) backend – [PDFPageRendererFactory] implementation.
 *
 * Uses the "Windows.Data.Pdf" WinRT API via a JNI library.
 *
 * The native library is loaded once and shared across all factory instances.
 *
 * @param dllPath Optional explicit path to the native library.
 */
class PDFPageRendererFactoryWinDataPdfImpl(
    private val dllPath: Path? = null
) : PDFPageRendererFactory {

    override val factoryProviderName: String = "Windows.Data.Pdf / WinRT (JNI)"

    init {
        loadLibraryOnce(dllPath)
    }

    override suspend fun create(
        pdfBytes: ByteArray,
        pdfPageRendererConfig: PDFPageRendererConfig
    ): PDFPageRenderer {
        // The renderer owns this handle and closes it in its dispose.
        val docHandle = WinDataPdfJni.nativeOpenDocument(pdfBytes)
        return PDFPageRendererImpl(docHandle, pdfPageRendererConfig)
    }

    companion object {
        /** Tracks whether [WinDataPdfJni.load] has already been called. */
        @Volatile
        private var loaded = false

        /**
         * Synchronized, so concurrent first constructions load only once. The first caller's
         * dllPath wins, and later paths are ignored.
         */
        @Synchronized
        private fun loadLibraryOnce(dllPath: Path?) {
            if (!loaded) {
                WinDataPdfJni.load(dllPath)
                // Set only after load returns, so a failed load is retried by the next instance.
                loaded = true
            }
        }

        /**
         * Returns `true` if the host OS name indicates Windows.
         */
        fun isSupported(): Boolean =
            System.getProperty("os.name").lowercase().contains("win")
    }
}
