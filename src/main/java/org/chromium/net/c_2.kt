package org.chromium.net

import java.nio.channels.FileChannel

interface c_2 {
    fun j(): FileChannel
}
