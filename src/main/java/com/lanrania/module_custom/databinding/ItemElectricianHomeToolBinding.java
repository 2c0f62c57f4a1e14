/*
 * Binds the item_electrician_home_tool resource, whose root is a LinearLayout, to three typed
 * TextView references. inflate creates the tree, optionally adds it to a parent, and passes the
 * root to bind. bind looks up the three ids in order and throws, naming the first that is absent.
 * Otherwise it returns an immutable holder whose fields are never null.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class ItemElectricianHomeToolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toolCaption;

  @NonNull
  public final TextView toolSymbol;

  @NonNull
  public final TextView toolTitle;

  private ItemElectricianHomeToolBinding(@NonNull LinearLayout rootView,
      @NonNull TextView toolCaption, @NonNull TextView toolSymbol, @NonNull TextView toolTitle) {
    this.rootView = rootView;
    this.toolCaption = toolCaption;
    this.toolSymbol = toolSymbol;
    this.toolTitle = toolTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is detached and lacks container-specific layout params.
   */
  @NonNull
  public static ItemElectricianHomeToolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemElectricianHomeToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached; parent only supplies layout params, and attaching is done by the branch
    // below.
    View root = inflater.inflate(R.layout.item_electrician_home_tool, parent, false);
    // parent must be non-null when attachToParent is true. The root is added before bind, so it
    // stays attached even if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If both toolSymbol and toolTitle were missing, the exception would name toolSymbol, because it
   * is checked before toolTitle.
   */
  @NonNull
  public static ItemElectricianHomeToolBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.toolCaption;
      TextView toolCaption = ViewBindings.findChildViewById(rootView, id);
      if (toolCaption == null) {
        break missingId;
      }

      id = R.id.toolSymbol;
      TextView toolSymbol = ViewBindings.findChildViewById(rootView, id);
      if (toolSymbol == null) {
        break missingId;
      }

      id = R.id.toolTitle;
      TextView toolTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemElectricianHomeToolBinding((LinearLayout) rootView, toolCaption, toolSymbol,
          toolTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
