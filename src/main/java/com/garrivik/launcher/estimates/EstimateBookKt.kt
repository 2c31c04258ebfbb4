@file:JvmName("EstimateBookKt")

package com.garrivik.launcher.estimates

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Expects an even length of hex digits. Any other character makes toInt throw.
 */
internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
