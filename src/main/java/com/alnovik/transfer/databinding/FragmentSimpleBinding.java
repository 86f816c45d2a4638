/*
 * Binds the fragment_simple layout to four required children, two MaterialButtons and two
 * TextViews, under a LinearLayout root. inflate creates the tree and passes the root to bind,
 * which finds each child by id and constructs the binding only when all four exist.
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

import com.google.android.material.button.MaterialButton;
import com.alnovik.transfer.R;

public final class FragmentSimpleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionBtn;

  @NonNull
  public final MaterialButton actionBtn2;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView title;

  private FragmentSimpleBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton actionBtn,
      @NonNull MaterialButton actionBtn2, @NonNull TextView content, @NonNull TextView title) {
    this.rootView = rootView;
    this.actionBtn = actionBtn;
    this.actionBtn2 = actionBtn2;
    this.content = content;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller places getRoot into a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the LinearLayout root that bind expects.
    View root = inflater.inflate(R.layout.fragment_simple, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimpleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the view being looked up. If actionBtn is found but actionBtn2 is not, the break
    // leaves id at R.id.actionBtn2 and the message names it.
    missingId: {
      id = R.id.actionBtn;
      MaterialButton actionBtn = ViewBindings.findChildViewById(rootView, id);
      if (actionBtn == null) {
        break missingId;
      }

      id = R.id.actionBtn2;
      MaterialButton actionBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (actionBtn2 == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a LinearLayout.
      return new FragmentSimpleBinding((LinearLayout) rootView, actionBtn, actionBtn2, content,
          title);
    }
    // Reached only through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
