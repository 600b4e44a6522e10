package com.talpa.livecaption.open

import android.Manifest

internal object LiveCaptionUtil {
    /** The runtime permissions that captions need. */
    val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.RECORD_AUDIO)
}
