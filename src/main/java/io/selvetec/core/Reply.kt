package io.selvetec.core

// A response status and its body as text.
class Reply(val status: Int, val body: String)
