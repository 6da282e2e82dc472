// Stand-in for the IDE platform: makes, opens and closes projects.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Path
import java.util.ServiceLoader
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job

class ProjectManagerEx {
    suspend fun newProjectAsync(file: Path, options: OpenProjectTask): Project =
        Project(file.fileName.toString(), file.toString())

    /** Opens the project that [options] names, or a new one, and runs the [ProjectActivity] items on the class path. */
    suspend fun openProject(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
        val project = options.project ?: newProjectAsync(projectStoreBaseDir, options)
        project.isOpen = true
        ServiceLoader.load(ProjectActivity::class.java).forEach { it.execute(project) }
        return project
    }

    /** Closes and disposes [project]: the coroutine scope of its services ends. */
    suspend fun forceCloseProjectAsync(project: Project, save: Boolean = false): Boolean {
        // Nothing is saved; save is ignored, unlike the platform.
        project.isOpen = false
        project.serviceScope.coroutineContext.job.cancelAndJoin()
        project.isDisposed = true
        return true
    }

    companion object {
        @JvmStatic
        fun getInstanceEx(): ProjectManagerEx = ApplicationManager.getApplication().service()
    }
}
