/*
 * Shared constants for the estimate and profile JSON kinds and the phone link version, plus two
 * helpers for reading JSON safely.
 */
package com.garrivik.launcher.estimates

import org.json.JSONArray
import org.json.JSONObject

internal const val ESTIMATE_KIND = "decima.phone-estimate"
internal const val PROFILE_KIND = "decima.phone-profile"

/** Version of the phone link format. */
internal const val PHONE_LINK_VERSION = 1

/**
 * A missing key, a JSON null, or text that is blank after trimming all give null.
 */
fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).trim().ifEmpty { null }
/**
 * A null array gives an empty list; any element that is not an object makes getJSONObject throw.
 */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList<JSONObject>() else (0 until length()).map { getJSONObject(it) }
