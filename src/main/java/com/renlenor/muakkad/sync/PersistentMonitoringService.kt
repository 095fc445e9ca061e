package com.renlenor.muakkad.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renlenor.muakkad.R
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.ui.AppLocale
import com.renlenor.muakkad.ui.LocaleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Keeps the app in the foreground with an ongoing notification while a session is stored. */
class PersistentMonitoringService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val arabic = LocaleState(this).locale == AppLocale.Arabic
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                if (arabic) "مراقبة الرسائل" else "Message monitoring",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.muakkad_logo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (arabic) "جارٍ مراقبة رسائل الدفع" else "Watching payment messages")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch {
            if (AppPreferences(applicationContext).accessToken() == null) stopSelf()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "muakkad_monitoring"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context, fromBoot: Boolean = false) {
            ContextCompat.startForegroundService(context, Intent(context, PersistentMonitoringService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PersistentMonitoringService::class.java))
        }
    }
}
