/*
 * Holds typed references to the fragment_login layout: a ConstraintLayout root, a ConstraintLayout
 * held as closeLoginButton, a NestedScrollView, a MobileInput, a Button and a Label. Inflating
 * always goes through bind. bind finds the five children by id in field order and throws, naming
 * the first absent id, before any binding exists. getRoot hands back the ConstraintLayout root for
 * the caller to attach or return as the fragment's view.
 */
package com.telraren.dramax.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telraren.dramax.R;
import com.telraren.dramax.view.Label;
import com.telraren.dramax.view.MobileInput;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout closeLoginButton;

  @NonNull
  public final NestedScrollView container;

  @NonNull
  public final MobileInput inputMobile;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Label titleLabel;

  /**
   * Takes the views unchecked; bind is the path that ensures all of them are non-null.
   */
  public FragmentLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout closeLoginButton, @NonNull NestedScrollView container,
      @NonNull MobileInput inputMobile, @NonNull Button loginButton, @NonNull Label titleLabel) {
    this.rootView = rootView;
    this.closeLoginButton = closeLoginButton;
    this.container = container;
    this.inputMobile = inputMobile;
    this.loginButton = loginButton;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so the return value is the layout root; with attachToParent true the root is
   * added afterwards, which requires a non-null parent.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in field order, so if close_login_button and title_label are both missing,
      // only close_login_button appears in the message.
      id = R.id.close_login_button;
      ConstraintLayout closeLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (closeLoginButton == null) {
        break missingId;
      }

      // The container id names the NestedScrollView here; findChildViewById searches only under
      // rootView, so a view with the same id elsewhere in the activity does not match.
      id = R.id.container;
      NestedScrollView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.input_mobile;
      MobileInput inputMobile = ViewBindings.findChildViewById(rootView, id);
      if (inputMobile == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.title_label;
      Label titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Reached only when all five views exist; the root is cast to ConstraintLayout.
      return new FragmentLoginBinding((ConstraintLayout) rootView, closeLoginButton, container,
          inputMobile, loginButton, titleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
