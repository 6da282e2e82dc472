/*
 * An in-memory LSP server for tests that acts as its own text document and workspace service. The
 * server returns the capabilities in serverCapabilities from initialize and counts down latches in
 * initialized and shutdown, so test threads can block on those lifecycle steps. connect must run
 * before subclasses use remoteClient. Opened document URIs are tracked so that unbalanced open,
 * change or close notifications log a warning with a stack trace. Subclasses override handlers and
 * can route slow replies through cancellableResponse so they run in testScope.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.lspCoreLogger
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** In memory LanguageServer. Use serverCapabilities to specify which capabilities your mock server has. */
@Suppress("TooManyFunctions", "EmptyFunctionBlock")
public open class BaseMockLanguageServer(
    public val testScope: CoroutineScope,
) : LanguageServer, TextDocumentService, WorkspaceService {

    /** Defines which capabilities the mock server has. */
    @Volatile
    public var serverCapabilities: ServerCapabilities = createDefaultMockServerCapabilities()

    /**
     * Proxy back to the client, set only by connect; reading it before connect throws
     * UninitializedPropertyAccessException.
     */
    @Suppress("PropertyName")
    protected lateinit var remoteClient: LanguageClient

    /**
     * A single count: initialized() releases it once, and any later countDown has no effect.
     */
    private val isInitialized = CountDownLatch(1)
    /**
     * Released by shutdown(), which lets waitForShutdown return.
     */
    private val isShutdown = CountDownLatch(1)

    /**
     * URIs of documents that are currently open, kept in a concurrent set because notifications
     * arrive on launcher threads.
     */
    private val managedUris = CopyOnWriteArraySet<String>()

    public fun connect(remoteClient: LanguageClient) {
        this.remoteClient = remoteClient
    }

    /**
     * Blocks until initialized() has run or the timeout elapses, whichever comes first; the
     * timeout is rounded down to whole milliseconds.
     */
    public fun waitForInitialized(timeout: Duration = TestTimeouts.DEFAULT) {
        isInitialized.await(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    public fun waitForShutdown(timeout: Duration = TestTimeouts.DEFAULT) {
        isShutdown.await(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /**
     * Reads serverCapabilities at call time, so the capabilities must be assigned before the
     * client sends initialize.
     */
    override fun initialize(initializeParams: InitializeParams): CompletableFuture<InitializeResult> {
        return CompletableFuture.completedFuture(InitializeResult(serverCapabilities))
    }

    override fun initialized(params: InitializedParams?) {
        isInitialized.countDown()
    }

    /**
     * Counts down before replying, so a waiting test is released even if the reply is never read.
     */
    override fun shutdown(): CompletableFuture<Any?> {
        isShutdown.countDown()
        return CompletableFuture.completedFuture("shutdown in MockLanguageServer")
    }

    override fun exit() {
    }

    override fun getTextDocumentService(): TextDocumentService {
        return this
    }

    override fun getWorkspaceService(): WorkspaceService {
        return this
    }

    /**
     * add returns false for a URI that is already open, so a second didOpen without didClose logs
     * a warning; the Throwable records where it happened.
     */
    override fun didOpen(params: DidOpenTextDocumentParams) {
        if (!managedUris.add(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is already managed: ${params.textDocument.uri}", Throwable())
        }
    }

    /**
     * Only checks that the document was opened first; the change content is ignored.
     */
    override fun didChange(params: DidChangeTextDocumentParams) {
        if (!managedUris.contains(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is not managed: ${params.textDocument.uri}", Throwable())
        }
    }

    /**
     * remove returns false for an unknown URI, so closing twice or closing an unopened document
     * logs a warning.
     */
    override fun didClose(params: DidCloseTextDocumentParams) {
        if (!managedUris.remove(params.textDocument.uri)) {
            lspCoreLogger.warn("Document is not managed: ${params.textDocument.uri}", Throwable())
        }
    }

    override fun didSave(params: DidSaveTextDocumentParams) {
    }

    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {
    }

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
    }

    /**
     * Returns no workspace edit, so the client applies no extra changes before the file operation.
     */
    override fun willCreateFiles(params: CreateFilesParams): CompletableFuture<WorkspaceEdit?> {
        return CompletableFuture.completedFuture(null)
    }

    override fun didCreateFiles(params: CreateFilesParams) {
    }

    override fun willRenameFiles(params: RenameFilesParams): CompletableFuture<WorkspaceEdit?> {
        return CompletableFuture.completedFuture(null)
    }

    override fun didRenameFiles(params: RenameFilesParams) {
    }

    override fun willDeleteFiles(params: DeleteFilesParams): CompletableFuture<WorkspaceEdit?> {
        return CompletableFuture.completedFuture(null)
    }

    override fun didDeleteFiles(params: DeleteFilesParams) {
    }

    /** Use this if your responses should respect cancellation and disposable. */
    @Suppress("DeferredAsResult")
    protected fun <T> cancellableResponse(responseProvider: suspend () -> T?): CompletableFuture<T?> {
        // The provider runs as a child of testScope, so cancelling that scope also cancels the
        // response.
        return testScope.async { responseProvider() }.asCompletableFuture()
    }
}
