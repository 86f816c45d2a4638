/*
 * Binds the item_chat_text row: a LinearLayout root with avatar, content and sender-name text
 * views. inflate builds the row from its layout, and bind looks up the three children in order.
 * bind stops at the first absent id and throws, so any binding it returns has all fields set.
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

public final class ItemChatTextBinding implements ViewBinding {
  /**
   * Exposed only through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView fromName;

  private ItemChatTextBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull TextView content, @NonNull TextView fromName) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.content = content;
    this.fromName = fromName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Gives a row that is not attached to any parent.
   */
  @NonNull
  public static ItemChatTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false here means parent only supplies layout params. Attaching happens next, when
    // asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_chat_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatTextBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If content is missing, id already holds R.id.content at the break and fromName is never
      // searched.
      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.fromName;
      TextView fromName = ViewBindings.findChildViewById(rootView, id);
      if (fromName == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the inflated root is not a LinearLayout.
      return new ItemChatTextBinding((LinearLayout) rootView, avatar, content, fromName);
    }
    // The resource name of the last assigned id becomes the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
