/*
 * Holds typed references to the activity_splash_screen layout: a ConstraintLayout root and two
 * image views. The inflate overloads inflate the layout detached, add it to a parent only on
 * request, then pass the root to bind. bind finds both images by id and builds the binding only if
 * both exist.
 */
package com.telraren.dramax.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telraren.dramax.R;

public final class ActivitySplashScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView launchIcon;

  @NonNull
  public final ImageView launchSlogan;

  /**
   * Assigns the three views unchecked; only bind verifies that none is missing.
   */
  public ActivitySplashScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView launchIcon, @NonNull ImageView launchSlogan) {
    this.rootView = rootView;
    this.launchIcon = launchIcon;
    this.launchSlogan = launchSlogan;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent gives the root its layout params even when it is not attached; attaching
   * requires that parent, since addView is called on it.
   */
  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashScreenBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      // launch_icon is checked before launch_slogan, so when both are absent the error names
      // launch_icon.
      id = R.id.launch_icon;
      ImageView launchIcon = ViewBindings.findChildViewById(rootView, id);
      if (launchIcon == null) {
        break missingId;
      }

      id = R.id.launch_slogan;
      ImageView launchSlogan = ViewBindings.findChildViewById(rootView, id);
      if (launchSlogan == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a root of another type throws
      // ClassCastException here.
      return new ActivitySplashScreenBinding((ConstraintLayout) rootView, launchIcon,
          launchSlogan);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
