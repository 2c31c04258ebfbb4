package com.garrivik.launcher.site

/** What the till lets this phone see: the owner's figures, or the site work only. */
enum class PhoneRole { OWNER, SITE }
