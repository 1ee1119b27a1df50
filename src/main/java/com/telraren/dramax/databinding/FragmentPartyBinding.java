/*
 * Holds only a public, non-final ConstraintLayout root; getRoot returns it unchanged, so it is
 * null until assigned.
 */
package com.telraren.dramax.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class FragmentPartyBinding implements ViewBinding {
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
