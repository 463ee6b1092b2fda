/*
 * Logs an error through android.util.Log, tagged with the receiver's simple class name.
 */
package com.renlarix.sdk

import android.util.Log

fun Any.logError(message: String) {
    Log.e(javaClass.simpleName, message)
}
