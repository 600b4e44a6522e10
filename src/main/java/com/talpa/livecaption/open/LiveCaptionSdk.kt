package com.talpa.livecaption.open

import android.os.Build

import caption.launcher.CaptionLauncher

internal class LiveCaptionSdk private constructor() {
    /** The launcher. It needs Android Q, so it is null below it. */
    val impl: CaptionLauncher? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) CaptionLauncher() else null

    companion object {
        private val instance = LiveCaptionSdk()

        fun getInstance(): LiveCaptionSdk = instance
    }
}
