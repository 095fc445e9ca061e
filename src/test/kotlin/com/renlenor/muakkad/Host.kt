package com.renlenor.muakkad

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.store
import com.renlenor.muakkad.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager

/**
 * What a device does and Robolectric leaves undone (android-build-notes.md, section 11): the
 * keystore stand-in, the credential provider found through the manifest, WorkManager started by
 * the manifest's androidx.startup provider.
 */
object Host {
    fun prepare() {
        installDeviceParts()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlenor.muakkad.androidx-startup")
    }

    /**
     * For tests: the same device parts, WorkManager's test set-up (work runs when a test says its
     * constraints are met), and a fresh database and store, which are process-wide singletons.
     */
    fun prepareForTest(): Context {
        installDeviceParts()
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        runBlocking { context.store.edit { it.clear() } }
        return context
    }

    private fun installDeviceParts() {
        AndroidKeyStoreStandIn.install()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}
