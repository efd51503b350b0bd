package dev.raltelio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import com.alrovik.moon.android.R
import screen.ScreenMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.OnToggleListener

/**
 * Pair of zoom-in and zoom-out buttons that can fade out automatically after the last interaction.
 *
 */
class ZoomControl(context: Context, attrs: AttributeSet?, defStyle: Int)
    : RelativeLayout(context, attrs, defStyle) {

    // The zoom in button in this control
    private val zoomInButton: ZoomButton
    // The zoom out button in this control
    private val zoomOutButton: ZoomButton

    /**
     * Pending hide timer; only the most recent one is kept.
     */
    private var autoDismissJob: Job? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Whether the zoom control should be dismissed automatically after a time lag from the last interaction with the
     * control.
     *
     */
    var autoDismiss: Boolean = true
        set(value) {
            field = value
            // Turning auto-dismiss off cancels any pending hide; turning it on schedules nothing
            // until the next click or visibility change.
            if (!field) autoDismissJob?.cancel()
        }

    companion object {

        /**
         * Duration in milliseconds for the timer to auto-dismiss the zoom control.
         *
         */
        private val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
    }

    /**
     * Repeat speed shared by both zoom buttons; reads the zoom in button's value and sets it on both buttons.
     */
    var zoomSpeed: Long
        get() = zoomInButton.zoomSpeed
        set(value) {
            zoomInButton.zoomSpeed = value
            zoomOutButton.zoomSpeed = value
        }

    /**
     * Inflates the buttons and places the zoom in button beside or above the zoom out button, depending on the
     * screen's proportions.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.zoom_control, this, true)

        // One listener serves both buttons; the argument is true for zoom in and false for zoom
        // out.
        val clickListener = OnClickListener { v: View ->
            // Remember that the user is using ZoomControls
            scheduleAutoDismiss()

            // Perform the appropriate zoom action
            zoomListener?.onToggled(v === zoomInButton)
        }

        zoomOutButton = findViewById<ZoomButton>(R.id.zoom_out)!!
        zoomOutButton.text = "\u2013" // en dash

        zoomOutButton.setOnClickListener(clickListener)

        zoomInButton = findViewById<ZoomButton>(R.id.zoom_in)!!
        zoomInButton.text = "+" // plus

        zoomInButton.setOnClickListener(clickListener)

        val metrics = ScreenMetrics.from(context)
        // Landscape stacks zoom in above zoom out at the start edge; portrait puts it beside zoom
        // out, along the bottom.
        if (metrics.width > metrics.height)
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).also {
                it.addRule(ALIGN_PARENT_START)
                it.addRule(ABOVE, R.id.zoom_out)
            } else
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).also {
                it.addRule(ALIGN_PARENT_BOTTOM)
                it.addRule(END_OF, R.id.zoom_out)
            }
    }

    var zoomListener: OnToggleListener? = null

    /**
     * Cancel any scheduled dismissal of the control and schedule a new one.  Does nothing if
     * auto-dismiss is turned off.
     *
     */
    private fun scheduleAutoDismiss() = if (autoDismiss) {
            // Cancelling the previous timer makes the countdown restart from the latest
            // interaction.
            autoDismissJob?.cancel()
            autoDismissJob = CoroutineScope(Dispatchers.Default).launch {
                delay(zoomControlsTimeout)
                // The delay runs off the main thread, but the view is changed only on Main.
                withContext(Dispatchers.Main) { hide() }
            }
        } else
            Unit // no auto-dismiss

    /**
     * Animates appearance or disappearance of this control.
     */
    private fun animateVisibility(newVisibility: Int, fromAlpha: Float, toAlpha: Float) {
        // Skips redundant changes so a fade is not restarted when the control is already in the
        // target state.
        if (visibility != newVisibility) {
            // This assignment goes through the setVisibility override, so showing the control also
            // starts the auto-dismiss timer.
            visibility = newVisibility
            requestLayout()

            val animation: Animation = AlphaAnimation(fromAlpha, toAlpha)
            animation.duration = 500
            startAnimation(animation)
        }
    }

    /**
     * Hides the control with a fade-out animation if it is currently visible.
     *
     */
    fun hide() {
        if (visibility == VISIBLE) {
            animateVisibility(GONE, 1f, 0f)
        }
    }

    /**
     * Shows the control with a fade-in animation if it is not currently visible.
     *
     */
    fun show() {
        if (visibility != VISIBLE) {
            animateVisibility(VISIBLE, 0f, 1f)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops a pending hide from touching the view after it leaves the window.
        autoDismissJob?.cancel()

        super.onDetachedFromWindow()
    }

    /**
     * Sets the foreground colors for in and out buttons.
     *
     */
    fun setForegroundColor(color: Int) {
        zoomInButton.setTextColor(color)
        zoomOutButton.setTextColor(color)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Any call with VISIBLE, even when already visible, restarts the auto-dismiss countdown.
        if (visibility == VISIBLE) {
            scheduleAutoDismiss()
        }
    }

    /**
     * Sets whether or not the zoom in is enabled.
     *
     */
    fun setZoomInEnabled(enabled: Boolean) {
        zoomInButton.isEnabled = enabled
    }

    /**
     * Sets whether or not the zoom out is enabled.
     *
     */
    fun setZoomOutEnabled(enabled: Boolean) {
        zoomOutButton.isEnabled = enabled
    }
}
