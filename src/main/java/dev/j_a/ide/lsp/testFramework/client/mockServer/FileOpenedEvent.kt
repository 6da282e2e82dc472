package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport

/**
 * Pairs an opened VirtualFile with the LanguageServerStarter that came with it.
 */
internal data class FileOpenedEvent(val file: VirtualFile, val serverStarter: LanguageServerSupport.LanguageServerStarter)
