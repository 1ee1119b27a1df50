/*
 * Holds typed references to the views of the activity_env layout: a RelativeLayout root, four
 * buttons, an EditText, two radio groups with their five radio buttons, two text views and a
 * ConstraintLayout. Both inflate overloads end in bind, which looks each view up by id under the
 * root and passes them all to the constructor. A binding therefore exists only once every view has
 * been found. A caller either inflates a fresh layout or binds an already inflated root, then
 * reads the public final fields, and getRoot hands back the root for setContentView or a parent.
 */
package com.telraren.dramax.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telraren.dramax.R;

public final class ActivityEnvBinding implements ViewBinding {
  /**
   * The layout's root, cast from the view passed to bind; getRoot returns this same object.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Button btnDate;

  @NonNull
  public final Button btnToUmeng;

  @NonNull
  public final Button btnUploadServer;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final EditText edExportLog;

  @NonNull
  public final RadioButton envDev;

  @NonNull
  public final RadioButton envProd;

  @NonNull
  public final RadioGroup envSelector;

  @NonNull
  public final RadioButton envTest;

  @NonNull
  public final TextView label;

  @NonNull
  public final ConstraintLayout layoutLog;

  @NonNull
  public final RadioButton sslHttp;

  @NonNull
  public final RadioButton sslHttps;

  @NonNull
  public final RadioGroup sslSelector;

  @NonNull
  public final TextView textView;

  /**
   * Stores the views as given without checks; bind is the path that guarantees none is null, so a
   * direct caller must keep the NonNull contract itself.
   */
  public ActivityEnvBinding(@NonNull RelativeLayout rootView, @NonNull Button btnDate,
      @NonNull Button btnToUmeng, @NonNull Button btnUploadServer, @NonNull Button doneButton,
      @NonNull EditText edExportLog, @NonNull RadioButton envDev, @NonNull RadioButton envProd,
      @NonNull RadioGroup envSelector, @NonNull RadioButton envTest, @NonNull TextView label,
      @NonNull ConstraintLayout layoutLog, @NonNull RadioButton sslHttp,
      @NonNull RadioButton sslHttps, @NonNull RadioGroup sslSelector, @NonNull TextView textView) {
    this.rootView = rootView;
    this.btnDate = btnDate;
    this.btnToUmeng = btnToUmeng;
    this.btnUploadServer = btnUploadServer;
    this.doneButton = doneButton;
    this.edExportLog = edExportLog;
    this.envDev = envDev;
    this.envProd = envProd;
    this.envSelector = envSelector;
    this.envTest = envTest;
    this.label = label;
    this.layoutLog = layoutLog;
    this.sslHttp = sslHttp;
    this.sslHttps = sslHttps;
    this.sslSelector = sslSelector;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and the caller
   * must attach it, for example with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityEnvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToParent false so that inflate returns the layout root rather than
   * the parent; a non-null parent still supplies layout params, and the root is added by hand only
   * when requested, which requires parent to be non-null.
   */
  @NonNull
  public static ActivityEnvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_env, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the RelativeLayout root of activity_env: the views are searched among
   * its descendants and the root is cast to RelativeLayout at the end, so a root of another type
   * throws ClassCastException.
   */
  @NonNull
  public static ActivityEnvBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      // For example, if btn_date is absent, id still holds R.id.btn_date when the block is left,
      // so the message names btn_date rather than any later view.
      id = R.id.btn_date;
      Button btnDate = ViewBindings.findChildViewById(rootView, id);
      if (btnDate == null) {
        break missingId;
      }

      id = R.id.btn_to_umeng;
      Button btnToUmeng = ViewBindings.findChildViewById(rootView, id);
      if (btnToUmeng == null) {
        break missingId;
      }

      id = R.id.btn_upload_server;
      Button btnUploadServer = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadServer == null) {
        break missingId;
      }

      id = R.id.done_button;
      Button doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.ed_export_log;
      EditText edExportLog = ViewBindings.findChildViewById(rootView, id);
      if (edExportLog == null) {
        break missingId;
      }

      id = R.id.env_dev;
      RadioButton envDev = ViewBindings.findChildViewById(rootView, id);
      if (envDev == null) {
        break missingId;
      }

      id = R.id.env_prod;
      RadioButton envProd = ViewBindings.findChildViewById(rootView, id);
      if (envProd == null) {
        break missingId;
      }

      id = R.id.env_selector;
      RadioGroup envSelector = ViewBindings.findChildViewById(rootView, id);
      if (envSelector == null) {
        break missingId;
      }

      id = R.id.env_test;
      RadioButton envTest = ViewBindings.findChildViewById(rootView, id);
      if (envTest == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.layout_log;
      ConstraintLayout layoutLog = ViewBindings.findChildViewById(rootView, id);
      if (layoutLog == null) {
        break missingId;
      }

      id = R.id.ssl_http;
      RadioButton sslHttp = ViewBindings.findChildViewById(rootView, id);
      if (sslHttp == null) {
        break missingId;
      }

      id = R.id.ssl_https;
      RadioButton sslHttps = ViewBindings.findChildViewById(rootView, id);
      if (sslHttps == null) {
        break missingId;
      }

      id = R.id.ssl_selector;
      RadioGroup sslSelector = ViewBindings.findChildViewById(rootView, id);
      if (sslSelector == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed, so every field of the new binding is
      // non-null.
      return new ActivityEnvBinding((RelativeLayout) rootView, btnDate, btnToUmeng, btnUploadServer,
          doneButton, edExportLog, envDev, envProd, envSelector, envTest, label, layoutLog, sslHttp,
          sslHttps, sslSelector, textView);
    }
    // Runs only after a break, when id holds the first missing view's id; getResourceName turns it
    // into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
