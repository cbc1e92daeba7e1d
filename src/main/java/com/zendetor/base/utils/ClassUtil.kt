/*
 * Class.forName also runs the class's static initializers when the class is found.
 */
package com.zendetor.base.utils

object ClassUtil {
    fun isClassExists(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
