// Stand-in for the IDE platform: work that plugins run when a project opens, found through java.util.ServiceLoader.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
