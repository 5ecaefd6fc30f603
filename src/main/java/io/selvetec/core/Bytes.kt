/*
 * Holds a status code, raw body bytes and an optional etag.
 */
package io.selvetec.core

class Bytes(val status: Int, val body: ByteArray, val etag: String = "")
