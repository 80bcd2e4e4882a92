// Stand-in for androidx.viewbinding:viewbinding (not served here): the lookup that the generated *Binding classes call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** Looks up a binding's child views by id. */
public final class ViewBindings {
  private ViewBindings() {
  }

  /** The first direct child of {@code rootView} with this id, else the first descendant with it, else null. */
  @Nullable
  public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      // View.NO_ID matches id-less children here; androidx returns null for it.
      if (child.getId() == id) {
        @SuppressWarnings("unchecked") T found = (T) child;
        return found;
      }
    }
    for (int i = 0; i < group.getChildCount(); i++) {
      T found = findChildViewById(group.getChildAt(i), id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
