/*
 * Button that, after a long press, calls its click listener repeatedly until the touch is lifted
 * or cancelled or a key is released. onLongClick sets longPressActive and posts repeatRunnable,
 * which clicks and reposts itself every zoomSpeed milliseconds while the flag holds and the button
 * is enabled.
 */
package dev.raltelio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.alrovik.moon.android.R;

/** Automatically repeating to adjust zoom. */
public final class ZoomButton extends AppCompatButton implements View.OnLongClickListener {
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Repeats the click while the long press lasts.
	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (ZoomButton.isLongPressActive(ZoomButton.this)) {
				if (ZoomButton.this.isEnabled()) {
					View.OnClickListener listener;
					listener = ZoomButton.getClickListener(ZoomButton.this);
					if (listener != null) {
						listener.onClick(ZoomButton.this);
					}
					// With the default 250 ms, a press held one second past the long-press point
					// fires about five clicks: at 0, 250, 500, 750 and 1000 ms.
					ZoomButton.getHandler(ZoomButton.this).postDelayed(this, ZoomButton.this.getZoomSpeed());
				}
			}
		}
	};
	private View.OnClickListener clickListener;
	private boolean longPressActive;
	private long zoomSpeed = 250L;

	public ZoomButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomButton(Context context, AttributeSet attrs, int defStyle) {
		// A defStyle of 0 falls back to the zoomButtonStyle theme attribute.
		super(context, attrs, defStyle != 0 ? defStyle : R.attr.zoomButtonStyle);
		this.setOnLongClickListener(this);
		this.setGravity(Gravity.CENTER);
	}

	public static final Handler getHandler(ZoomButton button) {
		return button.handler;
	}

	public static final View.OnClickListener getClickListener(ZoomButton button) {
		return button.clickListener;
	}

	public static final boolean isLongPressActive(ZoomButton button) {
		return button.longPressActive;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		this.clearFocus();
		return super.dispatchUnhandledMove(focused, direction);
	}

	public final long getZoomSpeed() {
		return this.zoomSpeed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		this.longPressActive = false;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Returning true consumes the long press, so releasing the finger does not fire a normal click
	 * on top of the repeats.
	 */
	@Override
	public boolean onLongClick(View v) {
		this.longPressActive = true;
		this.handler.post(this.repeatRunnable);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Setting the width to the new height keeps the button square whenever its height changes.
		if (h != oldh) {
			this.setWidth(h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Up or cancel ends repeating.
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			this.longPressActive = false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling clears the pressed state, and repeatRunnable stops reposting once isEnabled is
		// false.
		if (!enabled) {
			this.setPressed(false);
		}
		super.setEnabled(enabled);
	}

	/**
	 * The listener is also kept here because repeatRunnable calls it directly.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		this.clickListener = listener;
	}

	public final void setZoomSpeed(long zoomSpeed) {
		this.zoomSpeed = zoomSpeed;
	}
}
