// Stand-in for the IDE platform: one document a file, loaded from disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory) null else documents.computeIfAbsent(file) { Document(String(file.contentsToByteArray())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    /** Called when [file] was saved: its loaded document takes the new content. */
    internal fun reloadFromDisk(file: VirtualFile) {
        documents[file]?.setText(String(file.contentsToByteArray()))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().service()
    }
}
