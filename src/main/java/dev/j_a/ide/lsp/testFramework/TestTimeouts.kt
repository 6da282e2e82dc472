package dev.j_a.ide.lsp.testFramework

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Used by every wait helper whose timeout argument is left out.
 */
object TestTimeouts {
    /** How long the framework's waits last unless a caller gives another timeout. */
    val DEFAULT: Duration = 10.seconds
}
