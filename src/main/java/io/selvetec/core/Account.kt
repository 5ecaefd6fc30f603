/*
 * Pairs a slot identifier with an email address for one stored account.
 */
package io.selvetec.core

class Account(val slot: String, val email: String)
