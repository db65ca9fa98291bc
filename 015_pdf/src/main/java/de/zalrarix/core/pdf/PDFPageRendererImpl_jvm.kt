package de.zalrarix.core.pdf

import androidx.compose.ui.graphics.ImageBitmap
import de.zalrarix.compose.images.internal.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- SUPPORT FOR JVM ONLY OPERATIONS ---

/**
 * Returns an [ImageBitmap] presenting the rendered PDF page content.
 */
suspend fun PDFImage.asImageBitmap(): ImageBitmap {
    // Smart cast; a PDFImage that is not a PDFImageJVM throws ClassCastException here.
    this as PDFImageJVM
    val bufferedImage = asBufferedImage()
    return withContext(Dispatchers.Default) { toComposeImageBitmap(bufferedImage) }
}
