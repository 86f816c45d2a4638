/*
 * Binds the item_library layout, whose root is a MaterialCardView, to typed fields: favourite and
 * play MaterialButtons plus title and meta text views. inflate builds the card and calls bind.
 * bind finds the four children in order and throws with the resource name of the first that is
 * missing. Unlike the LinearLayout-rooted bindings, getRoot here returns the card type.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.alnovik.transfer.R;

public final class ItemLibraryBinding implements ViewBinding {
  /**
   * The root is a MaterialCardView, and getRoot returns it as that type rather than as a plain
   * View.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton favBtn;

  @NonNull
  public final TextView meta;

  @NonNull
  public final MaterialButton playBtn;

  @NonNull
  public final TextView title;

  private ItemLibraryBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton favBtn,
      @NonNull TextView meta, @NonNull MaterialButton playBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.favBtn = favBtn;
    this.meta = meta;
    this.playBtn = playBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Produces a card with no parent attached.
   */
  @NonNull
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent when one is given; attaching waits for attachToParent and
    // then needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If favBtn is found but meta is not, id is R.id.meta when the block exits, and playBtn and
      // title are skipped.
      id = R.id.favBtn;
      MaterialButton favBtn = ViewBindings.findChildViewById(rootView, id);
      if (favBtn == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.playBtn;
      MaterialButton playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast is to MaterialCardView, so a root of any other type throws ClassCastException.
      return new ItemLibraryBinding((MaterialCardView) rootView, favBtn, meta, playBtn, title);
    }
    // getResourceName supplies the package:id/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
