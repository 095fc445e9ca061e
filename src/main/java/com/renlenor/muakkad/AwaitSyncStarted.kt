/*
 * Suspends until the syncing flag of state reads true. snapshotFlow re-reads the flag on each
 * snapshot change, and the returned value is always true.
 */
package com.renlenor.muakkad

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.renlenor.muakkad.ui.MainState
import kotlinx.coroutines.flow.first

internal suspend fun awaitSyncStarted(state: State<MainState>): Boolean =
    snapshotFlow { state.value.syncing }.first { it }
