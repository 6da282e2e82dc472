/*
 * Builds a fixture that creates a "src" directory under the given path, adds it to the module's
 * source roots and yields it as a PSI directory. On teardown, the root is removed from the module
 * again.
 */
package dev.j_a.ide.lsp.testFramework.compatibility

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.testFixture
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.annotations.TestOnly

/**
 * A source directory under the path, made a source root of the module.
 */
@TestOnly
fun TestFixture<Module>.sourceRootFixture(pathFixture: TestFixture<Path>): TestFixture<PsiDirectory> = testFixture {
    val module = init(this@sourceRootFixture)
    val directory = Files.createDirectories(init(pathFixture).resolve("src"))
    // This lookup fails with IllegalStateException if the virtual file system cannot find the
    // directory just created on disk.
    val root = checkNotNull(LocalFileSystem.getInstance().findFileByNioFile(directory))
    module.sourceRoots += root
    initialized(checkNotNull(PsiManager.getInstance(module.project).findDirectory(root))) {
        // This teardown step removes only the root from the module and does not delete the
        // directory.
        module.sourceRoots -= root
    }
}
