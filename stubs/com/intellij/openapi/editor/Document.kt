// Stand-in for the IDE platform: documents and the editors that show them.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentListener
import java.util.concurrent.CopyOnWriteArrayList

/** The text of one file, held in memory; listeners are told of each change. */
class Document internal constructor(text: String) {
    @Volatile
    var text: String = text
        private set

    val immutableCharSequence: CharSequence
        get() = text

    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    /**
     * No write-action check, unlike the platform's Document.
     */
    fun setText(text: String) {
        this.text = text
        listeners.forEach { it.documentChanged(this) }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }
}

class Editor internal constructor(val document: Document) {
    val caretModel = CaretModel()
}

class CaretModel internal constructor() {
    @Volatile
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}
