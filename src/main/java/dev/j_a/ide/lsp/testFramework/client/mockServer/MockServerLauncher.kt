/*
 * Joins a server-side and a client-side lsp4j launcher through two in-memory pipes, so that a
 * single Launcher starts both ends and a single shutdown tears them down. startListening must run
 * before the lateinit proxies are read. shutdown cancels whichever listening futures exist, then
 * closes all four pipe ends, runs the client shutdown hook and finally closes both executors. Each
 * step goes through runSafely, so one failing step does not skip the ones after it.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.lspCoreLogger
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Pipe
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

internal class MockServerLauncher<T : LanguageServer?>(
    val serverLauncher: Launcher<T>,

    val serverToClientPipe: Pipe,

    val clientToServerPipe: Pipe,

    val mockServer: BaseMockLanguageServer,

    val clientLauncher: Launcher<LanguageClient>,

    val clientExecutor: ExecutorService,

    val serverExecutor: ExecutorService,

    val clientShutdown: Runnable,
) : Launcher<T>, ShutdownAwareLauncher<T> {
    /**
     * These three fields are set only by startListening, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var localMockServer: BaseMockLanguageServer

    lateinit var remoteMockServer: LanguageServer

    lateinit var remoteClient: LanguageClient

    private lateinit var clientFuture: Future<Void>
    private lateinit var serverFuture: Future<Void>

    override fun startListening(): Future<Void> {
        localMockServer = mockServer
        remoteMockServer = serverLauncher.getRemoteProxy() as LanguageServer
        remoteClient = clientLauncher.getRemoteProxy()

        clientFuture = clientLauncher.startListening()
        serverFuture = serverLauncher.startListening()

        // Only the server future goes to the caller; the client future is kept so that shutdown
        // can cancel it.
        return serverFuture
    }

    override fun shutdown() {
        // The isInitialized checks let shutdown run safely even when startListening was never
        // called.
        if (::serverFuture.isInitialized) {
            serverFuture.runSafely {
                cancel(true)
            }
        }
        if (::clientFuture.isInitialized) {
            clientFuture.runSafely {
                cancel(true)
            }
        }
        // Closing the channels ends any read or write still blocked on a pipe with an
        // AsynchronousCloseException.
        serverToClientPipe.sink().runSafely {
            close()
        }
        serverToClientPipe.source().runSafely {
            close()
        }
        clientToServerPipe.sink().runSafely {
            close()
        }
        clientToServerPipe.source().runSafely {
            close()
        }
        clientShutdown.runSafely {
            run()
        }
        // ExecutorService.close() shuts the executor down and waits for its running tasks to
        // finish.
        clientExecutor.runSafely {
            close()
        }
        serverExecutor.runSafely {
            close()
        }
    }

    /**
     * The proxy and endpoint come from the server launcher, whose remote side is the mock server.
     */
    override fun getRemoteProxy(): T {
        return serverLauncher.getRemoteProxy()
    }

    override fun getRemoteEndpoint(): RemoteEndpoint {
        return serverLauncher.getRemoteEndpoint()
    }
}

/** Runs [block] on the receiver, logging failures but passing cancellation on. */
private inline fun <R> R.runSafely(block: R.() -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        lspCoreLogger.warn("runSafely failed", e)
    }
}
