/*
 * Builds a binding for the fragment_simulation_layout resource, holding its root FrameLayout and
 * eight typed children: one ImageButton, six LinearLayouts and one TextView. inflate creates the
 * view tree, optionally adds it to a parent, then calls bind. bind locates each child by id and
 * either constructs the binding or throws, naming the first id it could not find. The fields are
 * final and set once, so the object is immutable after bind.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentSimulationLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Public fields are guaranteed non-null because bind rejects the tree before construction if any
   * lookup fails.
   */
  @NonNull
  public final ImageButton btnWorks;

  @NonNull
  public final LinearLayout quick220;

  @NonNull
  public final LinearLayout quick380;

  @NonNull
  public final LinearLayout quickControl;

  @NonNull
  public final LinearLayout quickRow;

  @NonNull
  public final TextView simulationResourceCount;

  @NonNull
  public final LinearLayout templateContactor;

  @NonNull
  public final LinearLayout templateLighting;

  private FragmentSimulationLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnWorks, @NonNull LinearLayout quick220, @NonNull LinearLayout quick380,
      @NonNull LinearLayout quickControl, @NonNull LinearLayout quickRow,
      @NonNull TextView simulationResourceCount, @NonNull LinearLayout templateContactor,
      @NonNull LinearLayout templateLighting) {
    this.rootView = rootView;
    this.btnWorks = btnWorks;
    this.quick220 = quick220;
    this.quick380 = quick380;
    this.quickControl = quickControl;
    this.quickRow = quickRow;
    this.simulationResourceCount = simulationResourceCount;
    this.templateContactor = templateContactor;
    this.templateLighting = templateLighting;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, leaving placement of getRoot() to the caller.
   */
  @NonNull
  public static FragmentSimulationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimulationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent, if given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_simulation_layout, parent, false);
    // A true flag with a null parent throws NullPointerException at addView. Attachment happens
    // before bind, so a bind failure still leaves the root in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Tries btnWorks first and templateLighting last, so with several views absent, the earliest one
   * in this order is the one reported.
   */
  @NonNull
  public static FragmentSimulationLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnWorks;
      // Searches the children of rootView, and their subtrees, for the id; rootView itself is not
      // matched.
      ImageButton btnWorks = ViewBindings.findChildViewById(rootView, id);
      if (btnWorks == null) {
        break missingId;
      }

      id = R.id.quick220;
      LinearLayout quick220 = ViewBindings.findChildViewById(rootView, id);
      if (quick220 == null) {
        break missingId;
      }

      id = R.id.quick380;
      LinearLayout quick380 = ViewBindings.findChildViewById(rootView, id);
      if (quick380 == null) {
        break missingId;
      }

      id = R.id.quickControl;
      LinearLayout quickControl = ViewBindings.findChildViewById(rootView, id);
      if (quickControl == null) {
        break missingId;
      }

      id = R.id.quickRow;
      LinearLayout quickRow = ViewBindings.findChildViewById(rootView, id);
      if (quickRow == null) {
        break missingId;
      }

      id = R.id.simulationResourceCount;
      TextView simulationResourceCount = ViewBindings.findChildViewById(rootView, id);
      if (simulationResourceCount == null) {
        break missingId;
      }

      id = R.id.templateContactor;
      LinearLayout templateContactor = ViewBindings.findChildViewById(rootView, id);
      if (templateContactor == null) {
        break missingId;
      }

      id = R.id.templateLighting;
      LinearLayout templateLighting = ViewBindings.findChildViewById(rootView, id);
      if (templateLighting == null) {
        break missingId;
      }

      // Runs only after all eight views are found. The cast assumes the layout's root is a
      // FrameLayout and throws ClassCastException otherwise.
      return new FragmentSimulationLayoutBinding((FrameLayout) rootView, btnWorks, quick220, quick380,
          quickControl, quickRow, simulationResourceCount, templateContactor, templateLighting);
    }
    // Maps the failing id to its package:type/entry name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
