// Stand-in for the IDE platform: the options of a project opening.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

/**
 * Holds only the project, none of the platform task's other options.
 */
class OpenProjectTask private constructor(val project: Project?) {
    fun withProject(project: Project) = OpenProjectTask(project)

    companion object {
        @JvmStatic
        fun build() = OpenProjectTask(null)
    }
}
