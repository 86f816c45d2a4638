package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class ActivityNovelReadBinding implements ViewBinding {
  /**
   * Private root handed back by getRoot(). It is the very same object as the public root field,
   * since bind casts the inflated root into both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnCatalog;

  @NonNull
  public final TextView btnFav;

  @NonNull
  public final TextView btnFromPage;

  @NonNull
  public final TextView btnListen;

  @NonNull
  public final TextView btnPageNext;

  @NonNull
  public final TextView btnPagePrev;

  @NonNull
  public final TextView btnSettings;

  @NonNull
  public final ListView chapterList;

  @NonNull
  public final TextView listenBar;

  @NonNull
  public final TextView novelAdCountdown;

  @NonNull
  public final FrameLayout novelAdHost;

  @NonNull
  public final FrameLayout novelAdSlot;

  @NonNull
  public final LinearLayout pageBar;

  @NonNull
  public final TextView pageLabel;

  @NonNull
  public final LinearLayout readTabs;

  @NonNull
  public final LinearLayout reader;

  /**
   * Not looked up by id: bind assigns the inflated root itself, so root and getRoot() always
   * return the same object for a built binding, and no child with a root id is required.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView tabGame;

  @NonNull
  public final TextView tabHistory;

  @NonNull
  public final TextView tabMine;

  @NonNull
  public final TextView tabNovel;

  @NonNull
  public final TextView tabRiddle;

  @NonNull
  public final TextView tabTheater;

  @NonNull
  public final TextView tabWelfare;

  @NonNull
  public final FrameLayout textArea;

  @NonNull
  public final ScrollView textScroll;

  @NonNull
  public final TextView title;

  /**
   * Private so instances come only from bind, where every argument has already passed its null
   * check. It only stores references and does no other work.
   */
  private ActivityNovelReadBinding(@NonNull LinearLayout rootView, @NonNull TextView body,
      @NonNull TextView btnBack, @NonNull TextView btnCatalog, @NonNull TextView btnFav,
      @NonNull TextView btnFromPage, @NonNull TextView btnListen, @NonNull TextView btnPageNext,
      @NonNull TextView btnPagePrev, @NonNull TextView btnSettings, @NonNull ListView chapterList,
      @NonNull TextView listenBar, @NonNull TextView novelAdCountdown,
      @NonNull FrameLayout novelAdHost, @NonNull FrameLayout novelAdSlot,
      @NonNull LinearLayout pageBar, @NonNull TextView pageLabel, @NonNull LinearLayout readTabs,
      @NonNull LinearLayout reader, @NonNull LinearLayout root, @NonNull TextView tabGame,
      @NonNull TextView tabHistory, @NonNull TextView tabMine, @NonNull TextView tabNovel,
      @NonNull TextView tabRiddle, @NonNull TextView tabTheater, @NonNull TextView tabWelfare,
      @NonNull FrameLayout textArea, @NonNull ScrollView textScroll, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.btnBack = btnBack;
    this.btnCatalog = btnCatalog;
    this.btnFav = btnFav;
    this.btnFromPage = btnFromPage;
    this.btnListen = btnListen;
    this.btnPageNext = btnPageNext;
    this.btnPagePrev = btnPagePrev;
    this.btnSettings = btnSettings;
    this.chapterList = chapterList;
    this.listenBar = listenBar;
    this.novelAdCountdown = novelAdCountdown;
    this.novelAdHost = novelAdHost;
    this.novelAdSlot = novelAdSlot;
    this.pageBar = pageBar;
    this.pageLabel = pageLabel;
    this.readTabs = readTabs;
    this.reader = reader;
    this.root = root;
    this.tabGame = tabGame;
    this.tabHistory = tabHistory;
    this.tabMine = tabMine;
    this.tabNovel = tabNovel;
    this.tabRiddle = tabRiddle;
    this.tabTheater = tabTheater;
    this.tabWelfare = tabWelfare;
    this.textArea = textArea;
    this.textScroll = textScroll;
    this.title = title;
  }

  /**
   * Returns the LinearLayout root with a narrower type than the View that ViewBinding declares for
   * getRoot.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNovelReadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNovelReadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so it only shapes the root's layout params.
    // Attaching is done by the addView that follows, which throws if attachToParent is true and
    // parent is null.
    View root = inflater.inflate(R.layout.activity_novel_read, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the root whether or not it was attached, so the result is the same either way.
    return bind(root);
  }

  @NonNull
  public static ActivityNovelReadBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Order matters only for the error: lookups run alphabetically by id here, so if btnFav and
    // title are both absent the exception names btnFav.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCatalog;
      TextView btnCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalog == null) {
        break missingId;
      }

      id = R.id.btnFav;
      TextView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnFromPage;
      TextView btnFromPage = ViewBindings.findChildViewById(rootView, id);
      if (btnFromPage == null) {
        break missingId;
      }

      id = R.id.btnListen;
      TextView btnListen = ViewBindings.findChildViewById(rootView, id);
      if (btnListen == null) {
        break missingId;
      }

      id = R.id.btnPageNext;
      TextView btnPageNext = ViewBindings.findChildViewById(rootView, id);
      if (btnPageNext == null) {
        break missingId;
      }

      id = R.id.btnPagePrev;
      TextView btnPagePrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPagePrev == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // chapterList must be a ListView; a view with this id of another type fails the cast implied
      // by the generic lookup with ClassCastException.
      id = R.id.chapterList;
      ListView chapterList = ViewBindings.findChildViewById(rootView, id);
      if (chapterList == null) {
        break missingId;
      }

      id = R.id.listenBar;
      TextView listenBar = ViewBindings.findChildViewById(rootView, id);
      if (listenBar == null) {
        break missingId;
      }

      // The countdown, host and slot are required like every other view, so a layout without them
      // cannot be bound here.
      id = R.id.novelAdCountdown;
      TextView novelAdCountdown = ViewBindings.findChildViewById(rootView, id);
      if (novelAdCountdown == null) {
        break missingId;
      }

      id = R.id.novelAdHost;
      FrameLayout novelAdHost = ViewBindings.findChildViewById(rootView, id);
      if (novelAdHost == null) {
        break missingId;
      }

      id = R.id.novelAdSlot;
      FrameLayout novelAdSlot = ViewBindings.findChildViewById(rootView, id);
      if (novelAdSlot == null) {
        break missingId;
      }

      id = R.id.pageBar;
      LinearLayout pageBar = ViewBindings.findChildViewById(rootView, id);
      if (pageBar == null) {
        break missingId;
      }

      id = R.id.pageLabel;
      TextView pageLabel = ViewBindings.findChildViewById(rootView, id);
      if (pageLabel == null) {
        break missingId;
      }

      id = R.id.readTabs;
      LinearLayout readTabs = ViewBindings.findChildViewById(rootView, id);
      if (readTabs == null) {
        break missingId;
      }

      id = R.id.reader;
      LinearLayout reader = ViewBindings.findChildViewById(rootView, id);
      if (reader == null) {
        break missingId;
      }

      // The root field takes the inflated root directly instead of a lookup, and this cast throws
      // ClassCastException before any tab is checked if the root is not a LinearLayout.
      LinearLayout root = (LinearLayout) rootView;

      // Seven tab TextViews follow, each checked on its own; if tabGame exists but tabHistory does
      // not, id is left at R.id.tabHistory.
      id = R.id.tabGame;
      TextView tabGame = ViewBindings.findChildViewById(rootView, id);
      if (tabGame == null) {
        break missingId;
      }

      id = R.id.tabHistory;
      TextView tabHistory = ViewBindings.findChildViewById(rootView, id);
      if (tabHistory == null) {
        break missingId;
      }

      id = R.id.tabMine;
      TextView tabMine = ViewBindings.findChildViewById(rootView, id);
      if (tabMine == null) {
        break missingId;
      }

      id = R.id.tabNovel;
      TextView tabNovel = ViewBindings.findChildViewById(rootView, id);
      if (tabNovel == null) {
        break missingId;
      }

      id = R.id.tabRiddle;
      TextView tabRiddle = ViewBindings.findChildViewById(rootView, id);
      if (tabRiddle == null) {
        break missingId;
      }

      id = R.id.tabTheater;
      TextView tabTheater = ViewBindings.findChildViewById(rootView, id);
      if (tabTheater == null) {
        break missingId;
      }

      id = R.id.tabWelfare;
      TextView tabWelfare = ViewBindings.findChildViewById(rootView, id);
      if (tabWelfare == null) {
        break missingId;
      }

      id = R.id.textArea;
      FrameLayout textArea = ViewBindings.findChildViewById(rootView, id);
      if (textArea == null) {
        break missingId;
      }

      id = R.id.textScroll;
      ScrollView textScroll = ViewBindings.findChildViewById(rootView, id);
      if (textScroll == null) {
        break missingId;
      }

      // title is the last lookup, so reaching the return below means all twenty-eight ids
      // resolved.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root appears twice here: once cast as rootView and once as the separately cast root,
      // both the same object.
      return new ActivityNovelReadBinding((LinearLayout) rootView, body, btnBack, btnCatalog,
          btnFav, btnFromPage, btnListen, btnPageNext, btnPagePrev, btnSettings, chapterList,
          listenBar, novelAdCountdown, novelAdHost, novelAdSlot, pageBar, pageLabel, readTabs,
          reader, root, tabGame, tabHistory, tabMine, tabNovel, tabRiddle, tabTheater, tabWelfare,
          textArea, textScroll, title);
    }
    // Reached only through a break. getResourceName renders the stored id as its
    // package:type/entry name, which the thrown NullPointerException carries as its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
