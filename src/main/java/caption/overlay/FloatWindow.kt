/*
 * Shows live captions in an overlay window added through WindowManager. The worker-thread show
 * methods set or check active, post attachWindow to the main looper, then queue a message that
 * OverlayMessageHandler applies to textSegments and pendingText before calling refreshText.
 * attachWindow inflates and binds the layout only while rootView is null, and adds the window only
 * while layoutParams is null. The language menu is a second overlay that hides the caption view
 * until hideLanguageMenu runs. Dragging the container moves the window vertically.
 */
package caption.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talpa.livecaption.R

import livecaption.impl.LanguageRepository

import java.util.Locale
import java.util.TreeMap

@RequiresApi(Build.VERSION_CODES.Q)
internal class FloatWindow {
    /**
     * Finished results keyed by their time. Because this is a TreeMap, joinSegments appends them
     * in ascending time order, and a repeated time replaces the earlier text.
     */
    val textSegments = TreeMap<Long, String>()
    /**
     * All view changes and segment edits go through this main-looper handler. The lazy init is
     * synchronized because the first use can come from a worker thread.
     */
    private val handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OverlayMessageHandler(this@FloatWindow, Looper.getMainLooper()) }
    @Volatile
    internal var active = false

    var rootView: View? = null
    var layoutParams: WindowManager.LayoutParams? = null
    private var containerView: View? = null

    private var languageText: TextView? = null
    private var languageClickView: View? = null
    private var cancelClickView: View? = null
    private var touchStartY = 0f
    private var windowY = 0f

    private var menuView: View? = null
    private var languageList: RecyclerView? = null
    private var menuCancelText: TextView? = null
    var languageTag = "en"
    private var contentScroll: ScrollView? = null
    /**
     * Interim text shown after the joined segments until a result or start message clears it.
     */
    var pendingText: String? = null
    private var languageAdapter: LanguageAdapter? = null

    private var contentText: TextView? = null

    val languageRepository: LanguageRepository by lazy { LanguageRepositoryFactory.instance() }

    @SuppressLint("ClickableViewAccessibility")
    fun bindViews(view: View?) {
        view?.also { v ->
            this.rootView = v
            languageText = v.findViewById(R.id.lc_language_tv)
            cancelClickView = v.findViewById(R.id.lc_cancel_click)
            languageClickView = v.findViewById(R.id.lc_language_tv_click)
            contentText = v.findViewById(R.id.lc_float_content)
            contentScroll = v.findViewById(R.id.lc_content_sv)
            containerView = v.findViewById(R.id.lc_floating_container)
        }
        // Runs even when view is null; it then does nothing unless views were bound earlier.
        updateLanguageLabel()
        cancelClickView?.setOnClickListener {
            handler.sendMessage(handler.obtainMessage(MESSAGE_CLOSE_FLOAT))
        }
        languageClickView?.setOnClickListener { anchor: View ->
            val context = anchor.context
            val langs = languageRepository.languages()
            // The menu opens only when a context exists and the repository returns at least one
            // language.
            if (context != null && !langs.isNullOrEmpty()) {
                var mv = menuView
                // The menu is inflated and bound on the first click only; later clicks reuse the
                // same view.
                if (mv == null) {
                    mv = View.inflate(context, R.layout.lc_float_language_dialog, null)
                    bindMenuView(mv)
                    var adapter = languageAdapter
                    if (adapter == null) {
                        val ctx = rootView?.context
                        if (ctx != null) {
                            adapter = LanguageAdapter(
                                languageRepository.languages(),
                                LanguageSelectListener(this@FloatWindow)
                            )
                            languageList?.layoutManager = LinearLayoutManager(ctx)
                            languageList?.adapter = adapter
                            languageAdapter = adapter
                        }
                    } else {
                        adapter.items = languageRepository.languages()
                        adapter.notifyDataSetChanged()
                    }
                }

                mv?.apply {
                    // Hides the caption view while the menu is up; hideLanguageMenu shows it
                    // again.
                    this@FloatWindow.rootView?.visibility = View.GONE
                    visibility = View.VISIBLE
                    val params = WindowParamsFactory.create()
                    params.width = WindowManager.LayoutParams.MATCH_PARENT
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.BOTTOM
                    params.x = 0
                    params.y = this.context.resources.getDimensionPixelOffset(R.dimen.lc_float_language_bottom_margin)
                    val wm = this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    try {
                        // The first show adds the menu window; later shows only update its layout,
                        // because adding a view that is already attached throws.
                        if (!isAttachedToWindow) {
                            wm.addView(this, params)
                        } else {
                            wm.updateViewLayout(this, params)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        containerView?.setOnTouchListener { _, event: MotionEvent? ->
            val e = event ?: return@setOnTouchListener true
            if (e.action == MotionEvent.ACTION_DOWN) {
                touchStartY = e.rawY
                windowY = layoutParams?.y?.toFloat() ?: 0f
            } else if (e.action == MotionEvent.ACTION_MOVE) {
                val moveY = e.rawY
                // With BOTTOM gravity, y counts up from the bottom edge, so a finger moving down
                // lowers y. For example, with y 100 and a touch that goes from rawY 500 to 530,
                // windowY becomes 70 and the window moves 30 px down.
                windowY -= moveY - touchStartY
                touchStartY = moveY
                rootView?.let { rv ->
                    try {
                        layoutParams?.y = windowY.toInt()
                        val wm = rv.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.updateViewLayout(rv, layoutParams)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Every event is consumed, including ACTION_DOWN, so the container keeps receiving the
            // ACTION_MOVE events of the drag.
            true
        }
    }

    /**
     * Concatenates segment texts in key order with no separator.
     */
    internal fun joinSegments(): String {
        return buildString {
            for (e in textSegments.entries) {
                append(e.value)
            }
        }
    }

    internal fun refreshText() {
        val ct = contentText
        if (ct != null) {
            // Interim text follows the finished segments. For example, segments "Hello " and
            // "world" with pendingText "ag" display "Hello worldag".
            ct.text = joinSegments() + (pendingText ?: "")
        }
        contentScroll?.let { scroller ->
            scroller.postDelayed({
                scroller.fullScroll(View.FOCUS_DOWN)
            }, 300)
        }
    }

    fun attachWindow(context: Context?) {
        // An attach queued before the close message is handled must not add the window again.
        if (!active) return
        // Reuses the bound view when there is one; otherwise it inflates one with the given
        // context and binds it.
        val rv = rootView ?: View.inflate(context, R.layout.lc_float_layout, null).also {
            bindViews(it)
        }
        // A null layoutParams means the window is not yet added. Once it is set, later calls only
        // reuse the view. A failed add and MESSAGE_CLOSE_FLOAT null it again, so the next show
        // re-adds the window.
        if (layoutParams == null) {
            val params = WindowParamsFactory.create()
            layoutParams = params
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.BOTTOM
            params.x = 0
            // Offset measured from the bottom edge, because gravity is BOTTOM.
            params.y = rv.context.resources.getDimensionPixelOffset(R.dimen.lc_float_bottom_margin)
            val wm = rv.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                if (!rv.isAttachedToWindow) {
                    wm.addView(rv, params)
                } else {
                    wm.updateViewLayout(rv, params)
                }
            } catch (e: Exception) {
                layoutParams = null
                e.printStackTrace()
            }
        }
    }

    private fun bindMenuView(view: View?) {
        view?.also { v ->
            this.menuView = v
            languageList = v.findViewById(R.id.lc_float_language_list)
            menuCancelText = v.findViewById(R.id.lc_float_cancel)
        }
        menuCancelText?.setOnClickListener {
            hideLanguageMenu()
        }
    }

    internal fun hideLanguageMenu() {
        rootView?.visibility = View.VISIBLE
        menuView?.visibility = View.GONE
    }

    internal fun updateLanguageLabel() {
        // Shows the tag's display name in the default locale; for example, "en" gives "English"
        // when the default locale is English.
        val name = Locale.forLanguageTag(languageTag).displayName
        languageText?.text = name
    }

    @WorkerThread
    fun showStart(context: Context) {
        // Set before posting, so the attach runnable and the start message both pass their active
        // checks. Both go to the same main queue in order, so the window is attached before the
        // start message is handled.
        active = true
        handler.post {
            attachWindow(context)
        }
        Log.i(TAG, "showStart:")
        handler.sendMessage(handler.obtainMessage(MESSAGE_UPDATE_TEXT_START))
    }

    @WorkerThread
    fun showResult(context: Context, r: RecognitionResult) {
        // This and the other show methods do nothing until showStart has set active.
        if (!active) return
        handler.post {
            attachWindow(context)
        }
        Log.i(TAG, "Results:${r.text}")
        handler.sendMessage(handler.obtainMessage(MESSAGE_UPDATE_TEXT_RESULT, r))
    }

    @WorkerThread
    fun showInterim(context: Context, interimResults: String) {
        if (!active) return
        handler.post {
            attachWindow(context)
        }
        Log.d(TAG, "interimResults:${interimResults}")
        handler.sendMessage(handler.obtainMessage(MESSAGE_UPDATE_TEXT_INTERIM, interimResults))
    }

    @WorkerThread
    fun showCaptionView(
        context: Context
    ) {
        if (!active) return
        handler.post {
            attachWindow(context)
        }
        // The flush message collapses all segments received so far into one entry.
        handler.sendMessage(handler.obtainMessage(MESSAGE_FLUSH_TEXT))
    }
}
