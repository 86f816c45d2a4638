/*
 * Binds the fragment_history layout to typed fields. inflate builds the tree from that layout and
 * passes its root to bind. bind looks up ten required children by id and hands them, with the
 * LinearLayout root, to the private constructor. Callers then use the public fields for the
 * children and getRoot for the whole tree. Because instances come only from bind, every field is
 * non-null once an instance exists.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class FragmentHistoryBinding implements ViewBinding {
  /**
   * The layout's top element. bind casts the given view to LinearLayout, so this holds only when
   * that element is one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountLine;

  @NonNull
  public final TextView btnClear;

  @NonNull
  public final LinearLayout channelRow;

  @NonNull
  public final LinearLayout listHost;

  @NonNull
  public final NestedScrollView listScroll;

  @NonNull
  public final TextView tabDrama;

  @NonNull
  public final TextView tabFav;

  @NonNull
  public final TextView tabNovel;

  @NonNull
  public final LinearLayout tabRow;

  @NonNull
  public final TextView tabWatch;

  private FragmentHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView accountLine,
      @NonNull TextView btnClear, @NonNull LinearLayout channelRow, @NonNull LinearLayout listHost,
      @NonNull NestedScrollView listScroll, @NonNull TextView tabDrama, @NonNull TextView tabFav,
      @NonNull TextView tabNovel, @NonNull LinearLayout tabRow, @NonNull TextView tabWatch) {
    this.rootView = rootView;
    this.accountLine = accountLine;
    this.btnClear = btnClear;
    this.channelRow = channelRow;
    this.listHost = listHost;
    this.listScroll = listScroll;
    this.tabDrama = tabDrama;
    this.tabFav = tabFav;
    this.tabNovel = tabNovel;
    this.tabRow = tabRow;
    this.tabWatch = tabWatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container supplies layout params for the root, and the view stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the call returns the layout's own root instead
    // of parent. bind needs that root, while a non-null parent still shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before the lookup, so a break leaves id holding the first missing view's
    // id. For example, if accountLine and btnClear are found but channelRow is absent, the code
    // after the block reports channelRow and the later views are never looked up.
    missingId: {
      id = R.id.accountLine;
      TextView accountLine = ViewBindings.findChildViewById(rootView, id);
      if (accountLine == null) {
        break missingId;
      }

      id = R.id.btnClear;
      TextView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.channelRow;
      LinearLayout channelRow = ViewBindings.findChildViewById(rootView, id);
      if (channelRow == null) {
        break missingId;
      }

      id = R.id.listHost;
      LinearLayout listHost = ViewBindings.findChildViewById(rootView, id);
      if (listHost == null) {
        break missingId;
      }

      id = R.id.listScroll;
      NestedScrollView listScroll = ViewBindings.findChildViewById(rootView, id);
      if (listScroll == null) {
        break missingId;
      }

      id = R.id.tabDrama;
      TextView tabDrama = ViewBindings.findChildViewById(rootView, id);
      if (tabDrama == null) {
        break missingId;
      }

      id = R.id.tabFav;
      TextView tabFav = ViewBindings.findChildViewById(rootView, id);
      if (tabFav == null) {
        break missingId;
      }

      id = R.id.tabNovel;
      TextView tabNovel = ViewBindings.findChildViewById(rootView, id);
      if (tabNovel == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.tabWatch;
      TextView tabWatch = ViewBindings.findChildViewById(rootView, id);
      if (tabWatch == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed.
      return new FragmentHistoryBinding((LinearLayout) rootView, accountLine, btnClear, channelRow,
          listHost, listScroll, tabDrama, tabFav, tabNovel, tabRow, tabWatch);
    }
    // Converts the numeric id to its full resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
