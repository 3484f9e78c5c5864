/*
 * Title-cases a lowercase first character; other strings come back unchanged.
 */
package com.velvovik.gradleplugin.util

fun String.titleCaseFirstChar(): String {
    // Guards the index access below.
    if (isEmpty()) return this
    val currentChar = this[0]
    return if (currentChar.isLowerCase()) {
        currentChar.titlecaseChar() + substring(1)
    } else {
        this
    }
}
