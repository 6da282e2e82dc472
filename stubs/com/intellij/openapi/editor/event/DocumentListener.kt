// Stand-in for the IDE platform: a listener of document changes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/**
 * Gets the document, not the platform's DocumentEvent.
 */
fun interface DocumentListener {
    fun documentChanged(document: Document)
}
