package caption.overlay

import android.graphics.PixelFormat
import android.view.WindowManager

/**
 * Layout params for a window over other apps. It takes no key focus, so the app below keeps its
 * keyboard.
 */
internal object WindowParamsFactory {
    fun create(): WindowManager.LayoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    )
}
