package de.zalrarix.core.pdf.icepdf

import de.zalrarix.core.pdf.PDFPageRenderer
import de.zalrarix.core.pdf.PDFPageRendererConfig
import org.icepdf.core.pobjects.Document

/**
 * Opens the PDF document in [pdfBytes] with ICEpdf; null if ICEpdf cannot read it.
 */
internal fun createPageRendererFor(pdfBytes: ByteArray, pdfPageRendererConfig: PDFPageRendererConfig): PDFPageRenderer? =
    try {
        val document = Document()
        document.setByteArray(pdfBytes, 0, pdfBytes.size, null)
        PDFPageRendererImpl(document, pdfPageRendererConfig)
    } catch (e: Exception) {
        null
    }
