/*
 * Turns a checkbox preference into a radio button. It draws a radio drawable, ignores clicks on an
 * item that is already checked, and unchecks its sibling RadioPreferenceX items when it becomes
 * checked. Siblings find each other in s0, when a preference is given its parent group.
 */
package name.raltelio.common.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Set;

import name.raltelio.common.ui.DrawableResIds;

public class RadioPreferenceX extends CheckBoxPreference {
  /**
   * Links are added on both sides, and the set ignores duplicates when a pair is linked again.
   */
  private Set<RadioPreferenceX> radioPeers = new HashSet<>();

  @Override
  public void setChecked(boolean checked) {
    super.setChecked(checked);

    // Peers are set to false, which does not loop back, so the chain ends after one pass.
    if (checked) {
      for (RadioPreferenceX peer : radioPeers) {
        peer.setChecked(false);
      }
    }
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    // The drawable is swapped before the parent binds, so the bound state is drawn with it.
    View v = holder.findViewById(android.R.id.checkbox);
    if (v instanceof CompoundButton) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        ((CompoundButton) v).setButtonDrawable(DrawableResIds.radioButton);
      else
        ((CompoundButton) v).setButtonDrawable(DrawableResIds.radioButtonLegacy);
    }

    super.onBindViewHolder(holder);
  }

  @Override
  protected void onClick() {
    // The parent click toggles the state and asks the change listener first, so it runs only for
    // an unchecked item.

    // Don't allow "deselect" in our preference model.
    if (!isChecked()) super.onClick();
  }

  @Override
  public void s0(Preference newParent, boolean initState) {
    super.s0(newParent, initState);

    if (newParent instanceof PreferenceGroup) {
      PreferenceGroup parent = (PreferenceGroup)newParent;
      for (int i = parent.getPreferenceCount() -1; i >= 0; --i) {
        Preference child = parent.getPreference(i);
        if ((child instanceof RadioPreferenceX) && (child != this)) {
          // Adding on both sides lets a preference that joins later link itself to those already
          // in the group.
          radioPeers.add((RadioPreferenceX) child);
          ((RadioPreferenceX) child).radioPeers.add(this);
        }
      }
    }
  }

  public RadioPreferenceX(Context context) {
    super(context);
  }

  public RadioPreferenceX(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RadioPreferenceX(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
