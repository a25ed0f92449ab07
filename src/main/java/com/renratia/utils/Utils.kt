package com.renratia.utils

import com.renratia.Logging

/**
 * Creates an instance of the named class through its no-argument constructor, or gives null when
 * the class can't be loaded or is not a [type].
 */
fun <T> loadInstance(className: String?, type: Class<T>): T? {
    return try {
        type.cast(Class.forName(className!!).getDeclaredConstructor().newInstance())
    } catch (e: Exception) {
        Logging.logErrorWithException("loadInstance", "Failed to load $className: ${e.message}", e)
        null
    }
}
