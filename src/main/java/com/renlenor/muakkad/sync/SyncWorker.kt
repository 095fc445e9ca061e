package com.renlenor.muakkad.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renlenor.muakkad.data.CollectorSession
import kotlinx.coroutines.sync.withLock

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    // Runs the sync while holding the collector session mutex.
    override suspend fun doWork(): Result {
        // Waits by suspending, not blocking, while another holder owns the session.
        CollectorSession.mutex.withLock {
            // Returning inside withLock exits doWork directly; the mutex is released even if
            // syncOnce throws.
            return syncOnce()
        }
    }

    companion object {
        private const val PERMISSION_CHECK_WORK = "collector-permission-check"
        const val TAG = "muakkad-sync"
        const val UNIQUE_WORK = "match-sync"
    }
}
