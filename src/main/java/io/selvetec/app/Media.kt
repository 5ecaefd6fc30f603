package io.selvetec.app

// Image size.
internal const val W = 640
/**
 * W and H give a 4:3 frame of 307200 pixels.
 */
internal const val H = 480

// Audio capture.
internal const val RATE = 16000
internal const val FRAME = 640
