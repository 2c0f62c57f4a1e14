/*
 * Binds the home page's inflated layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_home_layout, and the one-argument form passes no parent and no attach. bind
 * then looks up each of the ten child views by id and hands them, with the root, to the private
 * constructor. A missing child makes bind throw before any binding object exists, so every public
 * field of a returned binding is non-null.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

/**
 * Binds R.layout.fragment_home_layout, a FrameLayout root holding the scrolling home page; all ten
 * views are required.
 */
public final class FragmentHomeLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAllHistory;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final TextView recentCaption;

  @NonNull
  public final LinearLayout recentCurrent;

  @NonNull
  public final ImageView recentIcon;

  @NonNull
  public final TextView recentTail;

  @NonNull
  public final TextView recentTitle;

  @NonNull
  public final LinearLayout searchCard;

  @NonNull
  public final LinearLayout toolSections;

  private FragmentHomeLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnAllHistory,
      @NonNull ImageButton btnSettings,
      @NonNull ScrollView homeScroll,
      @NonNull TextView recentCaption,
      @NonNull LinearLayout recentCurrent,
      @NonNull ImageView recentIcon,
      @NonNull TextView recentTail,
      @NonNull TextView recentTitle,
      @NonNull LinearLayout searchCard,
      @NonNull LinearLayout toolSections) {
    this.rootView = rootView;
    this.btnAllHistory = btnAllHistory;
    this.btnSettings = btnSettings;
    this.homeScroll = homeScroll;
    this.recentCaption = recentCaption;
    this.recentCurrent = recentCurrent;
    this.recentIcon = recentIcon;
    this.recentTail = recentTail;
    this.recentTitle = recentTitle;
    this.searchCard = searchCard;
    this.toolSections = toolSections;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true, so parent still supplies
    // layout params and the view is added by hand below; parent must then be non-null, or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_home_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id in id before searching, and a null result breaks out of this
    // labelled block with that id still set. If every view is found, the return inside the block
    // exits first. Example: with btnSettings and recentIcon both absent, the break happens at
    // btnSettings, so only btnSettings is named in the error.
    missingId: {
      id = R.id.btnAllHistory;
      TextView btnAllHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnAllHistory == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.recentCaption;
      TextView recentCaption = ViewBindings.findChildViewById(rootView, id);
      if (recentCaption == null) {
        break missingId;
      }

      id = R.id.recentCurrent;
      LinearLayout recentCurrent = ViewBindings.findChildViewById(rootView, id);
      if (recentCurrent == null) {
        break missingId;
      }

      id = R.id.recentIcon;
      ImageView recentIcon = ViewBindings.findChildViewById(rootView, id);
      if (recentIcon == null) {
        break missingId;
      }

      id = R.id.recentTail;
      TextView recentTail = ViewBindings.findChildViewById(rootView, id);
      if (recentTail == null) {
        break missingId;
      }

      id = R.id.recentTitle;
      TextView recentTitle = ViewBindings.findChildViewById(rootView, id);
      if (recentTitle == null) {
        break missingId;
      }

      id = R.id.searchCard;
      LinearLayout searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.toolSections;
      LinearLayout toolSections = ViewBindings.findChildViewById(rootView, id);
      if (toolSections == null) {
        break missingId;
      }

      // The root is cast here, after all children were found; a layout whose root is not a
      // FrameLayout throws ClassCastException at this point.
      return new FragmentHomeLayoutBinding((FrameLayout) rootView, btnAllHistory, btnSettings,
          homeScroll, recentCaption, recentCurrent, recentIcon, recentTail, recentTitle, searchCard,
          toolSections);
    }
    // Reached only through a break. getResourceName turns the int id into its readable resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
