package name.raltelio.common.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A Button that repeats.  Pressing the Button triggers the OnClickListener once; holding it down
 * continually triggers the OnClickListener until the Button is released.
 */

public final class ZoomButton extends androidx.appcompat.widget.e_2 implements
        OnLongClickListener {
    /**
     * Using the main looper means repeats always run on the UI thread, whatever thread built the
     * button.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Frequency, in milliseconds, at which the button will fire so long as it's held.
     */
    private long zoomSpeed = 250;
    /**
     * We use our own OnClickListener to repeatedly communicate that the Button was clicked.
     */
    private OnClickListener clickListener;
    /**
     * <code>true</code> if the user is holding down the Button; otherwise, <code>false</code> if
     * the user isn't zooming.
     */
    private boolean pressed;
    private final RepeatRunnable repeater = new RepeatRunnable();

    /**
     * The runnable reposts itself every zoomSpeed ms while the button is held and enabled. After a
     * release or disable it simply stops reposting.
     */
    private class RepeatRunnable implements Runnable {

        public void run() {
            if (pressed && isEnabled()) {
                if (clickListener != null)
                    clickListener.onClick(ZoomButton.this);

                // The repost happens after the click, so the gap between clicks is zoomSpeed plus
                // the time the listener takes.
                handler.postDelayed(this, zoomSpeed);
            }
        }
    }

    public ZoomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomButton(Context context, AttributeSet attrs, int defStyle) {
        // A defStyle of 0 falls back to the zoom button style attribute.
        super(context, attrs, defStyle != 0 ? defStyle : UiAttrResIds.zoomButtonStyle);

        setOnLongClickListener(this);
        setGravity(Gravity.CENTER);
    }

    // Event listener overrides
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release ends repeating. The pending run sees pressed as false and does not
        // repost.
        pressed = false;
        return super.onKeyUp(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A finger lift or a cancelled gesture stops repeating in the same way.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            pressed = false;
        return super.onTouchEvent(event);
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Focus is given up when a focus move finds no next view.
        clearFocus();
        return super.dispatchUnhandledMove(focused, direction);
    }

    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // The listener is kept here so the repeater can call the same listener that super uses for
        // a single tap.
        this.clickListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is matched to the height to make the button square, only when the height
        // changes.
        if (h != oldh)
            setWidth(h);
    }

    public long getZoomSpeed$ueUI_release() {
        return zoomSpeed;
    }

    public void setZoomSpeed$ueUI_release(long zoomSpeed) {
        this.zoomSpeed = zoomSpeed;
    }

    public boolean onLongClick(View v) {
        // The first repeat click runs right away. Returning true marks the long press as handled,
        // so releasing does not fire an extra click.
        pressed = true;
        handler.post(repeater);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled button drops its pressed look. The repeater also checks isEnabled(), so
        // repeats stop too.
        if (!enabled)
            setPressed(false);
        super.setEnabled(enabled);
    }
}
