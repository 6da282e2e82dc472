// Stand-in for the IDE platform: directories and files of a project, as PSI.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class PsiDirectory internal constructor(val virtualFile: VirtualFile) {
    /** Makes an empty file named [name] in this directory; fails when one exists. */
    fun createFile(name: String): PsiFile = PsiFile(VirtualFile(Files.createFile(virtualFile.toNioPath().resolve(name))))
}

class PsiFile internal constructor(val virtualFile: VirtualFile) {
    /**
     * No write action needed, unlike the platform's PsiFile.
     */
    fun delete() = Files.delete(virtualFile.toNioPath())
}

/** A project service. */
class PsiManager {
    fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(file) else null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.service()
    }
}
