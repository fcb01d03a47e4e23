package ru.sytenia.changanadb

import android.car.hardware.property.ShadowCarPropertyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearCar() = ShadowCarPropertyManager.VALUES.clear()

    /**
     * performClick calls the click listener directly, so its effects can be asserted right after
     * the call.
     */
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun openAndCloseAdbSetMcuMode() {
        shadowOf(app).grantPermissions(ShadowCarPropertyManager.PERMISSION)
        val activity = launch(app)

        activity.click(R.id.btnOpen)
        assertEquals("[0, 1]", mcuMode())
        assertEquals("ADB ОТКРЫТ ✓\nMCU mode = 1", activity.status())

        activity.click(R.id.btnClose)
        assertEquals("[0, 2]", mcuMode())
        assertEquals("ADB ЗАКРЫТ (USB) ✓\nMCU mode = 2", activity.status())
    }

    @Test
    fun openAdbWithoutPermissionShowsErrorAndSetsNothing() {
        val activity = launch(app)
        activity.click(R.id.btnOpen)
        assertTrue(activity.status().startsWith("Ошибка: java.lang.SecurityException"))
        assertTrue(activity.status().contains("priv-app"))
        assertNull(mcuMode())
    }

    @Test
    fun memorizeShowsAndWritesAdbMemory() {
        Settings.Global.putInt(app.contentResolver, "adb_memory", 1)
        val checkBox = launch(app).findViewById<CheckBox>(R.id.cbMemorize)
        assertTrue(checkBox.isChecked)

        // The box starts checked because adb_memory is 1, so the first click unchecks it and
        // writes 0, and the second writes 1 back.
        checkBox.performClick()
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "adb_memory"))
        assertEquals("Запоминание ADB выключено", ShadowToast.getTextOfLatestToast())

        checkBox.performClick()
        assertEquals(1, Settings.Global.getInt(app.contentResolver, "adb_memory"))
    }

    @Test
    fun engMenuStartsComponentThenFallsBackToAction() {
        val activity = launch(app)
        activity.click(R.id.btnEngMenu)
        assertEquals(
            ComponentName("com.wt.emode", "com.wt.emode.MainActivity"),
            shadowOf(app).nextStartedActivity.component,
        )
        assertEquals("Инженерное меню открыто ✓", activity.status())

        // Only what the package manager resolves starts from here on.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, the explicit com.wt.emode component no longer resolves, and
        // nothing resolves the action yet, so the status reports the failure.
        activity.click(R.id.btnEngMenu)
        assertTrue(activity.status().startsWith("Не удалось открыть инженерку"))

        val action = Intent("com.wt.action.emode")
        val emode = ActivityInfo().apply { packageName = "com.wt.emode"; name = "Emode" }
        // Registering a resolver for the com.wt.action.emode intent lets the fallback start by
        // action.
        shadowOf(app.packageManager).addResolveInfoForIntent(action, ResolveInfo().apply { activityInfo = emode })
        activity.click(R.id.btnEngMenu)
        assertEquals(action.action, shadowOf(app).nextStartedActivity.action)
        assertEquals("Инженерное меню открыто ✓", activity.status())
    }
}
