package compat

import java.lang.reflect.Method

object SuppressedHolder {

    // Throwable.addSuppressed(Throwable), or null where the runtime lacks it
    val method: Method? = try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: NoSuchMethodException) {
        null
    }
}
