/*
 * Builds an AlertDialog that, once a non-empty title is set, puts the dialog_message layout in
 * place of the standard title area. setTitle, title and message only store text in fields. create
 * reads those fields, fills the custom view, passes it to setView and then lets the base builder
 * make the dialog. With no title, create adds nothing and the dialog comes straight from the base
 * builder.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrovik.moon.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Alert dialog builder that, once a title is set, shows the title and an
 * optional message in a custom layout, with any listed image buttons
 * added to it.
 */
public final class MessageDialogBuilder extends AlertDialog.Builder {

    private CharSequence title;
    private CharSequence message;
    /**
     * Untyped list; create casts each element to ImageButton and adds it to the button container.
     */
    private List buttons = new ArrayList();

    public MessageDialogBuilder(ContextThemeWrapper context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public AlertDialog create() {
        // setTitle does not pass the title to the base builder, so without this branch the dialog
        // shows no title at all.
        if (!TextUtils.isEmpty(title)) {
            View dlgView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.dialog_message, null);
            TextView mTitle = dlgView.findViewById(R.id.title);
            mTitle.setText(title);
            TextView mMessage = dlgView.findViewById(R.id.message);
            // An empty or null message hides the message view entirely.
            if (TextUtils.isEmpty(message)) {
                mMessage.setVisibility(View.GONE);
            } else {
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(message);
                // With a message shown, the title drops CENTER_VERTICAL, if its params are
                // RelativeLayout ones, so it is no longer centred vertically.
                ViewGroup.LayoutParams layoutParams = mTitle.getLayoutParams();
                RelativeLayout.LayoutParams relParams =
                        layoutParams instanceof RelativeLayout.LayoutParams ? (RelativeLayout.LayoutParams) layoutParams : null;
                if (relParams != null) {
                    relParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                }
            }
            Iterable buttonList = buttons;
            Collection results = new ArrayList(CollectionsKt.collectionSizeOrDefault(buttonList, 10));
            Iterator iterator = buttonList.iterator();
            // addView throws IllegalStateException for a view that already has a parent, so each
            // button can sit in only one created dialog.
            while (iterator.hasNext()) {
                ImageButton button = (ImageButton) iterator.next();
                ((ViewGroup) dlgView.findViewById(R.id.button_container)).addView(button);
                results.add(Unit.INSTANCE);
            }
            // setView must come before super.create, which builds the dialog from the builder's
            // stored settings.
            setView(dlgView);
        }
        AlertDialog create = super.create();
        // Throws NullPointerException if the base builder returns null.
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }

    /**
     * setMessage is not overridden, so text passed to it goes to the base builder's message, not
     * the message field read by create.
     */
    @Override
    public MessageDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public MessageDialogBuilder title(int title) {
        return setTitle(getContext().getText(title));
    }

    /**
     * Resolves the string resource at once; this is the only method that fills the message field.
     */
    public MessageDialogBuilder message(int message) {
        this.message = getContext().getText(message);
        return this;
    }

    /**
     * Sets only a positive button.
     */
    public MessageDialogBuilder buttons(int text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }
}
