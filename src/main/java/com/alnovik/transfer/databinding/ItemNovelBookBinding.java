/*
 * Binds the item_novel_book layout: a LinearLayout root with a cover image and title and meta text
 * views. inflate creates the tree and passes it to bind. bind finds each child by id in a fixed
 * order and throws on the first one missing, so a binding always has all three views.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class ItemNovelBookBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView title;

  private ItemNovelBookBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover,
      @NonNull TextView meta, @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.meta = meta;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Returns an unattached tree; the caller adds getRoot() where needed.
   */
  @NonNull
  public static ItemNovelBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNovelBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false lets parent set layout params without adding the view. attachToParent true adds
    // it next and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_novel_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNovelBookBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // For example, a layout without meta leaves id as R.id.meta at the break, and title is not
      // searched.
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the view is a LinearLayout.
      return new ItemNovelBookBinding((LinearLayout) rootView, cover, meta, title);
    }
    // Resolves the failing id to its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
