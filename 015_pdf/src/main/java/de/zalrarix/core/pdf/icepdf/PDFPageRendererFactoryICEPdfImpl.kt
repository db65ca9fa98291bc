package de.zalrarix.core.pdf.icepdf

import de.zalrarix.core.files.isPDF
import de.zalrarix.core.pdf.PDFPageRenderer
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The actual factory implementation, consuming a ByteArray containing the bytes of a PDF
 * document to create a PDF page renderer using the ICEpdf rendering engine.
 *
 * Any created instance of [PDFPageRenderer] must be released by calling
 * [PDFPageRendererCore.dispose] once no longer needed.
 */
class PDFPageRendererFactoryICEPdfImpl : PDFPageRendererFactory {

    override val factoryProviderName = "ICEPdf"

    override suspend fun create(
        pdfBytes: ByteArray,
        pdfPageRendererConfig: PDFPageRendererConfig
    ): PDFPageRenderer? {
        // Checked before switching dispatchers, so bytes that fail isPDF throw
        // IllegalArgumentException in the caller's context without being parsed.
        require(pdfBytes.isPDF()) { "Bytes don't seem to contain a valid PDF document." }
        // Parsing runs on Dispatchers.Default and may yield null instead of a renderer.
        return withContext(Dispatchers.Default) { createPageRendererFor(pdfBytes, pdfPageRendererConfig) }
    }

}
