package com.garrivik.launcher.ui.estimates
