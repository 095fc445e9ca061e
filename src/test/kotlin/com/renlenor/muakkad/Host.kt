package com.renlenor.muakkad

import android.content.Context
import androidx.startup.InitializationProvider
import com.renlenor.muakkad.stubs.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager

/**
 * What a device does and Robolectric leaves undone (android-build-notes.md, section 11): the
 * keystore stand-in, the credential provider found through the manifest, WorkManager started by
 * the manifest's androidx.startup provider.
 */
object Host {
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlenor.muakkad.androidx-startup")
    }
}
