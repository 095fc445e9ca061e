/*
 * Restarts the persistent monitoring service after a boot or an app update. On boot only, it
 * records the system boot count in private preferences. isVerifiedForCurrentBoot compares that
 * stored count with the current one. It returns true only after this receiver has handled the
 * boot-completed broadcast for the boot the device is now in.
 */
package com.renlenor.muakkad.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        val appContext = context.applicationContext
        // Only a completed boot marks the current boot count as verified.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // A count of -1 means the value is unavailable, and it is not stored.
            val boot = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
            if (boot >= 0) {
                appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(VERIFIED_BOOT_COUNT, boot)
                    .apply()
            }
        }
        // Runs for both accepted actions, after any boot count has been saved.
        PersistentMonitoringService.start(appContext, true)
    }

    companion object {
        private const val PREFERENCES = "muakkad_boot"
        private const val VERIFIED_BOOT_COUNT = "verified_boot_count"

        fun isVerifiedForCurrentBoot(context: Context): Boolean {
            val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            val verified = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getInt(VERIFIED_BOOT_COUNT, -2)
            return boot >= 0 && verified == boot
        }
    }
}
