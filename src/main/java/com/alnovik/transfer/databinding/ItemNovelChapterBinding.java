/*
 * Binds the item_novel_chapter row: a LinearLayout root with name and state text views. inflate
 * builds the row and hands it to bind. bind looks up both children and throws, naming the first
 * missing id, before any binding is created.
 */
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

import com.alnovik.transfer.R;

public final class ItemNovelChapterBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView state;

  private ItemNovelChapterBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull TextView state) {
    this.rootView = rootView;
    this.name = name;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Yields a row with no parent and therefore no parent layout params.
   */
  @NonNull
  public static ItemNovelChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNovelChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; adding happens next, on request, and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_novel_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNovelChapterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If name is absent, id is R.id.name at the break and state is never looked up.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // Reached only with both views found; a root that is not a LinearLayout throws
      // ClassCastException.
      return new ItemNovelChapterBinding((LinearLayout) rootView, name, state);
    }
    // The id left by the last assignment becomes the resource name in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
