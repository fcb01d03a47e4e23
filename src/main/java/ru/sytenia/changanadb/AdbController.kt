package ru.sytenia.changanadb

import android.content.Context
import android.util.Log

/**
 * Переключает режим USB у MCU через свойство CarPropertyManager:
 *   Area  = 0
 *   Value = [0, <mode>]   (второе число = режим)
 *
 * | Режим | Описание |
 * |-------|----------|
 * |   1   | ADB      |
 * |   2   | USB      |
 */
object AdbController {
    private const val TAG = "ChanganAdb"

    /** id свойства выбора режима USB у MCU */
    const val PROP_MCU_USB_MODE_SELECT = 0x2141_342D
    private const val GLOBAL_AREA = 0
    const val MODE_ADB = 1
    const val MODE_USB = 2

    /**
     * Ставит режим USB у MCU через CarService (android.car).
     * Возвращает true, если вызов setProperty не бросил исключение.
     */
    fun setUsbMode(ctx: Context, mode: Int): Boolean {
        var car: Any? = null
        return try {
            // Car.createCar(ctx) → Car
            val carClass = Class.forName("android.car.Car")
            val createCar = carClass.getMethod("createCar", Context::class.java)
            // The application context keeps the Car connection from holding an Activity. A null
            // result returns false, and the finally block still runs with nothing to disconnect.
            car = createCar.invoke(null, ctx.applicationContext)
                ?: return false

            // car.getCarManager("property") → CarPropertyManager
            val getCarManager = carClass.getMethod("getCarManager", String::class.java)
            val propMgr = getCarManager.invoke(car, "property")
                ?: return false

            // CarPropertyManager.setProperty(Integer[].class, propId, areaId, value)
            // value = Integer[] {0, mode}  — второе число это режим
            val value = arrayOf(0, mode)
            // arrayOf(0, mode) is a boxed Array<Int>, so value.javaClass is Integer[]. The lookup
            // must match the (Class, int, int, Object) signature exactly.
            propMgr.javaClass.getMethod(
                "setProperty",
                Class::class.java, // class value
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Any::class.java,
            ).invoke(propMgr, value.javaClass, PROP_MCU_USB_MODE_SELECT, GLOBAL_AREA, value)

            Log.i(TAG, "setUsbMode($mode) OK")
            true
        } catch (t: Throwable) {
            // Reflective calls wrap the real error in InvocationTargetException, so its cause is
            // logged.
            Log.e(TAG, "setUsbMode($mode) failed: ${t.cause ?: t}")
            false
        } finally {
            // Disconnect runs on every path. runCatching keeps a failing disconnect from replacing
            // the result.
            runCatching {
                car?.javaClass?.getMethod("disconnect")?.invoke(car)
            }
        }
    }

    /**
     * Пытается открыть ADB до [attempts] раз с паузой [delayMs] после каждой
     * неудачной попытки. Вызывать в бэкграунд-потоке.
     */
    fun openAdbWithRetry(ctx: Context, attempts: Int, delayMs: Long): Boolean {
        // Zero or negative attempts return false without calling setUsbMode. The pause also
        // follows the last failure: 4 attempts at 2000 ms sleep up to 8 s.
        repeat(attempts) {
            if (setUsbMode(ctx, MODE_ADB)) return true
            try {
                Thread.sleep(delayMs)
            } catch (e: InterruptedException) {
                // An interrupt ends the retries. The interrupt flag is not restored.
                return false
            }
        }
        return false
    }
}
