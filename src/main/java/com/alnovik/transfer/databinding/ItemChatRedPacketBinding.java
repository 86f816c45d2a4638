/*
 * Binds the item_chat_red_packet row layout: a LinearLayout root holding an avatar and sender
 * name, plus a nested packetCard LinearLayout with title and subtitle text views. inflate produces
 * the row and passes it to bind. bind finds the five children by id, stopping at the first that is
 * missing, and only then builds the immutable binding. Callers reach the row through getRoot and
 * the parts through the public final fields.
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

public final class ItemChatRedPacketBinding implements ViewBinding {
  /**
   * Private root; getRoot exposes it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView fromName;

  @NonNull
  public final LinearLayout packetCard;

  @NonNull
  public final TextView packetSub;

  @NonNull
  public final TextView packetTitle;

  private ItemChatRedPacketBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull TextView fromName, @NonNull LinearLayout packetCard, @NonNull TextView packetSub,
      @NonNull TextView packetTitle) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.fromName = fromName;
    this.packetCard = packetCard;
    this.packetSub = packetSub;
    this.packetTitle = packetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached row with no parent layout params.
   */
  @NonNull
  public static ItemChatRedPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatRedPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the row the parent's layout params without adding it.
    // A true attachToParent adds it afterwards and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_chat_red_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatRedPacketBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each id is written before its lookup, so the exception below names the first absent view.
      // For example, a layout lacking packetCard reports R.id.packetCard even though avatar and
      // fromName were found.
      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.fromName;
      TextView fromName = ViewBindings.findChildViewById(rootView, id);
      if (fromName == null) {
        break missingId;
      }

      id = R.id.packetCard;
      LinearLayout packetCard = ViewBindings.findChildViewById(rootView, id);
      if (packetCard == null) {
        break missingId;
      }

      id = R.id.packetSub;
      TextView packetSub = ViewBindings.findChildViewById(rootView, id);
      if (packetSub == null) {
        break missingId;
      }

      id = R.id.packetTitle;
      TextView packetTitle = ViewBindings.findChildViewById(rootView, id);
      if (packetTitle == null) {
        break missingId;
      }

      // packetCard is a separate LinearLayout from the root. The cast applies only to the root and
      // throws ClassCastException if it is another view type.
      return new ItemChatRedPacketBinding((LinearLayout) rootView, avatar, fromName, packetCard,
          packetSub, packetTitle);
    }
    // Turns the failing int id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
