package com.alnovik.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnovik.transfer.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(), typed as ConstraintLayout because bind casts
   * the inflated root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final TextView fullscreenBtn;

  @NonNull
  public final TextView navGame;

  @NonNull
  public final TextView navHistory;

  @NonNull
  public final TextView navMine;

  @NonNull
  public final TextView navNovel;

  @NonNull
  public final TextView navRiddle;

  @NonNull
  public final TextView navTheater;

  @NonNull
  public final TextView navWelfare;

  @NonNull
  public final LinearLayout novelPlayer;

  @NonNull
  public final TextView novelPlayerStop;

  @NonNull
  public final TextView novelPlayerTitle;

  @NonNull
  public final TextView novelPlayerToggle;

  @NonNull
  public final FragmentContainerView playerContainer;

  @NonNull
  public final FrameLayout playerLayer;

  @NonNull
  public final TextView shareBtn;

  @NonNull
  public final TextView speedBtn;

  @NonNull
  public final FrameLayout splashFrame;

  /**
   * Private so that only bind can create an instance, after every reference has been checked
   * non-null, and arguments are stored in the same order bind found them.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomNav, @NonNull FragmentContainerView fragmentContainer,
      @NonNull TextView fullscreenBtn, @NonNull TextView navGame, @NonNull TextView navHistory,
      @NonNull TextView navMine, @NonNull TextView navNovel, @NonNull TextView navRiddle,
      @NonNull TextView navTheater, @NonNull TextView navWelfare,
      @NonNull LinearLayout novelPlayer, @NonNull TextView novelPlayerStop,
      @NonNull TextView novelPlayerTitle, @NonNull TextView novelPlayerToggle,
      @NonNull FragmentContainerView playerContainer, @NonNull FrameLayout playerLayer,
      @NonNull TextView shareBtn, @NonNull TextView speedBtn, @NonNull FrameLayout splashFrame) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.fullscreenBtn = fullscreenBtn;
    this.navGame = navGame;
    this.navHistory = navHistory;
    this.navMine = navMine;
    this.navNovel = navNovel;
    this.navRiddle = navRiddle;
    this.navTheater = navTheater;
    this.navWelfare = navWelfare;
    this.novelPlayer = novelPlayer;
    this.novelPlayerStop = novelPlayerStop;
    this.novelPlayerTitle = novelPlayerTitle;
    this.novelPlayerToggle = novelPlayerToggle;
    this.playerContainer = playerContainer;
    this.playerLayer = playerLayer;
    this.shareBtn = shareBtn;
    this.speedBtn = speedBtn;
    this.splashFrame = splashFrame;
  }

  /**
   * Returns the same root bind received, with a narrower return type than the View declared by
   * ViewBinding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent, so the root gets no parent layout params and is
    // never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the parent only supplies
    // layout params. The conditional addView below does the attaching and throws if attachToParent
    // is true while parent is null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so bind sees the same tree either way.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookup order follows the field order, so when several views are absent the error names the
    // earliest in this list, for example bottomNav before splashFrame.
    missingId: {
      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.fullscreenBtn;
      TextView fullscreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenBtn == null) {
        break missingId;
      }

      // The nav ids use underscores (nav_game) while the fields use camel case, and the id, not
      // the field name, is what the error message shows.
      id = R.id.nav_game;
      TextView navGame = ViewBindings.findChildViewById(rootView, id);
      if (navGame == null) {
        break missingId;
      }

      id = R.id.nav_history;
      TextView navHistory = ViewBindings.findChildViewById(rootView, id);
      if (navHistory == null) {
        break missingId;
      }

      id = R.id.nav_mine;
      TextView navMine = ViewBindings.findChildViewById(rootView, id);
      if (navMine == null) {
        break missingId;
      }

      id = R.id.nav_novel;
      TextView navNovel = ViewBindings.findChildViewById(rootView, id);
      if (navNovel == null) {
        break missingId;
      }

      id = R.id.nav_riddle;
      TextView navRiddle = ViewBindings.findChildViewById(rootView, id);
      if (navRiddle == null) {
        break missingId;
      }

      id = R.id.nav_theater;
      TextView navTheater = ViewBindings.findChildViewById(rootView, id);
      if (navTheater == null) {
        break missingId;
      }

      id = R.id.nav_welfare;
      TextView navWelfare = ViewBindings.findChildViewById(rootView, id);
      if (navWelfare == null) {
        break missingId;
      }

      id = R.id.novelPlayer;
      LinearLayout novelPlayer = ViewBindings.findChildViewById(rootView, id);
      if (novelPlayer == null) {
        break missingId;
      }

      id = R.id.novelPlayerStop;
      TextView novelPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (novelPlayerStop == null) {
        break missingId;
      }

      id = R.id.novelPlayerTitle;
      TextView novelPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (novelPlayerTitle == null) {
        break missingId;
      }

      id = R.id.novelPlayerToggle;
      TextView novelPlayerToggle = ViewBindings.findChildViewById(rootView, id);
      if (novelPlayerToggle == null) {
        break missingId;
      }

      id = R.id.playerContainer;
      FragmentContainerView playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.playerLayer;
      FrameLayout playerLayer = ViewBindings.findChildViewById(rootView, id);
      if (playerLayer == null) {
        break missingId;
      }

      id = R.id.shareBtn;
      TextView shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.speedBtn;
      TextView speedBtn = ViewBindings.findChildViewById(rootView, id);
      if (speedBtn == null) {
        break missingId;
      }

      // Last lookup, so if only this view is absent, id is R.id.splashFrame when control leaves
      // the block.
      id = R.id.splashFrame;
      FrameLayout splashFrame = ViewBindings.findChildViewById(rootView, id);
      if (splashFrame == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups returned views, and the root must be a
      // ConstraintLayout or this cast throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, fragmentContainer,
          fullscreenBtn, navGame, navHistory, navMine, navNovel, navRiddle, navTheater, navWelfare,
          novelPlayer, novelPlayerStop, novelPlayerTitle, novelPlayerToggle, playerContainer,
          playerLayer, shareBtn, speedBtn, splashFrame);
    }
    // Runs only through a break, with id holding the first missing view. getResourceName gives its
    // full package:type/entry name, and the failure surfaces as a NullPointerException that
    // matches the non-null contract of the fields.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
