package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Project test for a [LanguageServerDescriptor] set up with [serverSupport] and [descriptorType].
 */
abstract class BaseLanguageServerDescriptorProjectTest(
    serverSupport: LanguageServerSupport,
    descriptorType: Class<out LanguageServerDescriptor<LanguageServer>>,
) : LanguageServerDescriptorProjectTest<LanguageServer, LanguageServerDescriptor<LanguageServer>>(
        serverSupport,
        descriptorType,
    )
