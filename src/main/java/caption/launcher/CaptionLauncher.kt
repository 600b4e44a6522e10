/*
 * Holds caption launch state and two helpers. One tells LiveCaptionService that the notification
 * was clicked and drops the held activity reference. The other reports whether every permission in
 * LiveCaptionUtil.PERMISSIONS_REQUIRED is granted.
 */
package caption.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.talpa.livecaption.open.ICallback
import com.talpa.livecaption.open.LiveCaptionService
import com.talpa.livecaption.open.LiveCaptionUtil

import java.lang.ref.WeakReference

@RequiresApi(Build.VERSION_CODES.Q)
internal class CaptionLauncher {
    var text: String = ""

    var label: String = ""
    var callback: ICallback? = null
    var activityRef: WeakReference<Activity>? = null

    fun sendNotificationClick(context: Context) {
        val i = Intent(context, LiveCaptionService::class.java)
        i.putExtra("lc_click_notification", true)
        context.startService(i)
        // Clears the referent before dropping the reference, so any other holder of this same
        // WeakReference also sees null.
        activityRef?.clear()
        activityRef = null
    }

    /**
     * Returns false at the first permission that is not granted; an empty list yields true.
     */
    fun hasPermissions(context: Context): Boolean {
        for (item in LiveCaptionUtil.PERMISSIONS_REQUIRED) {
            if (ContextCompat.checkSelfPermission(context, item) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
