/*
 * Supplies a FileChannel on request.
 */
package org.chromium.net

import java.nio.channels.FileChannel

interface FileChannelProvider {
    fun getChannel(): FileChannel
}
