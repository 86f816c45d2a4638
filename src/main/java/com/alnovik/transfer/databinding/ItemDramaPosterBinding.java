/*
 * Binds the item_drama_poster layout: a LinearLayout root with cover and play image views and
 * title and meta text views. inflate creates the tree and hands it to bind. bind fetches the four
 * children in a fixed order and throws on the first absent one. The constructor is private, so a
 * binding exists only when every view was found.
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

public final class ItemDramaPosterBinding implements ViewBinding {
  /**
   * Private root, returned as LinearLayout by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView play;

  @NonNull
  public final TextView title;

  private ItemDramaPosterBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover,
      @NonNull TextView meta, @NonNull ImageView play, @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.meta = meta;
    this.play = play;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Detached inflation: no parent, so no parent layout params.
   */
  @NonNull
  public static ItemDramaPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDramaPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; the explicit addView below attaches on request.
    // attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.item_drama_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDramaPosterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The two ImageView lookups, cover and play, are interleaved with the text views. If play is
      // absent, id is R.id.play at the break, while cover and meta had been found.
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

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Runs only after four non-null lookups. The root must be a LinearLayout or the cast throws.
      return new ItemDramaPosterBinding((LinearLayout) rootView, cover, meta, play, title);
    }
    // Builds the package:id/name string for the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
