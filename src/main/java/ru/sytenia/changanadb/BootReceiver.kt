/*
 * Reads the global adb_memory setting when any broadcast arrives and, only when it equals 1,
 * retries switching the MCU to ADB mode on a background thread, up to 4 times 2 seconds apart.
 */
package ru.sytenia.changanadb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

/**
 * При загрузке восстанавливаем ADB, если «память» включена
 * (Settings.Global.adb_memory == 1).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        val remember = runCatching {
            Settings.Global.getInt(appCtx.contentResolver, "adb_memory", 0)
        }.getOrDefault(0)

        Log.i("ChanganAdb", "BootReceiver: ${intent?.action}, adb_memory=$remember")

        if (remember != 1) return

        // goAsync keeps the broadcast pending after onReceive returns, and finish in the finally
        // block releases it even if the retry throws.
        val pending = goAsync()
        Thread {
            try {
                AdbController.openAdbWithRetry(appCtx, attempts = 4, delayMs = 2_000)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
