// Stand-in for the IDE platform: the stand-in keeps no indexes, so they are always ready.
package com.intellij.testFramework

import com.intellij.openapi.project.Project

object IndexingTestUtil {
    @Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
    suspend fun suspendUntilIndexesAreReady(project: Project) {
    }
}
