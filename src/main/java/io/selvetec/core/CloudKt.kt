/*
 * Case-insensitive file-name endings for picture and video types.
 */
package io.selvetec.core

internal val PICTURE = Regex("""\.(jpe?g|png|webp|gif|heic|heif|bmp)$""", RegexOption.IGNORE_CASE)
internal val VIDEO = Regex("""\.(mp4|m4v|mov|mkv|webm|3gp|avi)$""", RegexOption.IGNORE_CASE)
