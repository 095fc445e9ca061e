package com.renlenor.muakkad

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.sync.BootReceiver
import com.renlenor.muakkad.sync.PersistentMonitoringService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = Host.prepareForTest()
    }

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedService() = shadowOf(context as Application).nextStartedService?.component?.className

    @Test
    fun bootIsRecordedAsVerifiedAndRestartsMonitoring() {
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 4)
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(PersistentMonitoringService::class.java.name, startedService())
        assertFalse(BootReceiver.isVerifiedForCurrentBoot(context))
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(PersistentMonitoringService::class.java.name, startedService())
        assertTrue(BootReceiver.isVerifiedForCurrentBoot(context))
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 5)
        assertFalse(BootReceiver.isVerifiedForCurrentBoot(context))
    }

    @Test
    fun serviceShowsAnOngoingNotificationWhileSignedInAndStopsWithoutASession() {
        runBlocking { AppPreferences(context).setSession("access-1", "refresh-1", 3600, "user-1") }
        val running = Robolectric.buildService(PersistentMonitoringService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(running).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        Thread.sleep(500)
        assertFalse(shadowOf(running).isStoppedBySelf)

        runBlocking { AppPreferences(context).clearAccessToken() }
        val orphan = Robolectric.buildService(PersistentMonitoringService::class.java).create().startCommand(0, 2).get()
        repeat(50) { if (!shadowOf(orphan).isStoppedBySelf) Thread.sleep(50) }
        assertTrue(shadowOf(orphan).isStoppedBySelf)
    }
}
