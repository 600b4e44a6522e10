package caption.overlay

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.talpa.livecaption.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    private val context = RuntimeEnvironment.getApplication()
    private val window = FloatWindow()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun content() = window.rootView!!.findViewById<TextView>(R.id.lc_float_content).text.toString()

    @Test
    fun captionsShowFinalSegmentsInTimeOrderThenInterim() {
        window.showResult(context, RecognitionResult(1, "before "))
        idle()
        assertNull(window.rootView)

        window.showStart(context)
        window.showResult(context, RecognitionResult(20, "world "))
        window.showResult(context, RecognitionResult(10, "hello "))
        window.showInterim(context, "and")
        idle()
        assertEquals("hello world and", content())

        window.showResult(context, RecognitionResult(20, "there "))
        idle()
        assertEquals("hello there ", content())

        // After the collapse, a result with an earlier time still follows the text so far.
        window.showCaptionView(context)
        window.showResult(context, RecognitionResult(5, "again "))
        idle()
        assertEquals("hello there again ", content())
    }

    @Test
    fun dragMovesWindowByFingerDistance() {
        window.showStart(context)
        idle()
        val y = window.layoutParams!!.y
        val container = window.rootView!!.findViewById<View>(R.id.lc_floating_container)

        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 500f, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 530f, 0))
        assertEquals(y - 30, window.layoutParams!!.y)
    }
}
