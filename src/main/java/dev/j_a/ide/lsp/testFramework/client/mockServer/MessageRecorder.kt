/*
 * Records every language-server request, response and notification published on the project's
 * message bus, and lets tests wait for a matching message. The init block subscribes once, appends
 * each message to its list, then forwards it to every registered Listener. Each waitFor method
 * adds a Listener that calls proceed on its result when the condition matches, and hands
 * withOnComplete a callback that removes that listener again. A listener only sees messages that
 * arrive after it is added, so a wait must be created before the action that triggers the message;
 * the inline block overloads do exactly that.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

class MessageRecorder(project: Project,
                      listenerScope: CoroutineScope) {

    /**
     * Copy-on-write lists let the bus thread append while a test iterates, and each iteration
     * works on a snapshot.
     */
    private val _requests = CopyOnWriteArrayList<RequestMessage>()
    private val _responses = CopyOnWriteArrayList<ResponseMessage>()
    private val _notifications = CopyOnWriteArrayList<NotificationMessage>()

    /**
     * Copy-on-write, so a listener added or removed while messages are being dispatched does not
     * disturb the loop already running.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()


    init {
        // The connection is tied to listenerScope. Descriptor and direction are ignored, so
        // messages from all servers, in both directions, go into the same lists.
        project.messageBus.connect(listenerScope).subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
            override fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: LanguageServerMessageListener.MessageDirection) {
                // The message is stored before listeners run, so a listener that reads the
                // recorded lists already sees it.
                _notifications.add(message)

                listeners.forEach { l -> l.onNotification(message) }
            }

            override fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: LanguageServerMessageListener.MessageDirection) {
                _requests.add(message)

                listeners.forEach { l -> l.onRequest(message) }
            }

            override fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: LanguageServerMessageListener.MessageDirection) {
                _responses.add(message)

                listeners.forEach { l -> l.onResponse(message) }
            }
        })
    }


    /**
     * Returns the live backing list rather than a copy, so later messages show up in it and close
     * empties it.
     */
    val requests: List<RequestMessage>
        get() = _requests

    val responses: List<ResponseMessage>
        get() = _responses

    val notifications: List<NotificationMessage>
        get() = _notifications


    /**
     * Removes pending waits first so they get no further messages. The bus subscription stays
     * active until listenerScope ends.
     */
    fun close() {
        listeners.clear()
        _requests.clear()
        _responses.clear()
        _notifications.clear()
    }


    fun waitForRequest(request: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT): TestWaitForResult<RequestMessage> =
        waitForRequest(request.method, timeout)

    // Runs the block, then waits until the request was received
    inline fun <T> waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T,
    ): T {
        // The wait is registered before the block runs, so a request sent during the block is not
        // missed. The finally clause awaits even when the block throws.
        val waitFor = waitForRequest(request.method, timeout)
        try {
            return block()
        } finally {
            waitFor.await()
        }
    }


    fun waitForRequest(method: String, timeout: Duration = TestTimeouts.DEFAULT) =
        waitForRequest(timeout) {
            // Matches on the method name only, for example "textDocument/didOpen", regardless of
            // params or id.
            it.method == method
        }

    fun waitForRequest(timeout: Duration = TestTimeouts.DEFAULT,
                       condition: (RequestMessage) -> Boolean
    ): TestWaitForResult<RequestMessage> {
        return TestWaitForResult.create<RequestMessage>(timeout).let { result ->
            val listener = object : Listener() {
                override fun onRequest(request: RequestMessage) {
                    if (condition(request)) result.proceed(request)
                }
            }

            listeners.add(listener)

            result.withOnComplete {
                listeners.remove(listener)
            }
        }
    }


    /**
     * Takes a ServerRequest and uses only its method name to match notifications.
     */
    fun waitForNotification(notification: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT) =
        waitForNotification(notification.method, timeout)

    // Runs the block, then waits until the notification was received
    inline fun <T> waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> T,
    ): T {
        // Registered before the block for the same reason as the request variant.
        val waitFor = waitForNotification(notification.method, timeout)
        try {
            return block()
        } finally {
            waitFor.await()
        }
    }


    fun waitForNotification(method: String, timeout: Duration = TestTimeouts.DEFAULT) =
        waitForNotification(timeout) {
            it.method == method
        }

    fun waitForNotification(timeout: Duration = TestTimeouts.DEFAULT,
                            condition: (NotificationMessage) -> Boolean
    ): TestWaitForResult<NotificationMessage> {
        return TestWaitForResult.create<NotificationMessage>(timeout).let { result ->
            val listener = object : Listener() {
                override fun onNotification(notification: NotificationMessage) {
                    if (condition(notification)) result.proceed(notification)
                }
            }

            listeners.add(listener)

            result.withOnComplete {
                listeners.remove(listener)
            }
        }
    }


    fun waitForResponse(condition: (ResponseMessage) -> Boolean,
                        timeout: Duration = TestTimeouts.DEFAULT
    ): TestWaitFor {
        // Only signals that a match happened; unlike the request and notification waits, it
        // carries no message.
        return TestWaitFor.create(timeout).let { result ->
            val listener = object : Listener() {
                override fun onResponse(response: ResponseMessage) {
                    if (condition(response)) result.proceed()
                }
            }

            listeners.add(listener)

            result.withOnComplete {
                listeners.remove(listener)
            }
        }
    }


    /**
     * No-op defaults let each wait override only the callback for the message kind it watches.
     */
    private open class Listener {
        open fun onRequest(request: RequestMessage) {}

        open fun onResponse(response: ResponseMessage) {}

        open fun onNotification(notification: NotificationMessage) {}
    }
}
