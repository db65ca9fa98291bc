package com.pelvevan.ui.menu.components.setup

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A file chosen in the system's file dialog and handed to [read] as text; [fileError] holds the
 * reader's own message when it refuses the file.
 */
class LoadFileComponentModel(
    private val title: String,
    private val extension: String,
    private val read: (String) -> Unit,
) {
    val filePath = MutableStateFlow("")
    val fileError = MutableStateFlow<String?>(null)

    fun openFileDialog() {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
            setFilenameFilter { _, name -> name.endsWith(".$extension") }
            isVisible = true
        }
        dialog.file?.let { load(File(dialog.directory, it)) }
    }

    fun load(file: File) {
        filePath.value = file.path
        fileError.value = runCatching { read(file.readText()) }.exceptionOrNull()?.let { it.message ?: it.toString() }
    }
}
