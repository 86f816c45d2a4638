/*
 * Wraps the activity_drama_home layout, whose root FrameLayout also serves as the drama container.
 * inflate builds the view tree and hands it to bind, which looks up no children and only casts the
 * root.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alnovik.transfer.R;

public final class ActivityDramaHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout dramaContainer;

  private ActivityDramaHomeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout dramaContainer) {
    this.rootView = rootView;
    this.dramaContainer = dramaContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDramaHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDramaHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_drama_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDramaHomeBinding bind(@NonNull View rootView) {
    // The null check stays because @NonNull is not enforced at runtime, and the thrown exception
    // names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root itself, so dramaContainer and getRoot() return the same object,
    // and a root that is not a FrameLayout fails this cast with ClassCastException.
    FrameLayout dramaContainer = (FrameLayout) rootView;

    return new ActivityDramaHomeBinding((FrameLayout) rootView, dramaContainer);
  }
}
