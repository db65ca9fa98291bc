package de.zalrarix.core.pdf.windatapdf

import java.nio.file.Path

/**
 * The JNI bindings of the native WinDataPdf library (Windows.Data.Pdf on Windows; on Linux the
 * stand-in built from stubs/windatapdf).
 * Rotations are clockwise degrees; sizes are PDF points; rendered pages come back as PNG bytes.
 */
object WinDataPdfJni {
    /** Loads the native library from [path], or by its name from java.library.path. */
    fun load(path: Path?) {
        if (path != null) System.load(path.toAbsolutePath().toString())
        else System.loadLibrary("WinDataPdfJni")
    }

    @JvmStatic
    external fun nativeOpenDocument(pdfBytes: ByteArray): Long

    @JvmStatic
    external fun nativeGetPageCount(docHandle: Long): Int

    /** Width and height of the page after its own and the user's rotation. */
    @JvmStatic
    external fun nativeGetIntrinsicPageSize(docHandle: Long, pageIndex: Int, rotation: Int): DoubleArray

    /**
     * Renders the region (vpX, vpY, vpW, vpH) of the page, fitted to the image size, onto an image
     * of imageWidth x imageHeight over the background colour; returns it as PNG bytes.
     */
    @JvmStatic
    external fun nativeRenderPage(
        docHandle: Long, pageIndex: Int, rotation: Int,
        imageWidth: Int, imageHeight: Int,
        vpX: Double, vpY: Double, vpW: Double, vpH: Double,
        red: Int, green: Int, blue: Int
    ): ByteArray

    @JvmStatic
    external fun nativeCloseDocument(docHandle: Long)
}
