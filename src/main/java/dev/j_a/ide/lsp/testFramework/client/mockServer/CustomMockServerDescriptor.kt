/*
 * A test descriptor that runs a BaseMockLanguageServer subclass in the same process but connects
 * it to the IDE client over JSON-RPC through two in-memory pipes, so test calls pass through real
 * protocol serialization. createServerLauncher builds the mock instance, gives it default
 * capabilities adjusted by customize, and wires a server-side and a client-side LSPLauncher to
 * opposite ends of the pipes. The launchers, pipes and executors come back together as a
 * MockServerLauncher. Once the server has started, waitForMockServer returns the typed server
 * proxy, the local mock, and the client proxy.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ConcurrencyUtil
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.CustomLanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListenerAdapter
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.tryNewInstance
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** Use this instead of CustomLanguageServerDescriptor in your tests to ensure that your test code is called via the LSP protocol. */
@Suppress("UnstableApiUsage")
public abstract class CustomMockServerDescriptor<R : LanguageServer, L : BaseMockLanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    private val scope: CoroutineScope,
    serverType: Class<out R>,
    private val mockServerImplementation: Class<out L>,
) : CustomLanguageServerDescriptor<R>(project, serverSupport, serverType) {

    /**
     * Fails construction with IllegalArgumentException when the support object is not a
     * MockLanguageServerSupport.
     */
    init {
        require(serverSupport is MockLanguageServerSupport) { "$serverSupport must be a MockLanguageServerSupport" }
    }

    /**
     * Accepts every file, so the mock server is attached wherever this descriptor applies.
     */
    override fun isSupported(file: VirtualFile): Boolean {
        return true
    }

    /**
     * The casts below are unchecked; they hold only when R matches serverType and L matches
     * mockServerImplementation.
     */
    public fun waitForMockServer(testScope: CoroutineScope): MockServerSetup<R, L> {
        val configuration = waitForLanguageServerStart(testScope)
        // Throws IllegalStateException when the started configuration uses any other launcher
        // type.
        val launcher = configuration.serverLauncher as? MockServerLauncher<*> ?: error("Expected a MockServerLauncher for $configuration")

        @Suppress("UNCHECKED_CAST")
        return MockServerSetup(
            remoteServerInterface = launcher.remoteMockServer as R,
            localMockServer = launcher.localMockServer as L,
            remoteClientInterface = launcher.remoteClient,
            configuration = configuration,
        )
    }

    /**
     * Hook for subclasses; it gets a fresh default capabilities object each time a launcher is
     * created and may change it in place.
     */
    public open fun customize(capabilities: ServerCapabilities) {
    }

    override fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String) -> Unit,
    ): ShutdownAwareLauncher<R> {
        // requestChannel carries client-to-server traffic and responseChannel carries
        // server-to-client traffic; each launcher reads one pipe and writes the other.
        val requestChannel = Pipe.open()
        val responseChannel = Pipe.open()
        // Tries a constructor taking CoroutineScope first, then a no-argument one; requireNotNull
        // throws if neither works.
        val mockServer = requireNotNull(
            tryNewInstance(mockServerImplementation, arrayOf(CoroutineScope::class.java), scope)
                ?: tryNewInstance(mockServerImplementation, emptyArray())
        )
        // Assigned before either launcher exists, so initialize already sees the customized
        // capabilities.
        mockServer.serverCapabilities = createDefaultMockServerCapabilities().also { customize(it) }

        // Two named threads per side keep the server and client message processing apart and easy
        // to spot in thread dumps.
        val localLSPLauncherExecutor = Executors.newFixedThreadPool(2, ConcurrencyUtil.newNamedThreadFactory("LSP Mock server for $this"))
        val localLSPLauncher = LSPLauncher.Builder<LanguageClient>()
            .setClassLoader(this.javaClass.classLoader)
            .setLocalService(mockServer)
            .setRemoteInterface(LanguageClient::class.java)
            .setInput(Channels.newInputStream(requestChannel.source()))
            .setOutput(Channels.newOutputStream(responseChannel.sink()))
            .setExecutorService(localLSPLauncherExecutor)
            .create()

        val remoteLSPLauncherExecutor = Executors.newFixedThreadPool(2, ConcurrencyUtil.newNamedThreadFactory("LSP Mock client for $this"))
        // The client side is the only one wrapped with LanguageServerMessageListenerAdapter, so
        // only traffic seen by the IDE client passes through that adapter.
        val remoteLSPLauncher = LSPLauncher.Builder<R>()
            .setClassLoader(this.javaClass.classLoader)
            .setLocalService(client)
            .setRemoteInterface(serverType)
            .setInput(Channels.newInputStream(responseChannel.source()))
            .setOutput(Channels.newOutputStream(requestChannel.sink()))
            .setExecutorService(remoteLSPLauncherExecutor)
            .wrapMessages { LanguageServerMessageListenerAdapter(project, this, it) }
            .create()

        // Calls the mock makes on remoteClient are serialized through responseChannel to the real
        // client.
        mockServer.connect(localLSPLauncher.remoteProxy)

        // Bundles every resource created above so it can be handled together with clientShutdown.
        return MockServerLauncher(
            serverLauncher = remoteLSPLauncher,
            serverToClientPipe = responseChannel,
            clientToServerPipe = requestChannel,
            mockServer = mockServer,
            clientLauncher = localLSPLauncher,
            clientExecutor = remoteLSPLauncherExecutor,
            serverExecutor = localLSPLauncherExecutor,
            clientShutdown = clientShutdown,
        )
    }
}
