package com.pelvevan

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.pelvevan.ui.WindowWrapper
import org.jetbrains.skia.Image

/**
 * The window icon [name], a picture on the class path.
 */
fun getIcon(name: String): Painter {
    val bytes = checkNotNull(Thread.currentThread().contextClassLoader.getResourceAsStream(name)) { "No icon $name" }
        .use { it.readAllBytes() }
    return BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}

/**
 * The window's placement as the app's window frame sees it.
 */
fun WindowState.toWindowWrapper(): WindowWrapper = WindowWrapper(placement = { placement }, setPlacement = { placement = it })

var WindowState.isMaximized: Boolean
    get() = placement == WindowPlacement.Maximized
    set(value) {
        placement = if (value) WindowPlacement.Maximized else WindowPlacement.Floating
    }
