// Replacement for the language-client library: starts, watches, syncs and stops the language servers of a project.
package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.lspCoreLogger
import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * One server a support id. Editors' files are handed to the registered supports and synced to the running servers
 * that support them; a server whose connection ends unasked is restarted. Closing the project stops its servers.
 */
class LanguageServerManager(private val project: Project, private val scope: CoroutineScope) {
    private val servers = ConcurrentHashMap<String, Server>()

    /** The files open in editors; guarded by itself, as is what is sent about them. */
    private val openFiles = LinkedHashMap<VirtualFile, OpenFile>()

    init {
        project.messageBus.connect(scope).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = opened(file)

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) = closed(file)
        })
        scope.coroutineContext.job.invokeOnCompletion {
            servers.values.forEach { stopServers(it.descriptor.serverSupport) }
        }
    }

    /** Starts a server for [descriptor] in the background, unless one of its support id runs or starts. */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        val server = Server(descriptor)
        if (servers.putIfAbsent(descriptor.serverSupport.id, server) == null) {
            server.start(restart = false)
        }
    }

    /** The running, initialized servers of the support [id]. */
    fun findServerConfigurations(id: String): List<LanguageServerConfiguration<*>> = listOfNotNull(servers[id]?.configuration)

    /** Sends shutdown and exit to the servers of [support], closes their connections and reports them terminated. */
    fun stopServers(support: LanguageServerSupport) {
        val server = servers.remove(support.id) ?: return
        server.stop()
        publish { serverTerminated(server.descriptor) }
    }

    private fun opened(file: VirtualFile) {
        val starter = LanguageServerSupport.LanguageServerStarter(::ensureServerStarted)
        DefaultLanguageServerSupportRegistry.instance.registered.forEach { it.fileOpened(project, file, starter) }
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        synchronized(openFiles) {
            val openFile = OpenFile(file, document)
            openFiles[file] = openFile
            document.addDocumentListener(openFile)
            servers.values.forEach { it.didOpen(openFile) }
        }
    }

    private fun closed(file: VirtualFile) {
        synchronized(openFiles) {
            val openFile = openFiles.remove(file) ?: return
            openFile.document.removeDocumentListener(openFile)
            servers.values.forEach { it.send(file) { didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(file.url))) } }
        }
    }

    private fun publish(event: LanguageServerManagerListener.() -> Unit) =
        project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC).event()

    private inner class OpenFile(val file: VirtualFile, val document: Document) : DocumentListener {
        var version = 1

        override fun documentChanged(document: Document) = synchronized(openFiles) {
            version++
            val change = DidChangeTextDocumentParams(
                VersionedTextDocumentIdentifier(file.url, version),
                listOf(TextDocumentContentChangeEvent(document.text)),
            )
            servers.values.forEach { it.send(file) { didChange(change) } }
        }
    }

    private inner class Server(val descriptor: LanguageServerDescriptor<*>) {
        @Volatile
        var configuration: LanguageServerConfiguration<*>? = null

        @Volatile
        private var stopped = false

        @Volatile
        private var job: Job? = null

        private var restarts = 0

        /** Tries [MAX_START_ATTEMPTS] times to connect and initialize a server, then gives up. */
        fun start(restart: Boolean) {
            if (stopped) return
            job = scope.launch(Dispatchers.IO) {
                for (attempt in 1..MAX_START_ATTEMPTS) {
                    val ended = AtomicBoolean()
                    var launcher: ShutdownAwareLauncher<*>? = null
                    try {
                        val started = descriptor.createServerLauncher(Client(), { /* the client holds nothing to release */ }) { code, _ ->
                            lspCoreLogger.info("Server process of $descriptor ended with $code")
                            if (ended.compareAndSet(false, true)) launcher?.let { crashed(it) }
                        }
                        launcher = started
                        val listening = started.startListening()
                        withTimeout(INITIALIZE_TIMEOUT) { started.remoteProxy.initialize(initializeParams()).await() }
                        started.remoteProxy.initialized(InitializedParams())
                        val configuration = LanguageServerConfiguration(descriptor, started)
                        synchronized(openFiles) {
                            this@Server.configuration = configuration
                            openFiles.values.forEach(::didOpen)
                        }
                        launch {
                            runCatching { runInterruptible { listening.get() } }
                            ensureActive()
                            if (ended.compareAndSet(false, true)) crashed(started)
                        }
                        publish { if (restart) serverRestarted(configuration) else serverStarted(configuration) }
                        return@launch
                    } catch (e: Exception) {
                        ended.set(true)
                        launcher?.let { RunSafely.runSafely { it.shutdown() } }
                        ensureActive()
                        publish { serverStartFailed(descriptor, attempt, e) }
                    }
                }
                giveUp()
            }
        }

        /** Drops the configuration and starts again, [MAX_RESTARTS] times at most. */
        private fun crashed(launcher: ShutdownAwareLauncher<*>) = scope.launch(Dispatchers.IO) {
            if (stopped) return@launch
            configuration = null
            RunSafely.runSafely { launcher.shutdown() }
            publish { serverCrashed(descriptor) }
            if (++restarts > MAX_RESTARTS) giveUp() else start(restart = true)
        }

        private fun giveUp() {
            servers.remove(descriptor.serverSupport.id, this)
            publish { tooManyStartAttempts(descriptor) }
        }

        fun stop() {
            stopped = true
            job?.cancel()
            val launcher = configuration?.serverLauncher ?: return
            configuration = null
            RunSafely.runSafely { launcher.remoteProxy.shutdown().get(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
            RunSafely.runSafely { launcher.remoteProxy.exit() }
            RunSafely.runSafely { launcher.shutdown() }
        }

        fun didOpen(openFile: OpenFile) = send(openFile.file) {
            val file = openFile.file
            didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.url, file.extension ?: "plaintext", openFile.version, openFile.document.text)))
        }

        /** Sends [notification] when this server runs and supports [file]. */
        fun send(file: VirtualFile, notification: TextDocumentService.() -> Unit) {
            val launcher = configuration?.serverLauncher ?: return
            if (descriptor.isSupported(file)) {
                RunSafely.runSafely { launcher.remoteProxy.textDocumentService.notification() }
            }
        }
    }

    private fun initializeParams() = InitializeParams().apply {
        processId = ProcessHandle.current().pid().toInt()
        val root = project.basePath?.let { "file://$it" }
        @Suppress("DEPRECATION")
        rootUri = root
        workspaceFolders = root?.let { listOf(WorkspaceFolder(it, project.name)) }
        capabilities = ClientCapabilities()
    }

    private class Client : LanguageClient {
        override fun telemetryEvent(`object`: Any?) {}

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {}

        override fun showMessage(messageParams: MessageParams) = lspCoreLogger.info(messageParams.message)

        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams) = lspCoreLogger.info(message.message)
    }

    companion object {
        private const val MAX_START_ATTEMPTS = 3
        private const val MAX_RESTARTS = 3
        private const val STOP_TIMEOUT_SECONDS = 5L
        private val INITIALIZE_TIMEOUT = 10.seconds

        fun getInstance(project: Project): LanguageServerManager = project.service()

        suspend fun getInstanceAsync(project: Project): LanguageServerManager = getInstance(project)
    }
}
