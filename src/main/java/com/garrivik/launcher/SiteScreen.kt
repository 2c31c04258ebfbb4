package com.garrivik.launcher

/** The screens of site mode. */
enum class SiteScreen { HOME, SEND_OUT, BRING_BACK, RECEIVED, METER, REGISTER }
