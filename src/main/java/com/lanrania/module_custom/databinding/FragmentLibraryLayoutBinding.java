/*
 * Turns the fragment_library_layout resource into one object that holds final, typed references to
 * its root FrameLayout and fourteen child views: one ImageButton, ten LinearLayouts and three
 * TextViews. Both inflate overloads end in bind. bind looks up every child by id and throws at the
 * first one that is absent; otherwise it hands all of them to the private constructor. Because
 * bind is the only path to the constructor, a returned instance never holds a null view. The
 * object keeps no other state: callers read the public fields and place getRoot() on screen.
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

public final class FragmentLibraryLayoutBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot(), which returns the concrete FrameLayout type
   * rather than plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is assigned once, from a view that bind has already found, so callers
   * can use it without a null check.
   */
  @NonNull
  public final ImageButton btnLibraryFavorites;

  @NonNull
  public final LinearLayout categoryBasics;

  @NonNull
  public final LinearLayout categoryComponents;

  @NonNull
  public final LinearLayout categoryCurrent;

  @NonNull
  public final LinearLayout categoryDiagrams;

  @NonNull
  public final LinearLayout categoryFormula;

  @NonNull
  public final LinearLayout categoryParameters;

  @NonNull
  public final LinearLayout categoryPins;

  @NonNull
  public final LinearLayout categorySymbols;

  @NonNull
  public final TextView libraryContentCount;

  @NonNull
  public final LinearLayout librarySearch;

  @NonNull
  public final TextView libraryStatusBadge;

  @NonNull
  public final LinearLayout libraryStatusCard;

  @NonNull
  public final TextView libraryStatusTitle;

  private FragmentLibraryLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnLibraryFavorites, @NonNull LinearLayout categoryBasics,
      @NonNull LinearLayout categoryComponents, @NonNull LinearLayout categoryCurrent,
      @NonNull LinearLayout categoryDiagrams, @NonNull LinearLayout categoryFormula,
      @NonNull LinearLayout categoryParameters, @NonNull LinearLayout categoryPins,
      @NonNull LinearLayout categorySymbols, @NonNull TextView libraryContentCount,
      @NonNull LinearLayout librarySearch, @NonNull TextView libraryStatusBadge,
      @NonNull LinearLayout libraryStatusCard, @NonNull TextView libraryStatusTitle) {
    this.rootView = rootView;
    this.btnLibraryFavorites = btnLibraryFavorites;
    this.categoryBasics = categoryBasics;
    this.categoryComponents = categoryComponents;
    this.categoryCurrent = categoryCurrent;
    this.categoryDiagrams = categoryDiagrams;
    this.categoryFormula = categoryFormula;
    this.categoryParameters = categoryParameters;
    this.categoryPins = categoryPins;
    this.categorySymbols = categorySymbols;
    this.libraryContentCount = libraryContentCount;
    this.librarySearch = librarySearch;
    this.libraryStatusBadge = libraryStatusBadge;
    this.libraryStatusCard = libraryStatusCard;
    this.libraryStatusTitle = libraryStatusTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no container, so the root gets no layout params from a parent and is not
   * attached; the caller must add getRoot() itself.
   */
  @NonNull
  public static FragmentLibraryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Passing parent still lets the inflater build layout
    // params for the root that match the parent's type, and attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_library_layout, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    // The view is added before bind runs, so a bind failure leaves the root attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the children in declaration order, then casts rootView to FrameLayout. A root of
   * another type therefore throws ClassCastException only after all fourteen lookups succeed.
   */
  @NonNull
  public static FragmentLibraryLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnLibraryFavorites;
      // findChildViewById searches the views beneath rootView, not rootView itself, and yields
      // null when no view has the id.
      ImageButton btnLibraryFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnLibraryFavorites == null) {
        break missingId;
      }

      // Order only affects reporting. If both categoryBasics and categoryPins were missing, id
      // would still hold R.id.categoryBasics when the block is left, so the message would name
      // that view alone.
      id = R.id.categoryBasics;
      LinearLayout categoryBasics = ViewBindings.findChildViewById(rootView, id);
      if (categoryBasics == null) {
        break missingId;
      }

      id = R.id.categoryComponents;
      LinearLayout categoryComponents = ViewBindings.findChildViewById(rootView, id);
      if (categoryComponents == null) {
        break missingId;
      }

      id = R.id.categoryCurrent;
      LinearLayout categoryCurrent = ViewBindings.findChildViewById(rootView, id);
      if (categoryCurrent == null) {
        break missingId;
      }

      id = R.id.categoryDiagrams;
      LinearLayout categoryDiagrams = ViewBindings.findChildViewById(rootView, id);
      if (categoryDiagrams == null) {
        break missingId;
      }

      id = R.id.categoryFormula;
      LinearLayout categoryFormula = ViewBindings.findChildViewById(rootView, id);
      if (categoryFormula == null) {
        break missingId;
      }

      id = R.id.categoryParameters;
      LinearLayout categoryParameters = ViewBindings.findChildViewById(rootView, id);
      if (categoryParameters == null) {
        break missingId;
      }

      id = R.id.categoryPins;
      LinearLayout categoryPins = ViewBindings.findChildViewById(rootView, id);
      if (categoryPins == null) {
        break missingId;
      }

      id = R.id.categorySymbols;
      LinearLayout categorySymbols = ViewBindings.findChildViewById(rootView, id);
      if (categorySymbols == null) {
        break missingId;
      }

      id = R.id.libraryContentCount;
      TextView libraryContentCount = ViewBindings.findChildViewById(rootView, id);
      if (libraryContentCount == null) {
        break missingId;
      }

      id = R.id.librarySearch;
      LinearLayout librarySearch = ViewBindings.findChildViewById(rootView, id);
      if (librarySearch == null) {
        break missingId;
      }

      id = R.id.libraryStatusBadge;
      TextView libraryStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (libraryStatusBadge == null) {
        break missingId;
      }

      id = R.id.libraryStatusCard;
      LinearLayout libraryStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (libraryStatusCard == null) {
        break missingId;
      }

      id = R.id.libraryStatusTitle;
      TextView libraryStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (libraryStatusTitle == null) {
        break missingId;
      }

      return new FragmentLibraryLayoutBinding((FrameLayout) rootView, btnLibraryFavorites,
          categoryBasics, categoryComponents, categoryCurrent, categoryDiagrams, categoryFormula,
          categoryParameters, categoryPins, categorySymbols, libraryContentCount, librarySearch,
          libraryStatusBadge, libraryStatusCard, libraryStatusTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no throws clause, and a layout missing a required id
    // fails here rather than on later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
