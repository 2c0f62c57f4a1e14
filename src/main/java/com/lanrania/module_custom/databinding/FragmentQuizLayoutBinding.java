/*
 * Wraps the fragment_quiz_layout resource in one object with final, typed references to its root
 * FrameLayout and sixteen child views: one ImageButton, five LinearLayouts and ten TextViews.
 * Control always flows from inflate, through an optional addView on the parent, to bind. bind
 * resolves every child by id before the private constructor runs, and throws at the first id it
 * cannot find. Each instance therefore either holds sixteen non-null views or is never created. No
 * state is kept beyond these references.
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

public final class FragmentQuizLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot() as its concrete FrameLayout type; no public field exposes it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextView even though clicks can be attached to it, so callers get only TextView
   * methods unless they cast.
   */
  @NonNull
  public final TextView btnStartQuiz;

  /**
   * Like every public field here, final and non-null once bind returns, because bind checks each
   * lookup before constructing.
   */
  @NonNull
  public final ImageButton btnWrongBook;

  @NonNull
  public final LinearLayout exerciseControl;

  @NonNull
  public final LinearLayout exerciseSafety;

  @NonNull
  public final TextView quizAccuracyValue;

  @NonNull
  public final LinearLayout quizCategorySelector;

  @NonNull
  public final TextView quizCategoryValue;

  @NonNull
  public final LinearLayout quizCountSelector;

  @NonNull
  public final TextView quizCountValue;

  @NonNull
  public final LinearLayout quizExplanationSelector;

  @NonNull
  public final TextView quizExplanationValue;

  @NonNull
  public final TextView quizHeroTitle;

  @NonNull
  public final TextView quizJudgeCaption;

  @NonNull
  public final TextView quizPracticedValue;

  @NonNull
  public final TextView quizSingleCaption;

  @NonNull
  public final TextView quizWrongValue;

  /**
   * Private, so the only way to obtain an instance is bind, directly or through inflate.
   */
  private FragmentQuizLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView btnStartQuiz,
      @NonNull ImageButton btnWrongBook, @NonNull LinearLayout exerciseControl,
      @NonNull LinearLayout exerciseSafety, @NonNull TextView quizAccuracyValue,
      @NonNull LinearLayout quizCategorySelector, @NonNull TextView quizCategoryValue,
      @NonNull LinearLayout quizCountSelector, @NonNull TextView quizCountValue,
      @NonNull LinearLayout quizExplanationSelector, @NonNull TextView quizExplanationValue,
      @NonNull TextView quizHeroTitle, @NonNull TextView quizJudgeCaption,
      @NonNull TextView quizPracticedValue, @NonNull TextView quizSingleCaption,
      @NonNull TextView quizWrongValue) {
    this.rootView = rootView;
    this.btnStartQuiz = btnStartQuiz;
    this.btnWrongBook = btnWrongBook;
    this.exerciseControl = exerciseControl;
    this.exerciseSafety = exerciseSafety;
    this.quizAccuracyValue = quizAccuracyValue;
    this.quizCategorySelector = quizCategorySelector;
    this.quizCategoryValue = quizCategoryValue;
    this.quizCountSelector = quizCountSelector;
    this.quizCountValue = quizCountValue;
    this.quizExplanationSelector = quizExplanationSelector;
    this.quizExplanationValue = quizExplanationValue;
    this.quizHeroTitle = quizHeroTitle;
    this.quizJudgeCaption = quizJudgeCaption;
    this.quizPracticedValue = quizPracticedValue;
    this.quizSingleCaption = quizSingleCaption;
    this.quizWrongValue = quizWrongValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and false. The root therefore gets no parent-derived layout
   * params and stays detached until the caller adds getRoot().
   */
  @NonNull
  public static FragmentQuizLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuizLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching. A non-null parent is used only to generate the root's
    // layout params; attaching is handled by the explicit branch below.
    View root = inflater.inflate(R.layout.fragment_quiz_layout, parent, false);
    // Requires a non-null parent when true, since addView is called on it directly. The root is
    // attached before bind, so if bind throws, the view stays in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks the sixteen ids in declaration order. Each failed lookup leaves the labelled block with
   * id still set to that view's id, which the code after the block turns into a message.
   */
  @NonNull
  public static FragmentQuizLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnStartQuiz;
      // findChildViewById looks among the descendants of rootView and returns null, not an
      // exception, when nothing matches.
      TextView btnStartQuiz = ViewBindings.findChildViewById(rootView, id);
      if (btnStartQuiz == null) {
        break missingId;
      }

      // Lookups stop at the first gap. With btnWrongBook and quizWrongValue both absent, only
      // btnWrongBook is reported, because it is checked second and quizWrongValue last.
      id = R.id.btnWrongBook;
      ImageButton btnWrongBook = ViewBindings.findChildViewById(rootView, id);
      if (btnWrongBook == null) {
        break missingId;
      }

      id = R.id.exerciseControl;
      LinearLayout exerciseControl = ViewBindings.findChildViewById(rootView, id);
      if (exerciseControl == null) {
        break missingId;
      }

      id = R.id.exerciseSafety;
      LinearLayout exerciseSafety = ViewBindings.findChildViewById(rootView, id);
      if (exerciseSafety == null) {
        break missingId;
      }

      id = R.id.quizAccuracyValue;
      TextView quizAccuracyValue = ViewBindings.findChildViewById(rootView, id);
      if (quizAccuracyValue == null) {
        break missingId;
      }

      id = R.id.quizCategorySelector;
      LinearLayout quizCategorySelector = ViewBindings.findChildViewById(rootView, id);
      if (quizCategorySelector == null) {
        break missingId;
      }

      id = R.id.quizCategoryValue;
      TextView quizCategoryValue = ViewBindings.findChildViewById(rootView, id);
      if (quizCategoryValue == null) {
        break missingId;
      }

      id = R.id.quizCountSelector;
      LinearLayout quizCountSelector = ViewBindings.findChildViewById(rootView, id);
      if (quizCountSelector == null) {
        break missingId;
      }

      id = R.id.quizCountValue;
      TextView quizCountValue = ViewBindings.findChildViewById(rootView, id);
      if (quizCountValue == null) {
        break missingId;
      }

      id = R.id.quizExplanationSelector;
      LinearLayout quizExplanationSelector = ViewBindings.findChildViewById(rootView, id);
      if (quizExplanationSelector == null) {
        break missingId;
      }

      id = R.id.quizExplanationValue;
      TextView quizExplanationValue = ViewBindings.findChildViewById(rootView, id);
      if (quizExplanationValue == null) {
        break missingId;
      }

      id = R.id.quizHeroTitle;
      TextView quizHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (quizHeroTitle == null) {
        break missingId;
      }

      id = R.id.quizJudgeCaption;
      TextView quizJudgeCaption = ViewBindings.findChildViewById(rootView, id);
      if (quizJudgeCaption == null) {
        break missingId;
      }

      id = R.id.quizPracticedValue;
      TextView quizPracticedValue = ViewBindings.findChildViewById(rootView, id);
      if (quizPracticedValue == null) {
        break missingId;
      }

      id = R.id.quizSingleCaption;
      TextView quizSingleCaption = ViewBindings.findChildViewById(rootView, id);
      if (quizSingleCaption == null) {
        break missingId;
      }

      id = R.id.quizWrongValue;
      TextView quizWrongValue = ViewBindings.findChildViewById(rootView, id);
      if (quizWrongValue == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed. The FrameLayout cast runs last, so a root
      // of another type fails with ClassCastException, not the missing-view error.
      return new FragmentQuizLayoutBinding((FrameLayout) rootView, btnStartQuiz, btnWrongBook,
          exerciseControl, exerciseSafety, quizAccuracyValue, quizCategorySelector,
          quizCategoryValue, quizCountSelector, quizCountValue, quizExplanationSelector,
          quizExplanationValue, quizHeroTitle, quizJudgeCaption, quizPracticedValue,
          quizSingleCaption, quizWrongValue);
    }
    // Converts the int id into its package:type/entry resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals an inflated tree that does not contain a view this binding needs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
