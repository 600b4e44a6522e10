/*
 * Applies FloatWindow's queued messages on the main looper. Start and interim messages set or
 * clear pendingText, results are stored in textSegments by time, flush merges the segments, and
 * close clears all text and removes the window. Most messages end by refreshing the shown text.
 */
package caption.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.talpa.livecaption.open.LiveCaptionSdk

internal const val TAG = "LiveCaptionSdk"

internal const val MESSAGE_UPDATE_TEXT_START = 9
internal const val MESSAGE_UPDATE_TEXT_RESULT = 10
internal const val MESSAGE_CLOSE_FLOAT = 11
internal const val MESSAGE_UPDATE_TEXT_INTERIM = 12
internal const val MESSAGE_FLUSH_TEXT = 13

internal class OverlayMessageHandler(
    private val owner: FloatWindow,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        // Updates queued before the close message is handled are dropped, so the next start shows
        // none of them.
        if (!owner.active && msg.what != MESSAGE_CLOSE_FLOAT) return
        when (msg.what) {
            MESSAGE_CLOSE_FLOAT -> {
                owner.pendingText = null
                owner.textSegments.clear()
                val v = owner.rootView
                if (v != null) {
                    try {
                        // active is cleared only after sendNotificationClick returns without
                        // throwing.
                        LiveCaptionSdk.getInstance().impl?.sendNotificationClick(v.context)
                        owner.active = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        v.visibility = View.GONE
                        (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // With both fields null, the next attachWindow inflates a new view and adds the
                // window again.
                owner.layoutParams = null
                owner.rootView = null
            }
            MESSAGE_FLUSH_TEXT -> {
                // Collapse all segments received so far into a single entry
                val text = owner.joinSegments()
                owner.textSegments.clear()
                // For example, {1000: "a", 2000: "b"} becomes {0: "ab"}, and later results with
                // larger times follow it.
                owner.textSegments[0L] = text
            }
            MESSAGE_UPDATE_TEXT_RESULT -> {
                // A finished result replaces the interim text; a result with the same time
                // overwrites the earlier segment.
                owner.pendingText = null
                val r = msg.obj
                if (r is RecognitionResult) {
                    Log.v(TAG, "addTxtInfo:${r.time}:${r.text}")
                    owner.textSegments[r.time] = r.text
                    owner.refreshText()
                }
            }
            MESSAGE_UPDATE_TEXT_START -> {
                owner.pendingText = null
                owner.refreshText()
            }
            MESSAGE_UPDATE_TEXT_INTERIM -> {
                val str = msg.obj
                if (str is String) {
                    owner.pendingText = str
                    owner.refreshText()
                }
            }
            else -> {}
        }
    }
}
