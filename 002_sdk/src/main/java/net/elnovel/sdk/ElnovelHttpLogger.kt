/*
 * Implements Ktor's Logger interface, holding a debug flag and a tag.
 */
package net.elnovel.sdk

import io.ktor.client.plugins.logging.Logger

internal class ElnovelHttpLogger(private val isDebug: Boolean, private val tag: String): Logger {
    override fun log(message: String) {
    }
}
