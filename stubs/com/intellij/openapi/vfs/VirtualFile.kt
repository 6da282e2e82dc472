// Stand-in for the IDE platform: files on this machine's disk.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path

/** A file or directory at [nioPath]; two are equal when their paths are. */
class VirtualFile(private val nioPath: Path) {
    val name: String
        get() = nioPath.fileName.toString()

    val path: String
        get() = nioPath.toString()

    val url: String
        get() = "file://$path"

    val extension: String?
        get() = name.substringAfterLast('.', "").ifEmpty { null }

    val isDirectory: Boolean
        get() = Files.isDirectory(nioPath)

    fun toNioPath(): Path = nioPath

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    /** Writes [content] to disk; the file's document, if loaded, is reloaded. */
    fun setBinaryContent(content: ByteArray) {
        // No write action is required, unlike the platform's VirtualFile.
        Files.write(nioPath, content)
        FileDocumentManager.getInstance().reloadFromDisk(this)
    }

    override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath

    override fun hashCode() = nioPath.hashCode()

    override fun toString() = url
}

object VfsUtil {
    @JvmStatic
    fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray())
}

class LocalFileSystem private constructor() {
    fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file.toAbsolutePath().normalize()) else null

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}
