/*
 * Holds typed references to the fragment_sms_code layout: a ConstraintLayout root, an
 * SMSCodeInput, a Label and two text views. The inflate overloads end in bind, which finds the
 * four children by id in field order. Only then does it build the binding, so no field is left
 * null.
 */
package com.telraren.dramax.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telraren.dramax.R;
import com.telraren.dramax.view.Label;
import com.telraren.dramax.view.SMSCodeInput;

public final class FragmentSmsCodeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SMSCodeInput inputSmsCode;

  /**
   * Bound from the view with id label2, so the field name and the layout id differ; a missing view
   * here is reported as label2.
   */
  @NonNull
  public final Label label;

  @NonNull
  public final TextView retryButton;

  @NonNull
  public final TextView retryLabel;

  public FragmentSmsCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull SMSCodeInput inputSmsCode, @NonNull Label label, @NonNull TextView retryButton,
      @NonNull TextView retryLabel) {
    this.rootView = rootView;
    this.inputSmsCode = inputSmsCode;
    this.label = label;
    this.retryButton = retryButton;
    this.retryLabel = retryLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmsCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToParent false and attaches by hand on request, so the root, not
   * the parent, reaches bind; attaching requires a non-null parent.
   */
  @NonNull
  public static FragmentSmsCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sms_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSmsCodeBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.input_sms_code;
      SMSCodeInput inputSmsCode = ViewBindings.findChildViewById(rootView, id);
      if (inputSmsCode == null) {
        break missingId;
      }

      id = R.id.label2;
      Label label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // retry_button is typed as TextView, so the view with that id must be a TextView or a
      // subclass such as Button, or the assignment fails with ClassCastException.
      id = R.id.retry_button;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.retry_label;
      TextView retryLabel = ViewBindings.findChildViewById(rootView, id);
      if (retryLabel == null) {
        break missingId;
      }

      // Runs only when all four lookups succeed; the root must be a ConstraintLayout for the cast.
      return new FragmentSmsCodeBinding((ConstraintLayout) rootView, inputSmsCode, label,
          retryButton, retryLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
