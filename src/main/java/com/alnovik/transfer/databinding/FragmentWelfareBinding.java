/*
 * Binds the fragment_welfare layout to typed fields: a LinearLayout root, an ad hint, a
 * RecyclerView chat list, a MaterialButton check-in button and three other text views. inflate
 * builds the tree from the layout resource and passes it to bind. bind resolves the six children
 * in declaration order inside one labelled block, and the first missing one ends the block and
 * turns into an exception. A returned binding therefore never holds a null view.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alnovik.transfer.R;

public final class FragmentWelfareBinding implements ViewBinding {
  /**
   * Private root, returned through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adHint;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final MaterialButton checkinBtn;

  @NonNull
  public final TextView coinLine;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final TextView packetRemain;

  private FragmentWelfareBinding(@NonNull LinearLayout rootView, @NonNull TextView adHint,
      @NonNull RecyclerView chatList, @NonNull MaterialButton checkinBtn,
      @NonNull TextView coinLine, @NonNull TextView groupTitle, @NonNull TextView packetRemain) {
    this.rootView = rootView;
    this.adHint = adHint;
    this.chatList = chatList;
    this.checkinBtn = checkinBtn;
    this.coinLine = coinLine;
    this.groupTitle = groupTitle;
    this.packetRemain = packetRemain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attach: no layout params come from a
   * container.
   */
  @NonNull
  public static FragmentWelfareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelfareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done separately so that bind
    // always receives the inflated root itself. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_welfare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelfareBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for which id is reported. If adHint, chatList and checkinBtn are found
      // but coinLine is absent, id holds R.id.coinLine when the block exits, and groupTitle and
      // packetRemain are never looked up.
      id = R.id.adHint;
      TextView adHint = ViewBindings.findChildViewById(rootView, id);
      if (adHint == null) {
        break missingId;
      }

      id = R.id.chatList;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.checkinBtn;
      MaterialButton checkinBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkinBtn == null) {
        break missingId;
      }

      id = R.id.coinLine;
      TextView coinLine = ViewBindings.findChildViewById(rootView, id);
      if (coinLine == null) {
        break missingId;
      }

      id = R.id.groupTitle;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.packetRemain;
      TextView packetRemain = ViewBindings.findChildViewById(rootView, id);
      if (packetRemain == null) {
        break missingId;
      }

      // Only reached when all six lookups returned non-null. A root that is not a LinearLayout
      // fails here with ClassCastException.
      return new FragmentWelfareBinding((LinearLayout) rootView, adHint, chatList, checkinBtn,
          coinLine, groupTitle, packetRemain);
    }
    // The message is built from the id left by the last assignment before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
