/*
 * Measures like a normal ListView, or, when shouldScroll is false, with an unbounded height so it
 * grows to fit every row; the flag comes from an XML attribute or the setter.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view with optional scrolling.
 * If {@link #setShouldScroll(boolean)} is set to <code>false</code>,
 * then the view will expand to display all rows.
 */
public final class ScrollingOptionalListView extends ListView {

    private boolean shouldScroll = true;

    public ScrollingOptionalListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingOptionalListView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ScrollingOptionalListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        if (attrs != null) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, UiStyleableResIds.scrollingOptionalListView, 0, 0);
            // Defaults to true when the attribute is absent.
            shouldScroll = attributes.getBoolean(UiStyleableResIds.scrollingOptionalListViewShouldScroll, true);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (shouldScroll) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // AT_MOST with a very large size lets the ListView sum all row heights; shifting right
            // by 2 keeps the size within the 30 bits a MeasureSpec leaves after its two mode bits.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }

    public boolean getShouldScroll() {
        return shouldScroll;
    }

    public void setShouldScroll(final boolean shouldScroll) {
        // The new value is used on the next measure pass.
        this.shouldScroll = shouldScroll;
    }
}
