// Stand-in for the IDE platform: directories and files of a project, as PSI.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class PsiDirectory internal constructor(val project: Project, val virtualFile: VirtualFile) {
    /** Makes an empty file named [name] in this directory; fails when one exists. */
    fun createFile(name: String): PsiFile =
        PsiFile(project, VirtualFile(Files.createFile(virtualFile.toNioPath().resolve(name))))
}

class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile) {
    val name: String
        get() = virtualFile.name

    fun delete() = Files.delete(virtualFile.toNioPath())
}

class PsiManager(private val project: Project) {
    fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.service()
    }
}
