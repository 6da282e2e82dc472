/*
 * Helpers and test doubles shared by the tests of this package. It offers a document fixture for a
 * PSI file and a mock server whose completion answers at once while its hover waits until
 * cancelled. It also has descriptors with the different constructor shapes that the descriptor
 * fixture must handle, and a descriptor whose launcher creation always throws.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.testFixture
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.CustomLanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerDescriptor
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** The document of the file, as a plugin's test gets it. */
fun TestFixture<PsiFile>.documentFixture(): TestFixture<Document> = testFixture {
    // Depends on the PSI file fixture and fails with IllegalStateException if the file has no
    // document. Its teardown does nothing.
    initialized(checkNotNull(FileDocumentManager.getInstance().getDocument(init(this@documentFixture).virtualFile))) {}
}

/** A plugin's own mock: answers completion at once, and hover only when cancelled. */
class CompletingMockServer(scope: CoroutineScope) : BaseMockLanguageServer(scope) {
    /**
     * Completed when hover starts, so a test can wait until the response is pending before it
     * cancels.
     */
    val hoverStarted = CompletableFuture<Unit>()

    /**
     * Answers with one item labelled "from-mock", on the left side of the Either.
     */
    override fun completion(position: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>?> =
        cancellableResponse { Either.forLeft(listOf(CompletionItem("from-mock"))) }

    /**
     * Never returns by itself: awaitCancellation suspends until the response is cancelled, e.g.
     * when the mock's scope is cancelled.
     */
    override fun hover(params: HoverParams): CompletableFuture<Hover?> = cancellableResponse {
        hoverStarted.complete(Unit)
        awaitCancellation()
    }
}

/**
 * Takes the project, support and scope, and names the server interface and CompletingMockServer as
 * the mock class.
 */
class CompletingDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, CompletingMockServer>(
        project, serverSupport, scope, LanguageServer::class.java, CompletingMockServer::class.java,
    ) {
    /**
     * Adds a hover provider to the capabilities it receives and leaves the rest unchanged.
     */
    override fun customize(capabilities: ServerCapabilities) {
        capabilities.setHoverProvider(true)
    }
}

/**
 * Has no constructor parameters and creates its own scope with a SupervisorJob, so the failure of
 * one child does not cancel the others.
 */
class NoArgMockServer : BaseMockLanguageServer(CoroutineScope(SupervisorJob()))

/**
 * Like CompletingDescriptor, but it builds NoArgMockServer.
 */
class NoArgDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, NoArgMockServer>(
        project, serverSupport, scope, LanguageServer::class.java, NoArgMockServer::class.java,
    )

/**
 * Takes no scope and creates its own with a SupervisorJob.
 */
class SupportOnlyDescriptor(project: Project, serverSupport: LanguageServerSupport) :
    MockServerDescriptor(project, serverSupport, CoroutineScope(SupervisorJob()))

/**
 * Takes no support and always uses a new one with id "own".
 */
class ProjectOnlyDescriptor(project: Project) :
    MockServerDescriptor(project, MockLanguageServerSupport("own"), CoroutineScope(SupervisorJob()))

/** A plugin's descriptor whose server can't be started. */
class FailingDescriptor(project: Project, serverSupport: LanguageServerSupport) :
    CustomLanguageServerDescriptor<LanguageServer>(project, serverSupport, LanguageServer::class.java) {
    /**
     * Accepts every file, so any opened file asks for this server.
     */
    override fun isSupported(file: VirtualFile) = true

    /**
     * Throws instead of returning a launcher, so every start attempt fails with "no server here".
     */
    override fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String) -> Unit,
    ): ShutdownAwareLauncher<LanguageServer> = throw IllegalStateException("no server here")
}
