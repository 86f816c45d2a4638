package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class DialogRedPacketOpenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button openBtn;

  @NonNull
  public final TextView openHint;

  @NonNull
  public final TextView openResult;

  /**
   * Private, with bind as the only caller, passing references it has already checked.
   */
  private DialogRedPacketOpenBinding(@NonNull FrameLayout rootView, @NonNull Button openBtn,
      @NonNull TextView openHint, @NonNull TextView openResult) {
    this.rootView = rootView;
    this.openBtn = openBtn;
    this.openHint = openHint;
    this.openResult = openResult;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedPacketOpenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedPacketOpenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params. The addView below attaches
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_red_packet_open, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedPacketOpenBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // For example, with openBtn present but openHint absent, the second check breaks out while id
    // is R.id.openHint, so openResult is never looked up.
    missingId: {
      id = R.id.openBtn;
      Button openBtn = ViewBindings.findChildViewById(rootView, id);
      if (openBtn == null) {
        break missingId;
      }

      id = R.id.openHint;
      TextView openHint = ViewBindings.findChildViewById(rootView, id);
      if (openHint == null) {
        break missingId;
      }

      id = R.id.openResult;
      TextView openResult = ViewBindings.findChildViewById(rootView, id);
      if (openResult == null) {
        break missingId;
      }

      return new DialogRedPacketOpenBinding((FrameLayout) rootView, openBtn, openHint, openResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
