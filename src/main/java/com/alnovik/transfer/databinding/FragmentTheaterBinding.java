/*
 * Binds the fragment_theater layout to typed fields: a LinearLayout root, a category row, a filter
 * text view, a list host, its scroll container and a search input. Either inflate overload builds
 * the view tree and hands it to bind. bind finds each child by id in a fixed order and throws as
 * soon as one is absent. The private constructor runs only after every lookup succeeds, so all
 * final fields are non-null and come from the same tree.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class FragmentTheaterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout categoryRow;

  @NonNull
  public final TextView filterBtn;

  @NonNull
  public final LinearLayout listHost;

  @NonNull
  public final NestedScrollView listScroll;

  @NonNull
  public final EditText searchInput;

  private FragmentTheaterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout categoryRow, @NonNull TextView filterBtn,
      @NonNull LinearLayout listHost, @NonNull NestedScrollView listScroll,
      @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.categoryRow = categoryRow;
    this.filterBtn = filterBtn;
    this.listHost = listHost;
    this.listScroll = listScroll;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Returns a tree with no parent, so the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static FragmentTheaterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTheaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply layout params, and
    // the add below happens only on request. With attachToParent true, a null parent makes addView
    // throw.
    View root = inflater.inflate(R.layout.fragment_theater, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTheaterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it naming the failed view. For
      // example, if categoryRow and filterBtn are found but listHost is not, id stays
      // R.id.listHost and the earlier finds are dropped.
      id = R.id.categoryRow;
      LinearLayout categoryRow = ViewBindings.findChildViewById(rootView, id);
      if (categoryRow == null) {
        break missingId;
      }

      id = R.id.filterBtn;
      TextView filterBtn = ViewBindings.findChildViewById(rootView, id);
      if (filterBtn == null) {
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

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the passed root is not a LinearLayout.
      return new FragmentTheaterBinding((LinearLayout) rootView, categoryRow, filterBtn, listHost,
          listScroll, searchInput);
    }
    // getResourceName returns the package:id/name form, so the message names the exact view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
