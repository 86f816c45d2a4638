/*
 * Binds the fragment_novel layout to twenty-three typed fields under a LinearLayout root. They are
 * mostly TextViews and LinearLayouts, plus three HorizontalScrollViews, a NestedScrollView, a
 * ListView, an ImageView and an EditText. inflate creates the tree and hands its root to bind,
 * which resolves every child by id in a fixed order. bind builds an instance through the private
 * constructor only when none is missing. The fields are final, so binding a new tree means calling
 * inflate or bind again.
 */
package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class FragmentNovelBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot. The cast in bind requires the layout's top element
   * to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnFull;

  @NonNull
  public final TextView btnRead;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final LinearLayout categoryRow;

  @NonNull
  public final HorizontalScrollView categoryScroll;

  @NonNull
  public final TextView detailBack;

  @NonNull
  public final ListView detailChapters;

  @NonNull
  public final ImageView detailCover;

  @NonNull
  public final TextView detailIntro;

  @NonNull
  public final TextView detailMeta;

  @NonNull
  public final LinearLayout detailPanel;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final LinearLayout finishRow;

  @NonNull
  public final HorizontalScrollView finishScroll;

  @NonNull
  public final EditText keyword;

  @NonNull
  public final LinearLayout listHost;

  @NonNull
  public final TextView listenBar;

  @NonNull
  public final LinearLayout rankRow;

  @NonNull
  public final HorizontalScrollView rankScroll;

  @NonNull
  public final NestedScrollView scroller;

  @NonNull
  public final LinearLayout shelfSearch;

  @NonNull
  public final TextView statusLine;

  /**
   * Private, and called only from bind after every lookup has succeeded. It stores each reference
   * as given without further checks. The argument order must match the parameter list exactly,
   * because many neighbouring parameters share a type and a swap would still compile.
   */
  private FragmentNovelBinding(@NonNull LinearLayout rootView, @NonNull TextView btnFull,
      @NonNull TextView btnRead, @NonNull TextView btnSearch, @NonNull TextView btnSpeed,
      @NonNull LinearLayout categoryRow, @NonNull HorizontalScrollView categoryScroll,
      @NonNull TextView detailBack, @NonNull ListView detailChapters,
      @NonNull ImageView detailCover, @NonNull TextView detailIntro, @NonNull TextView detailMeta,
      @NonNull LinearLayout detailPanel, @NonNull TextView detailTitle,
      @NonNull LinearLayout finishRow, @NonNull HorizontalScrollView finishScroll,
      @NonNull EditText keyword, @NonNull LinearLayout listHost, @NonNull TextView listenBar,
      @NonNull LinearLayout rankRow, @NonNull HorizontalScrollView rankScroll,
      @NonNull NestedScrollView scroller, @NonNull LinearLayout shelfSearch,
      @NonNull TextView statusLine) {
    this.rootView = rootView;
    this.btnFull = btnFull;
    this.btnRead = btnRead;
    this.btnSearch = btnSearch;
    this.btnSpeed = btnSpeed;
    this.categoryRow = categoryRow;
    this.categoryScroll = categoryScroll;
    this.detailBack = detailBack;
    this.detailChapters = detailChapters;
    this.detailCover = detailCover;
    this.detailIntro = detailIntro;
    this.detailMeta = detailMeta;
    this.detailPanel = detailPanel;
    this.detailTitle = detailTitle;
    this.finishRow = finishRow;
    this.finishScroll = finishScroll;
    this.keyword = keyword;
    this.listHost = listHost;
    this.listenBar = listenBar;
    this.rankRow = rankRow;
    this.rankScroll = rankScroll;
    this.scroller = scroller;
    this.shelfSearch = shelfSearch;
    this.statusLine = statusLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNovelBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent. The root's layout params from the XML get no
    // parent to resolve against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNovelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the returned view is the layout's root, which bind needs. A
    // non-null parent still supplies matching layout params.
    View root = inflater.inflate(R.layout.fragment_novel, parent, false);
    // addView is called on parent directly, so attachToParent true with a null parent throws
    // NullPointerException here, before any binding.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNovelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets every failed lookup jump to the shared error path. id is assigned
    // just before each lookup, so after a break it names the first absent view. For example, if
    // detailChapters is missing, btnFull through detailBack are found and id becomes
    // R.id.detailChapters. The message then names it, and the remaining fifteen views are never
    // looked up.
    missingId: {
      id = R.id.btnFull;
      // A view found under this id but of another class fails the implicit cast on assignment with
      // a ClassCastException, which is not caught here.
      TextView btnFull = ViewBindings.findChildViewById(rootView, id);
      if (btnFull == null) {
        break missingId;
      }

      id = R.id.btnRead;
      TextView btnRead = ViewBindings.findChildViewById(rootView, id);
      if (btnRead == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.categoryRow;
      LinearLayout categoryRow = ViewBindings.findChildViewById(rootView, id);
      if (categoryRow == null) {
        break missingId;
      }

      id = R.id.categoryScroll;
      HorizontalScrollView categoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (categoryScroll == null) {
        break missingId;
      }

      id = R.id.detailBack;
      TextView detailBack = ViewBindings.findChildViewById(rootView, id);
      if (detailBack == null) {
        break missingId;
      }

      id = R.id.detailChapters;
      // Like every lookup here, this searches below rootView, so nesting the view deeper in the
      // layout does not stop binding. Removing it from the layout or changing its id does.
      ListView detailChapters = ViewBindings.findChildViewById(rootView, id);
      if (detailChapters == null) {
        break missingId;
      }

      id = R.id.detailCover;
      ImageView detailCover = ViewBindings.findChildViewById(rootView, id);
      if (detailCover == null) {
        break missingId;
      }

      id = R.id.detailIntro;
      TextView detailIntro = ViewBindings.findChildViewById(rootView, id);
      if (detailIntro == null) {
        break missingId;
      }

      id = R.id.detailMeta;
      TextView detailMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailMeta == null) {
        break missingId;
      }

      id = R.id.detailPanel;
      LinearLayout detailPanel = ViewBindings.findChildViewById(rootView, id);
      if (detailPanel == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.finishRow;
      LinearLayout finishRow = ViewBindings.findChildViewById(rootView, id);
      if (finishRow == null) {
        break missingId;
      }

      id = R.id.finishScroll;
      HorizontalScrollView finishScroll = ViewBindings.findChildViewById(rootView, id);
      if (finishScroll == null) {
        break missingId;
      }

      id = R.id.keyword;
      // keyword is bound as an EditText, so the layout element with this id must be an EditText or
      // a subclass of it.
      EditText keyword = ViewBindings.findChildViewById(rootView, id);
      if (keyword == null) {
        break missingId;
      }

      id = R.id.listHost;
      LinearLayout listHost = ViewBindings.findChildViewById(rootView, id);
      if (listHost == null) {
        break missingId;
      }

      id = R.id.listenBar;
      TextView listenBar = ViewBindings.findChildViewById(rootView, id);
      if (listenBar == null) {
        break missingId;
      }

      id = R.id.rankRow;
      LinearLayout rankRow = ViewBindings.findChildViewById(rootView, id);
      if (rankRow == null) {
        break missingId;
      }

      id = R.id.rankScroll;
      HorizontalScrollView rankScroll = ViewBindings.findChildViewById(rootView, id);
      if (rankScroll == null) {
        break missingId;
      }

      id = R.id.scroller;
      NestedScrollView scroller = ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      id = R.id.shelfSearch;
      LinearLayout shelfSearch = ViewBindings.findChildViewById(rootView, id);
      if (shelfSearch == null) {
        break missingId;
      }

      id = R.id.statusLine;
      TextView statusLine = ViewBindings.findChildViewById(rootView, id);
      if (statusLine == null) {
        break missingId;
      }

      // Reached only after all twenty-three lookups return non-null. The cast of rootView then
      // checks the root type last.
      return new FragmentNovelBinding((LinearLayout) rootView, btnFull, btnRead, btnSearch,
          btnSpeed, categoryRow, categoryScroll, detailBack, detailChapters, detailCover,
          detailIntro, detailMeta, detailPanel, detailTitle, finishRow, finishScroll, keyword,
          listHost, listenBar, rankRow, rankScroll, scroller, shelfSearch, statusLine);
    }
    // getResourceName turns the saved id into a package-qualified name for the message. The
    // exception type is NullPointerException, so callers handling a missing view must catch that.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
