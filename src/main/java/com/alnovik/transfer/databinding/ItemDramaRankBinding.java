/*
 * Binds the item_drama_rank layout: a LinearLayout root with a cover image and heat, meta, rank
 * and title text views. inflate builds the row and passes it to bind. bind searches the children
 * in the order declared and aborts at the first id that resolves to null, reporting that id's
 * resource name. The private constructor takes the found views only after all five are present.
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

public final class ItemDramaRankBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView heat;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView title;

  private ItemDramaRankBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover,
      @NonNull TextView heat, @NonNull TextView meta, @NonNull TextView rank,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.heat = heat;
    this.meta = meta;
    this.rank = rank;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to passing a null parent and false, which yields an unattached row.
   */
  @NonNull
  public static ItemDramaRankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDramaRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false keeps the parent's layout params but defers adding. A true attachToParent then
    // calls addView and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_drama_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDramaRankBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is overwritten before each find, so a break reports only the first failure. If both
      // rank and title were absent, only R.id.rank is named, because title is never reached.
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.heat;
      TextView heat = ViewBindings.findChildViewById(rootView, id);
      if (heat == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.rank;
      TextView rank = ViewBindings.findChildViewById(rootView, id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All five lookups succeeded here. A root that is not a LinearLayout raises
      // ClassCastException.
      return new ItemDramaRankBinding((LinearLayout) rootView, cover, heat, meta, rank, title);
    }
    // The failing id is converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
