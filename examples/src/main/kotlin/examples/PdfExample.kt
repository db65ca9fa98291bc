/*
 * Renders a small PDF with two renderer factories and writes every result to
 * examples/target/pdf-example. For each factory, main first feeds it bytes that are not a PDF and
 * prints the IllegalArgumentException it catches. It then calls render once with PNG and once with
 * JPEG at 0.8. render draws each page in every rotation fitted into 240 x 240, then one cut-out
 * viewport of page 1. For each image it prints the sizes and the colour of one pixel read by
 * rgbAt, and it disposes every image and the renderer once they are written.
 */
package examples

import de.zalrarix.core.pdf.PDFImage
import de.zalrarix.core.pdf.PDFImageFormat
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.PDFPageRotation
import de.zalrarix.core.pdf.PDFSize
import de.zalrarix.core.pdf.PDFViewport
import de.zalrarix.core.pdf.asImageBitmap
import de.zalrarix.core.pdf.icepdf.PDFPageRendererFactoryICEPdfImpl
import de.zalrarix.core.pdf.windatapdf.PDFImageImpl
import de.zalrarix.core.pdf.windatapdf.PDFPageRendererFactoryWinDataPdfImpl
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlinx.coroutines.runBlocking

/**
 * Renders the pages of a small PDF with both backends (ICEpdf, and WinDataPdf on its stand-in
 * library from stubs/windatapdf) and writes the images to target/pdf-example.
 */
fun main() = runBlocking {
    val out = Path.of("examples/target/pdf-example").createDirectories()
    val pdf = samplePdfBytes()
    out.resolve("sample.pdf").writeBytes(pdf)
    // The system property windatapdf.library overrides this default path to the native library.
    val library = Path.of(System.getProperty("windatapdf.library", "stubs/windatapdf/target/libWinDataPdfJni.so"))
    val factories = listOf(PDFPageRendererFactoryICEPdfImpl(), PDFPageRendererFactoryWinDataPdfImpl(library))
    for (factory in factories) {
        // The name prefixes every output file, such as icepdf-p1-viewport.png.
        val name = if (factory is PDFPageRendererFactoryICEPdfImpl) "icepdf" else "windatapdf"
        println("== ${factory.factoryProviderName}")
        try {
            // If create returns instead of throwing, nothing is printed for this check.
            factory.create("plain text".encodeToByteArray(), PDFPageRendererConfig())
        } catch (e: IllegalArgumentException) {
            println("bytes that are no PDF: refused (${e.message})")
        }
        render(factory, name, pdf, PDFPageRendererConfig(PDFImageFormat.PNG), out)
        render(factory, name, pdf, PDFPageRendererConfig(PDFImageFormat.JPEG, 0.8), out)
    }
    println("images in ${out.toAbsolutePath()}")
}

private suspend fun render(factory: PDFPageRendererFactory, name: String, pdf: ByteArray, config: PDFPageRendererConfig, out: Path) {
    // The !! throws if the factory returns null for the sample PDF.
    val renderer = factory.create(pdf, config)!!
    val ext = config.imageFormat.name.lowercase()
    println("${config.imageFormat}: ${renderer.numberOfPages} pages")
    val fit = PDFSize(240.0, 240.0)
    for (page in 0 until renderer.numberOfPages) {
        for (rotation in PDFPageRotation.entries) {
            val image = renderer.renderToImage(page, fit, rotation)
            // Pages are counted from 1 in file names, and each rotation adds its rotationAngle.
            val file = out.resolve("$name-p${page + 1}-${rotation.rotationAngle}.$ext")
            file.writeBytes(image.asEncodedImageBytes())
            println("  page ${page + 1} ${rotation.name}: intrinsic ${renderer.intrinsicPageSize(page, rotation)}, " +
                "fitted ${image.width}x${image.height}, pixel at (1/4, 1/2) ${rgbAt(image, image.width / 4, image.height / 2)}, ${file.fileName}")
            // Each image is disposed once it is written and printed.
            image.dispose()
        }
    }
    // The print below reads these values as x 100, y 20 and size 120 x 80 on page 1.
    val detail = renderer.renderToImage(0, fit, PDFPageRotation.NONE, PDFViewport(100.0, 20.0, 120.0, 80.0))
    out.resolve("$name-p1-viewport.$ext").writeBytes(detail.asEncodedImageBytes())
    val bitmap = if (detail is PDFImageImpl) detail.asImageBitmap() else detail.asImageBitmap()
    println("  viewport (100, 20, 120 x 80): ${detail.width}x${detail.height}, as ImageBitmap ${bitmap.width}x${bitmap.height}")
    detail.dispose()
    renderer.dispose()
}

private suspend fun rgbAt(image: PDFImage, x: Int, y: Int): String {
    // The buffer holds three bytes per pixel, and the offsets 0, 1 and 2 give each channel's place
    // within a pixel.
    val rgb = image.getRawPixelColors(ByteArray(image.width * image.height * 3), 0, 1, 2)!!
    // Row-major index: for a 240 x 180 image, x = 60 and y = 90 give (90 × 240 + 60) × 3 = 64980.
    val i = (y * image.width + x) * 3
    return "#%02x%02x%02x".format(rgb[i], rgb[i + 1], rgb[i + 2])
}
