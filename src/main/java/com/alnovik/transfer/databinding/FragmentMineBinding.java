/*
 * Binds the fragment_mine layout, whose top element is a ScrollView, to typed fields. inflate
 * creates the tree and passes its root to bind. bind finds the ten required children by id,
 * including four MaterialButtons, and builds an instance through the private constructor only when
 * all are present. A missing child stops binding with a NullPointerException that names it, so
 * code holding an instance can use any field without null checks.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alnovik.transfer.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Set from the view given to bind after a cast to ScrollView, which throws ClassCastException if
   * the layout's top element is some other type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView coinLine;

  @NonNull
  public final MaterialButton copyInviteBtn;

  @NonNull
  public final MaterialButton fillInviteBtn;

  @NonNull
  public final TextView inviteCodeBig;

  @NonNull
  public final TextView inviteHint;

  @NonNull
  public final LinearLayout menuList;

  @NonNull
  public final MaterialButton primaryBtn;

  @NonNull
  public final MaterialButton shareInviteBtn;

  @NonNull
  public final TextView userMeta;

  @NonNull
  public final TextView userTitle;

  private FragmentMineBinding(@NonNull ScrollView rootView, @NonNull TextView coinLine,
      @NonNull MaterialButton copyInviteBtn, @NonNull MaterialButton fillInviteBtn,
      @NonNull TextView inviteCodeBig, @NonNull TextView inviteHint,
      @NonNull LinearLayout menuList, @NonNull MaterialButton primaryBtn,
      @NonNull MaterialButton shareInviteBtn, @NonNull TextView userMeta,
      @NonNull TextView userTitle) {
    this.rootView = rootView;
    this.coinLine = coinLine;
    this.copyInviteBtn = copyInviteBtn;
    this.fillInviteBtn = fillInviteBtn;
    this.inviteCodeBig = inviteCodeBig;
    this.inviteHint = inviteHint;
    this.menuList = menuList;
    this.primaryBtn = primaryBtn;
    this.shareInviteBtn = shareInviteBtn;
    this.userMeta = userMeta;
    this.userTitle = userTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller places getRoot into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false because with true, inflate would return parent rather than
    // the ScrollView that bind must receive.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    // Attaching happens here instead, so parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in a fixed order, and id always holds the id being checked, so breaking out
    // leaves it on the first absent view. For example, if only fillInviteBtn is absent, coinLine
    // and copyInviteBtn are found first and the message names fillInviteBtn.
    missingId: {
      id = R.id.coinLine;
      // If a view with this id exists but is not a TextView, the assignment's implicit cast throws
      // ClassCastException instead of taking the missing-id path.
      TextView coinLine = ViewBindings.findChildViewById(rootView, id);
      if (coinLine == null) {
        break missingId;
      }

      id = R.id.copyInviteBtn;
      MaterialButton copyInviteBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyInviteBtn == null) {
        break missingId;
      }

      id = R.id.fillInviteBtn;
      MaterialButton fillInviteBtn = ViewBindings.findChildViewById(rootView, id);
      if (fillInviteBtn == null) {
        break missingId;
      }

      id = R.id.inviteCodeBig;
      TextView inviteCodeBig = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeBig == null) {
        break missingId;
      }

      id = R.id.inviteHint;
      TextView inviteHint = ViewBindings.findChildViewById(rootView, id);
      if (inviteHint == null) {
        break missingId;
      }

      id = R.id.menuList;
      LinearLayout menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.primaryBtn;
      MaterialButton primaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (primaryBtn == null) {
        break missingId;
      }

      id = R.id.shareInviteBtn;
      MaterialButton shareInviteBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareInviteBtn == null) {
        break missingId;
      }

      id = R.id.userMeta;
      TextView userMeta = ViewBindings.findChildViewById(rootView, id);
      if (userMeta == null) {
        break missingId;
      }

      id = R.id.userTitle;
      TextView userTitle = ViewBindings.findChildViewById(rootView, id);
      if (userTitle == null) {
        break missingId;
      }

      return new FragmentMineBinding((ScrollView) rootView, coinLine, copyInviteBtn, fillInviteBtn,
          inviteCodeBig, inviteHint, menuList, primaryBtn, shareInviteBtn, userMeta, userTitle);
    }
    // Only reached through a break. getResourceName gives the package-qualified name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
