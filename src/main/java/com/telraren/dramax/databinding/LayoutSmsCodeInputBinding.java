/*
 * Wraps a public FrameLayout root that getRoot returns as assigned, null until some caller sets
 * it.
 */
package com.telraren.dramax.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class LayoutSmsCodeInputBinding implements ViewBinding {
  public FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
