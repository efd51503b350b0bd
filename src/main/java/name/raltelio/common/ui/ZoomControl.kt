package name.raltelio.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewConfiguration
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.display.DisplayInfo

/**
 * A view holding zoom-in and zoom-out [ZoomButton]s that fades out after a timeout.
 */
public class ZoomControl
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) :
    RelativeLayout(context, attrs, defStyle) {

    /**
     * Interface implemented by client receivers to enact the actual zooming when the buttons are
     * pressed.
     */
    var zoomListener: ZoomListener? = null

    private var dismissJob: Job? = null

    var autoDismiss = true
        set(autoDismiss) {
            field = autoDismiss
            // Auto-dismiss turned off: cancel any pending dismissal.
            if (!autoDismiss) dismissJob?.cancel()
        }
    private val zoomOutButton: ZoomButton
    private val zoomInButton: ZoomButton

    init {
        // Inflate the layout content onto this object.
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.zoom_control, this, true)
        val rZoomDown = R.id.zoom_out
        zoomOutButton = findViewById(rZoomDown)
        zoomOutButton.setText("\u2013")
        zoomOutButton.setOnClickListener {
            dismissControlsDelayed()
            zoomListener?.onZoom(false)
        }
        zoomInButton = findViewById(R.id.zoom_in)
        zoomInButton.setText("+")
        zoomInButton.setOnClickListener {
            dismissControlsDelayed()
            zoomListener?.onZoom(true)
        }

        // In landscape the zoom-in button goes above the zoom-out button, otherwise beside it.
        val display = DisplayInfo[context]
        if (display.width() > display.height()) {
            val zoomInLP = zoomInButton.layoutParams as RelativeLayout.LayoutParams
            // START and END rules need API 17. Older versions fall back to LEFT and RIGHT.
            if (Build.VERSION.SDK_INT >= 17) zoomInLP.addRule(ALIGN_PARENT_START) else zoomInLP.addRule(
                ALIGN_PARENT_LEFT
            )
            zoomInLP.addRule(ABOVE, rZoomDown)
        } else {
            val zoomInLP = zoomInButton.layoutParams as RelativeLayout.LayoutParams
            zoomInLP.addRule(ALIGN_PARENT_BOTTOM)
            if (Build.VERSION.SDK_INT >= 17) zoomInLP.addRule(END_OF, rZoomDown) else zoomInLP.addRule(
                RIGHT_OF, rZoomDown
            )
        }
    }

    private fun dismissControlsDelayed() {
        if (!autoDismiss) return
        // Cancelling the pending job makes each click restart the timeout instead of stacking
        // several hides.
        dismissJob?.cancel()
        // This scope is not tied to the view's lifecycle. onDetachedFromWindow cancels the job so
        // it cannot hide a detached view.
        val scope = CoroutineScope(Dispatchers.Default)
        dismissJob = scope.launch {
            delay(zoomControlsTimeout)
            // hideControls changes view state, so it must run on the main thread.
            withContext(Dispatchers.Main) {
                hideControls()
            }
        }
    }

    /**
     * Changes the visibility of this view with a fade, if it differs from the current one.
     */
    private fun animateVisibility(newVisibility: Int, startAlpha: Float, endAlpha: Float) {
        // Skips the fade when the visibility would not change, so a running animation is not
        // restarted.
        if (visibility == newVisibility) return
        // This goes through the overridden setVisibility, so showing the controls also schedules
        // their dismissal.
        visibility = newVisibility

        requestLayout()
        val animation = AlphaAnimation(startAlpha, endAlpha)
        animation.duration = 500
        startAnimation(animation)
    }

    fun hideControls() {
        // Only hide controls if they are not already hidden.
        if (visibility != VISIBLE) return
        animateVisibility(GONE, 1f, 0f)
    }

    fun showControls() {
        // Only show controls if they are not already visible.
        if (visibility == VISIBLE) return
        animateVisibility(VISIBLE, 0f, 1f)
    }

    /**
     * Changes the zooming animation speed of the zoom buttons.
     * @param zoomSpeed speed in milliseconds
     */
    fun setZoomSpeed(zoomSpeed: Long) {
        zoomInButton.zoomSpeed = zoomSpeed
        zoomOutButton.zoomSpeed = zoomSpeed
    }

    // Reads only the zoom-in button. It matches the zoom-out button only when both were set
    // through setZoomSpeed.
    val zoomSpeed: Long
        get() = zoomInButton.zoomSpeed

    override fun onDetachedFromWindow() {
        dismissJob?.cancel()
        super.onDetachedFromWindow()
    }

    fun setForegroundColor(color: Int) {
        zoomInButton.setTextColor(color)
        zoomOutButton.setTextColor(color)
    }

    /**
     * Becoming visible restarts the auto-dismiss timer.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Any change to VISIBLE restarts the hide timer, including the one made by showControls.
        // Nothing is scheduled when autoDismiss is off.
        if (visibility == VISIBLE) dismissControlsDelayed()
    }

    fun setZoomInEnabled(isEnabled: Boolean) {
        zoomInButton.setEnabled(isEnabled)
    }

    fun setZoomOutEnabled(isEnabled: Boolean) {
        zoomOutButton.setEnabled(isEnabled)
    }

    companion object {
        /**
         * Delay after which we auto-dismiss button controls, if [autoDismiss] is set.
         */
        private val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
    }
}
