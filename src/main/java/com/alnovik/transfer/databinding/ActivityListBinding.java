package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alnovik.transfer.R;

public final class ActivityListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView estimateText;

  @NonNull
  public final TextInputEditText input;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final MaterialButton primaryBtn;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityListBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
      @NonNull TextView estimateText, @NonNull TextInputEditText input,
      @NonNull TextInputLayout inputLayout, @NonNull MaterialButton primaryBtn,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.content = content;
    this.estimateText = estimateText;
    this.input = input;
    this.inputLayout = inputLayout;
    this.primaryBtn = primaryBtn;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it, while attaching is left to
    // the explicit addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Views are checked in a fixed order and the first absent one ends the search; for example, if
    // content exists but estimateText does not, id still holds R.id.estimateText when the block is
    // left.
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.estimateText;
      TextView estimateText = ViewBindings.findChildViewById(rootView, id);
      if (estimateText == null) {
        break missingId;
      }

      id = R.id.input;
      TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.inputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.primaryBtn;
      MaterialButton primaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (primaryBtn == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded, and the root must be a LinearLayout or this
      // cast throws ClassCastException.
      return new ActivityListBinding((LinearLayout) rootView, content, estimateText, input,
          inputLayout, primaryBtn, subtitle, title);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the error shows a
    // readable resource name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
