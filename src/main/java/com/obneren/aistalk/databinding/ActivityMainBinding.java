/*
 * Binds the views of the activity_main layout to typed fields, so callers reach them without
 * looking each one up again. Both inflate overloads build the view tree from the layout and pass
 * its root to bind. bind looks up seven child views by id and builds the binding only when every
 * one is found; otherwise it throws, naming the first id it could not find. The layout root must
 * be a CoordinatorLayout, since bind casts it to that type.
 */
package com.obneren.aistalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obneren.aistalk.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot, which is the view the host sets as its content.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout chatRecoveryPanel;

  @NonNull
  public final Button chatRecoveryRetry;

  @NonNull
  public final TextView chatRecoveryStatus;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind, after all seven lookups have succeeded.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout chatRecoveryPanel, @NonNull Button chatRecoveryRetry,
      @NonNull TextView chatRecoveryStatus, @NonNull ProgressBar progressBar,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.chatRecoveryPanel = chatRecoveryPanel;
    this.chatRecoveryRetry = chatRecoveryRetry;
    this.chatRecoveryStatus = chatRecoveryStatus;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, leaving the caller to place the returned
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root by hand afterwards, because an attached inflate
    // returns the parent rather than the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Any failed lookup breaks out of this block past the return, and id still holds the failing
    // id. For example, if toolbar is absent, id is R.id.toolbar and the five views already found
    // are dropped.
    missingId: {
      id = R.id.chatRecoveryPanel;
      LinearLayout chatRecoveryPanel = ViewBindings.findChildViewById(rootView, id);
      if (chatRecoveryPanel == null) {
        break missingId;
      }

      id = R.id.chatRecoveryRetry;
      Button chatRecoveryRetry = ViewBindings.findChildViewById(rootView, id);
      if (chatRecoveryRetry == null) {
        break missingId;
      }

      id = R.id.chatRecoveryStatus;
      TextView chatRecoveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (chatRecoveryStatus == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // A layout root of any other type would throw ClassCastException here.
      return new ActivityMainBinding((CoordinatorLayout) rootView, chatRecoveryPanel,
          chatRecoveryRetry, chatRecoveryStatus, progressBar, swipeRefresh, toolbar, webView);
    }
    // getResourceName gives the full package:type/entry name, for example ending in id/webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
