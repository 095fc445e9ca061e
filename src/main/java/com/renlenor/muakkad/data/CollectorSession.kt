/*
 * Provides two process-wide mutexes; callers holding the same one run one at a time.
 */
package com.renlenor.muakkad.data

import kotlinx.coroutines.sync.Mutex

object CollectorSession {
    val mutex = Mutex()

    val captureMutex = Mutex()
}
