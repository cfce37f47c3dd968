package app.telemetry.json

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

// A class whose work crashed once is switched off for the rest of the process.
object CrashGuard {
    /**
     * A concurrent key set, so handle and isDisabled can run on different threads without a lock.
     */
    private val disabled = ConcurrentHashMap.newKeySet<Class<*>>()

    @JvmStatic
    fun isDisabled(type: Class<*>): Boolean = type in disabled

    @JvmStatic
    fun handle(error: Throwable, type: Class<*>) {
        Log.e("CrashGuard", "Disabling ${type.name}", error)
        // Adding a class that is already disabled changes nothing, and nothing here ever removes
        // one.
        disabled.add(type)
    }
}
