// Stand-in for the IDE platform: the open editors of a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class OpenFileDescriptor(val project: Project, val file: VirtualFile)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}

/** Opening and closing publish [FileEditorManagerListener] events on the project's bus. */
class FileEditorManager(private val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()

    @Volatile
    var selectedTextEditor: Editor? = null
        private set

    val openFiles: Array<VirtualFile>
        get() = editors.keys.toTypedArray()

    /** Opens an editor on the file's document, or reuses the open one, and selects it; null for a directory. */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val file = descriptor.file
        val editor = editors[file] ?: Editor(FileDocumentManager.getInstance().getDocument(file) ?: return null).also {
            editors[file] = it
            project.service<EditorHistoryManager>().fileOpened(file)
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        }
        selectedTextEditor = editor
        return editor
    }

    fun closeFile(file: VirtualFile) {
        val editor = editors.remove(file) ?: return
        if (selectedTextEditor === editor) selectedTextEditor = editors.values.firstOrNull()
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }
}
