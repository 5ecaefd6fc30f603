/*
 * Holds one remote entry's fields; video is true when VIDEO matches anywhere in name.
 */
package io.selvetec.core

class Remote(
    val id: String,
    val name: String,
    val fk: String,
    val size: Long,
    val at: Long,
    val parent: String = "",
    val folder: Boolean = false,
) {
    val video get() = VIDEO.containsMatchIn(name)
}
