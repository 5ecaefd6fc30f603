package io.selvetec.app

// Image size.
private const val W = 640
/**
 * W and H give a 4:3 frame of 307200 pixels.
 */
private const val H = 480

// Audio capture.
private const val RATE = 16000
private const val FRAME = 640
