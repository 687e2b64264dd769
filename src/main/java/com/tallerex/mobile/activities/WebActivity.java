/*
 * Shows one web page in a WebView, with the title, URL, close mode and bar visibility taken from
 * intent extras. onCreate sets up the WebView and its clients, applies those extras, and loads the
 * URL. CustomHttpWebClient shows the progress view while a page loads and keeps link navigation
 * inside the view. Pages that open new windows get fresh WebViews, tracked in mPopupWebViews so
 * onDestroy can tear them down along with the main view. Pause and resume start and stop an
 * app-level transition timer.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;

public class WebActivity extends Activity {

  private ViewGroup mWebViewContainer;
  private WebView mWebView;
  /**
   * Holds every WebView created for a new window; this activity owns them and destroys them in
   * onDestroy.
   */
  private final List<WebView> mPopupWebViews = new ArrayList<WebView>();
  private CustomHttpWebClient webClient;
  private View mLoadProgress;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_web_forgot_passwd);

    mWebViewContainer = (ViewGroup) findViewById(R.id.web_view_container);
    mLoadProgress = findViewById(R.id.load_progress);

    mWebView = (WebView) findViewById(R.id.web_view);
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    mWebView.setWebChromeClient(new WebChromeClient() {
      // A page opening a new window replaces the container content with a fresh WebView
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Clearing the container also detaches the main WebView, but mWebView still points to it
        // for teardown.
        mWebViewContainer.removeAllViews();
        WebView newWebView = new WebView(WebActivity.this);
        mPopupWebViews.add(newWebView);

        WebSettings settings = newWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // Reusing this chrome client lets a popup open further windows of its own.
        newWebView.setWebChromeClient(this);
        newWebView.setWebViewClient(new WebViewClient());

        newWebView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        );

        mWebViewContainer.addView(newWebView);

        // The new view has to be handed to the transport and the message sent, or the page's
        // window request gets no view; returning true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
      }
    });

    findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    webClient = new CustomHttpWebClient();
    mWebView.setWebViewClient(webClient);

    // These defaults stay in place if reading the extras throws.
    String barText = "";
    String url = "";
    boolean mIsCloseDlg = false;

    try {
      barText = getIntent().getStringExtra("ARG_NAME");
      url = getIntent().getStringExtra("ARG_OBJ");
      mIsCloseDlg = getIntent().getBooleanExtra("ARG_BOOL", false);
      // "bar" defaults to true, so the action bar is hidden only when a caller passes false.
      if (!getIntent().getBooleanExtra("bar", true)) {
        findViewById(R.id.action_view).setVisibility(View.GONE);

      }
    } catch (Exception e) {
    }

    ((TextView) findViewById(R.id.title_view)).setText(barText);
    // Close mode hides the back arrow and relabels the back text as close; clicking back_view
    // finishes the activity in either mode.
    if (mIsCloseDlg) {
      findViewById(R.id.imgv_back).setVisibility(View.INVISIBLE);
      ((TextView) findViewById(R.id.txtv_back)).setText(getString(R.string.close));
    }

    TallerexLogger.log("WEB", "WEBACTIVITY", "attempting to open: " + url);

    mWebView.loadUrl(url);
  }

  @Override
  public void onResume() {
    // The transition timer is stopped on resume and started again on pause, so it runs only while
    // this screen is paused.
    super.onResume();

    ((App) getApplication()).stopActivityTransitionTimer();
  }

  @Override
  public void onPause() {
    super.onPause();
    ((App) getApplication()).startActivityTransitionTimer();
  }


  /**
   * The null check and the caught exception let page callbacks run even when the layout has no
   * progress view.
   */
  private void showProgress() {
    try {
      if (mLoadProgress != null)
        mLoadProgress.setVisibility(View.VISIBLE);
    } catch (Exception e) {
    }
  }

  private void hideProgress() {
    try {
      if (mLoadProgress != null)
        mLoadProgress.setVisibility(View.GONE);
    } catch (Exception e) {
    }
  }


  /**
   * Sets the action bar height to the narrow dimension in landscape and the regular one in any
   * other orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    View action = findViewById(R.id.action_view);
    ViewGroup.LayoutParams actionParams = action.getLayoutParams();
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      actionParams.height = (int) getResources().getDimension(R.dimen.tab_container_h_narrow);
    } else {
      actionParams.height = (int) getResources().getDimension(R.dimen.tab_container_h);
    }
    action.setLayoutParams(actionParams);
  }

  @Override
  public void onDestroy() {

    try {
      // The clients are detached first so no callbacks fire during teardown; popups are destroyed
      // before the main view. The try block lets any teardown failure still reach super.onDestroy.
      mWebView.stopLoading();
      mWebView.setWebChromeClient(null);
      mWebView.setWebViewClient(null);
      mWebViewContainer.removeAllViews();
      for (WebView popup : mPopupWebViews) {
        popup.stopLoading();
        popup.destroy();
      }
      mPopupWebViews.clear();
      mWebView.clearHistory();
      mWebView.destroy();
      mWebView = null;
    } catch (Exception e) {
    }

    super.onDestroy();
  }


  private class CustomHttpWebClient extends WebViewClient {
    public CustomHttpWebClient() {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      hideProgress();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Loading each requested URL in the same view and returning true keeps link navigation
      // inside this WebView, and each load fires the progress callbacks above.
      view.loadUrl(url);
      return true;
    }
  }
}
