// Stand-in for the IDE platform: the files a project's editors have shown.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class EditorHistoryManager {
    private val files = CopyOnWriteArrayList<VirtualFile>()

    val fileList: List<VirtualFile>
        get() = files.toList()

    internal fun fileOpened(file: VirtualFile) {
        files.remove(file)
        files += file
    }

    fun removeFile(file: VirtualFile) {
        files.remove(file)
    }
}
