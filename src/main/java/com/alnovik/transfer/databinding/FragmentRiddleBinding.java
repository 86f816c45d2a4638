/*
 * Binds the fragment_riddle layout: a ScrollView root holding six required children, namely two
 * MaterialButtons, three TextViews and a LinearLayout. inflate creates the tree and passes its
 * root to bind, which looks each child up by id. bind builds an instance only if all six are
 * present; otherwise it throws a NullPointerException naming the first one missing.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alnovik.transfer.R;

public final class FragmentRiddleBinding implements ViewBinding {
  /**
   * bind casts the given view to ScrollView for this field, so the layout's top element must be a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton adButton;

  @NonNull
  public final TextView levelLine;

  @NonNull
  public final MaterialButton levelsButton;

  @NonNull
  public final LinearLayout options;

  @NonNull
  public final TextView prompt;

  @NonNull
  public final TextView unlockBox;

  private FragmentRiddleBinding(@NonNull ScrollView rootView, @NonNull MaterialButton adButton,
      @NonNull TextView levelLine, @NonNull MaterialButton levelsButton,
      @NonNull LinearLayout options, @NonNull TextView prompt, @NonNull TextView unlockBox) {
    this.rootView = rootView;
    this.adButton = adButton;
    this.levelLine = levelLine;
    this.levelsButton = levelsButton;
    this.options = options;
    this.prompt = prompt;
    this.unlockBox = unlockBox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRiddleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRiddleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so this returns the ScrollView itself rather than parent. Attaching
    // is done just below instead.
    View root = inflater.inflate(R.layout.fragment_riddle, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRiddleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so a break leaves it on the first absent view. If
    // adButton and levelLine are found but levelsButton is not, the message names levelsButton,
    // and options, prompt and unlockBox are not checked.
    missingId: {
      id = R.id.adButton;
      MaterialButton adButton = ViewBindings.findChildViewById(rootView, id);
      if (adButton == null) {
        break missingId;
      }

      id = R.id.levelLine;
      TextView levelLine = ViewBindings.findChildViewById(rootView, id);
      if (levelLine == null) {
        break missingId;
      }

      id = R.id.levelsButton;
      MaterialButton levelsButton = ViewBindings.findChildViewById(rootView, id);
      if (levelsButton == null) {
        break missingId;
      }

      id = R.id.options;
      LinearLayout options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.prompt;
      TextView prompt = ViewBindings.findChildViewById(rootView, id);
      if (prompt == null) {
        break missingId;
      }

      id = R.id.unlockBox;
      TextView unlockBox = ViewBindings.findChildViewById(rootView, id);
      if (unlockBox == null) {
        break missingId;
      }

      return new FragmentRiddleBinding((ScrollView) rootView, adButton, levelLine, levelsButton,
          options, prompt, unlockBox);
    }
    // The resource name of the recorded id makes the error readable instead of showing a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
