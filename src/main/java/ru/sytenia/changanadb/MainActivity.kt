/*
 * Shows a screen whose buttons switch the MCU USB mode between ADB (1) and USB (2) through
 * reflective CarService calls, open an engineering menu, and toggle the global adb_memory setting
 * that the boot receiver reads. Each action reports its outcome in the status text view or in a
 * toast. The status field is assigned in onCreate before any listener is attached, so showStatus
 * can only run after that assignment.
 */
package ru.sytenia.changanadb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.status)

        findViewById<Button>(R.id.btnOpen).setOnClickListener {
            setUsbMode(MODE_ADB)
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            setUsbMode(MODE_USB)
        }
        findViewById<CheckBox>(R.id.cbMemorize).apply {
            // The checkbox state is restored before the listener is attached, so loading it from
            // the setting neither writes the setting back nor shows a toast.
            isChecked = getAdbMemory() == 1
            setOnCheckedChangeListener { _, checked ->
                setAdbMemory(if (checked) 1 else 0)
            }
        }
        findViewById<Button>(R.id.btnEngMenu).setOnClickListener {
            openEngMenu()
        }

        showStatus("Готово к работе")
    }

    /**
     * Запуск инженерного меню: сначала явным компонентом com.wt.emode,
     * затем через action com.wt.action.emode.
     */
    private fun openEngMenu() {
        // The explicit component is tried first, and any throwable falls through to the implicit
        // action. Only when both launches fail does the error status appear.
        try {
            startActivity(
                Intent()
                    .setClassName("com.wt.emode", "com.wt.emode.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            showStatus("Инженерное меню открыто ✓")
        } catch (e: Throwable) {
            try {
                startActivity(Intent("com.wt.action.emode").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                showStatus("Инженерное меню открыто ✓")
            } catch (e2: Throwable) {
                showStatus("Не удалось открыть инженерку: ${e2.cause ?: e2}")
                Log.e(TAG, "openEngMenu failed", e2)
            }
        }
    }

    /**
     * Ставит режим USB у MCU через CarService (android.car).
     *
     * @param mode 1 = ADB, 2 = USB.
     */
    private fun setUsbMode(mode: Int) {
        var car: Any? = null
        // Null results are turned into exceptions here, so the catch block reports them in the
        // status text. The Activity itself, not applicationContext, is passed to createCar.
        try {
            // Car.createCar(ctx) → Car
            val carClass = Class.forName("android.car.Car")
            car = carClass.getMethod("createCar", Context::class.java)
                .invoke(null, this)
                ?: throw IllegalStateException("Car service недоступен")

            // car.getCarManager("property") → CarPropertyManager
            val mgr = carClass.getMethod("getCarManager", String::class.java)
                .invoke(car, "property")
                ?: throw IllegalStateException("CarPropertyManager недоступен")

            // CarPropertyManager.setProperty(Integer[].class, prop, area, value)
            val value = arrayOf(0, mode)
            // setProperty receives Integer[] as the value class, area 0 and the pair [0, mode].
            // For example, mode 1 sends [0, 1] to property 0x2141342D.
            mgr.javaClass
                .getMethod(
                    "setProperty",
                    Class::class.java, // class value
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Any::class.java,
                )
                .invoke(mgr, value.javaClass, PROP_MCU_USB_MODE_SELECT, GLOBAL_AREA, value)

            val what = if (mode == MODE_ADB) "ADB ОТКРЫТ ✓" else "ADB ЗАКРЫТ (USB) ✓"
            showStatus("$what\nMCU mode = $mode")
            Log.i(TAG, "setProperty 0x%08X = [0,%d] OK".format(PROP_MCU_USB_MODE_SELECT, mode))
        } catch (t: Throwable) {
            // Reflection wraps errors thrown by the invoked method in InvocationTargetException,
            // so its cause is shown when present.
            val cause = t.cause ?: t
            showStatus(
                "Ошибка: $cause\n\n" +
                    "Нужны права привилегированного системного приложения " +
                    "(android.car.permission.CONTROL_CAR_VENDOR_EXTENSION). " +
                    "Установите APK в priv-app. См. README."
            )
            Log.e(TAG, "setUsbMode($mode) failed", t)
        } finally {
            // Disconnecting runs whether or not setProperty succeeded. It is skipped when car was
            // never created, and runCatching hides any failure of the reflective disconnect call.
            runCatching {
                car?.javaClass?.getMethod("disconnect")?.invoke(car)
            }
        }
    }

    /** Авто-ADB при включении: настройка Global adb_memory (1/0). */
    private fun getAdbMemory(): Int = runCatching {
        // An absent value, or any failure while reading the setting, yields 0, which leaves the
        // checkbox unchecked.
        Settings.Global.getInt(contentResolver, SETTING_ADB_MEMORY, 0)
    }.getOrDefault(0)

    private fun setAdbMemory(v: Int) {
        try {
            // Only SecurityException is caught here. Unchecking stores 0 rather than removing the
            // setting.
            Settings.Global.putInt(contentResolver, SETTING_ADB_MEMORY, v)
            toast(
                if (v == 1) "Запоминание ADB включено (переживёт перезагрузку)"
                else "Запоминание ADB выключено"
            )
        } catch (e: SecurityException) {
            toast("Нет WRITE_SECURE_SETTINGS — нужна привилегия")
            Log.e(TAG, "setAdbMemory failed", e)
        }
    }

    private fun showStatus(s: String) {
        status.text = s
    }

    private fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "ChanganAdb"

        /** id свойства выбора режима USB у MCU */
        private const val PROP_MCU_USB_MODE_SELECT = 0x2141_342D
        private const val GLOBAL_AREA = 0
        private const val MODE_ADB = 1
        private const val MODE_USB = 2
        private const val SETTING_ADB_MEMORY = "adb_memory"
    }
}
