// Replacement for the language-client library: the LSP messages between the client and its servers.
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

interface LanguageServerMessageListener {
    fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection)

    fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection)

    fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection)

    enum class MessageDirection { Incoming, Outgoing }

    companion object {
        @JvmField
        val TOPIC = Topic("language server messages", LanguageServerMessageListener::class.java)
    }
}

/**
 * Publishes each message that passes to [LanguageServerMessageListener.TOPIC] on the project's bus, then hands it on.
 * Messages for lsp4j's [RemoteEndpoint] come in; all others go out.
 */
class LanguageServerMessageListenerAdapter(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    private val consumer: MessageConsumer,
) : MessageConsumer {
    private val direction = if (consumer is RemoteEndpoint) {
        LanguageServerMessageListener.MessageDirection.Incoming
    } else {
        LanguageServerMessageListener.MessageDirection.Outgoing
    }

    override fun consume(message: Message) {
        val publisher = project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
        when (message) {
            is RequestMessage -> publisher.request(descriptor, message, direction)
            is ResponseMessage -> publisher.response(descriptor, message, direction)
            is NotificationMessage -> publisher.notification(descriptor, message, direction)
        }
        consumer.consume(message)
    }
}
