/*
 * The shouldScroll flag, read from XML and changeable through its setter, is consulted only in
 * onMeasure.
 */
package dev.raltelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.alrovik.moon.android.R;

/**
 * List view that, depending on an XML attribute, measures itself at the full
 * height of its rows instead of scrolling.
 */
public final class ScrollingOptionalListView extends ListView {
	private boolean shouldScroll;

	public ScrollingOptionalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollingOptionalListView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public ScrollingOptionalListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// Scrolling is on by default, both without attributes and when the attribute is absent.
		shouldScroll = true;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrollingOptionalListView, 0, 0);
			shouldScroll = array.getBoolean(R.styleable.ScrollingOptionalListView_shouldScroll, true);
			array.recycle();
		}
	}

	public final boolean getShouldScroll() {
		return this.shouldScroll;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With scrolling off, the height bound is Integer.MAX_VALUE >> 2 (1,073,741,823), the
		// largest size that fits in the 30 bits a MeasureSpec keeps beside its two mode bits; in
		// AT_MOST mode the list then sizes itself to its rows.
		if (this.shouldScroll) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Near-unbounded height, so every row is laid out
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Only stores the flag; it takes effect at the next measure pass, which this setter does not
	 * request.
	 */
	public final void setShouldScroll(boolean shouldScroll) {
		this.shouldScroll = shouldScroll;
	}
}
