/*
 * Lists four screen states: list, profile, edit and preview.
 */
package com.garrivik.launcher.estimates

enum class EstScreen { LIST, PROFILE, EDIT, PREVIEW }
