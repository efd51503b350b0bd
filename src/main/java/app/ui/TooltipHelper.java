package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import dev.raltelio.BaseApplication;

public abstract class TooltipHelper {

  private static boolean handleLongClick(View view) {
    return showTooltip(view, view.getContentDescription());
  }

  public static void setupTooltip(View view) {
    view.setOnLongClickListener(v -> handleLongClick(v));
  }

  /**
   * Shows the text as a toast above the view, or below it when the view
   * is near the top of the screen.
   *
   * @param view The source view (usually a button).
   * @param tooltipText The text to display in the tooltip.
   *
   * @return true if tooltip displayed; false otherwise
   */
  private static boolean showTooltip(final View view,
                              final CharSequence tooltipText) {
    if (TextUtils.isEmpty(tooltipText)) {
      return false;
    } else {
      int[] screenPos = new int[2];
      Rect displayFrame = new Rect();
      view.getLocationOnScreen(screenPos);
      view.getWindowVisibleDisplayFrame(displayFrame);
      Context context = view.getContext();
      int width = view.getWidth();
      int height = view.getHeight();
      int centerX = screenPos[0] + width / 2;
      int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

      final float DP = 48.0f;
      float dpi = context.getResources().getDisplayMetrics().density;
      int dp = (int) (dpi * DP);

      Toast toast = BaseApplication.makeToastText(context,
              tooltipText, Toast.LENGTH_SHORT);

      if (screenPos[1] < dp)
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
              centerX - screenWidth / 2,
              screenPos[1] - displayFrame.top + height);
      else
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                centerX - screenWidth / 2,
                screenPos[1] - displayFrame.top - dp);

      toast.show();
      return true;
    }
  }

}
