// Stand-in for the IDE platform: a project rooted in a folder on this machine's disk.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project internal constructor(val name: String, val basePath: String?) : ComponentManager() {
    @Volatile
    var isOpen = false
        internal set

    @Volatile
    var isDisposed = false
        internal set

    override fun toString() = "Project($name, $basePath)"
}
