package com.talpa.livecaption.open

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talpa.livecaption.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LiveCaptionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windowManager: ShadowWindowManagerImpl = Shadow.extract(app.getSystemService(WindowManager::class.java))
    private val preferences = app.getSharedPreferences("lc_preferences", Context.MODE_PRIVATE)

    private fun start(granted: Boolean = true) = Robolectric.buildService(LiveCaptionService::class.java).also {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        it.create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun heardLanguage() = recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)

    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsSavedLanguageAndCaptionsInOrder() {
        preferences.edit().putString("lc_key_language_current", "fr").apply()
        start()
        val window = windowManager.views.single()
        assertEquals("French", window.text(R.id.lc_language_tv))
        assertEquals("fr", heardLanguage())

        recognizer().triggerOnResults(said("hello"))
        recognizer().triggerOnResults(said("world"))
        recognizer().triggerOnPartialResults(said("and"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello world and", window.text(R.id.lc_float_content))
    }

    @Test
    fun pickedLanguageIsShownSavedAndHeardNext() {
        start()
        val window = windowManager.views.single()
        window.findViewById<View>(R.id.lc_language_tv_click).performClick()
        val menu = windowManager.views.last()
        assertEquals(View.GONE, window.visibility)
        menu.findViewById<View>(R.id.lc_float_cancel).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(window.visibility, menu.visibility))
        assertNull(preferences.getString("lc_key_language_current", null))

        window.findViewById<View>(R.id.lc_language_tv_click).performClick()
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        menu.layout(0, 0, 1080, menu.measuredHeight)
        val list = menu.findViewById<RecyclerView>(R.id.lc_float_language_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        assertEquals("English Spanish French German Hindi Chinese Japanese", rows.joinToString(" ") { it.text })
        rows[1].performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(window.visibility, menu.visibility))
        assertEquals("Spanish", window.text(R.id.lc_language_tv))
        assertEquals("es", preferences.getString("lc_key_language_current", null))

        assertEquals("en", heardLanguage())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("es", heardLanguage())
    }

    @Test
    fun closeRemovesWindowReleasesRecognizerAndStops() {
        val service = start()
        val recognizer = recognizer()
        windowManager.views.single().findViewById<View>(R.id.lc_cancel_click).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windowManager.views.isEmpty())

        val click = shadowOf(app).nextStartedService
        assertTrue(click.getBooleanExtra("lc_click_notification", false))
        service.withIntent(click).startCommand(0, 2)
        assertTrue(recognizer.isDestroyed)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        recognizer.triggerOnResults(said("late"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windowManager.views.isEmpty())
    }

    @Test
    fun withoutMicrophonePermissionNothingShowsAndServiceStops() {
        val service = start(granted = false)
        assertTrue(windowManager.views.isEmpty())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
