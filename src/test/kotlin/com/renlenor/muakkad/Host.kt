package com.renlenor.muakkad

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.store
import com.renlenor.muakkad.stubs.AndroidKeyStoreStandIn
import com.renlenor.muakkad.stubs.GoogleAccountProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * What a device does and Robolectric leaves undone: the keystore stand-in, the Google account
 * provider's service entry (on a device the Play services credentials library brings it), WorkManager
 * started by the manifest's androidx.startup provider.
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
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = "com.renlenor.muakkad.stubs.CredentialProviderHolder"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccountProvider::class.java.name)
            }
        })
    }
}
