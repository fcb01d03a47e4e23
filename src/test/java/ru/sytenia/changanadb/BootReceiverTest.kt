package ru.sytenia.changanadb

import android.car.hardware.property.ShadowCarPropertyManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantCar() {
        // VALUES is static, so it is cleared before each test to keep earlier writes out of
        // mcuMode().
        ShadowCarPropertyManager.VALUES.clear()
        shadowOf(app).grantPermissions(ShadowCarPropertyManager.PERMISSION)
    }

    @Test
    fun bootOpensAdbOnlyWhenRemembered() {
        Settings.Global.putInt(app.contentResolver, "adb_memory", 0)
        boot(app)
        assertNull(mcuMode())

        Settings.Global.putInt(app.contentResolver, "adb_memory", 1)
        boot(app)
        assertEquals("[0, 1]", mcuMode())
    }

    @Test
    fun openAdbWithRetryFailsAfterItsAttempts() {
        assertFalse(AdbController.openAdbWithRetry(app, attempts = 0, delayMs = 0))
        assertNull(mcuMode())

        shadowOf(app).denyPermissions(ShadowCarPropertyManager.PERMISSION)
        // Once the permission is denied, setProperty throws SecurityException, so both attempts
        // fail and nothing is stored.
        assertFalse(AdbController.openAdbWithRetry(app, attempts = 2, delayMs = 10))
        assertNull(mcuMode())
    }
}
