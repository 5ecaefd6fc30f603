/*
 * Limits used by Texts for its hourly send cap and remembered command ids.
 */
@file:JvmName("TextsKt")

package io.selvetec.app

/**
 * Texts.room refuses a send once this many fall within the last hour.
 */
internal const val HOUR_MAX = 30

/**
 * Texts.first keeps this many newest ids and drops the oldest first.
 */
internal const val SEEN_MAX = 500
