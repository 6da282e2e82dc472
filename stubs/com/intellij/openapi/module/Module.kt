// Stand-in for the IDE platform: a module of a project and its source roots.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Module internal constructor(val name: String, val project: Project) {
    val sourceRoots = CopyOnWriteArrayList<VirtualFile>()
}
