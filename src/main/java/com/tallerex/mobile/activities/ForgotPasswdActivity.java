/*
 * Shows the forgot-password web page in a WebView with JavaScript and DOM storage enabled.
 * CustomHttpWebClient shows the progress view when a page starts and hides it when the page
 * finishes, and it keeps every link inside the same WebView. When the page opens a new window, the
 * container's contents are replaced by a fresh WebView that takes over the request. The back view
 * finishes the activity, and onDestroy detaches the clients and destroys the main WebView.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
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

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ApiClient;

public class ForgotPasswdActivity extends Activity {

    private WebView mWebView;
    private ViewGroup mWebViewContainer;
    private View mLoadProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_forgot_passwd);

        mWebViewContainer = findViewById(R.id.web_view_container);
        mLoadProgress = findViewById(R.id.load_progress);
        mWebView = findViewById(R.id.web_view);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient(){
            // Removes every view in the container, including the original WebView, and inserts a
            // new one. The transport message hands the new view back to the opener, and returning
            // true reports that the window was created.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                mWebViewContainer.removeAllViews();
                WebView newWebView = new WebView(ForgotPasswdActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                // Reuses this chrome client so that windows opened from the new view are handled
                // the same way. Its plain WebViewClient does not drive the progress view.
                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(new WebViewClient());
                newWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mWebViewContainer.addView(newWebView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The field is declared further down in the class.
        webClient = new CustomHttpWebClient();
        mWebView.setWebViewClient(webClient);

        mWebView.loadUrl(ApiClient.API_FORGOT_PASSWD);
    }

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

    private class CustomHttpWebClient extends WebViewClient {

        public CustomHttpWebClient() {

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every URL in the same view, and returning true tells WebView the navigation is
            // handled here.
            view.loadUrl(url);
            return true;
        }

    }

    private CustomHttpWebClient webClient;

    @Override
    public void onDestroy() {

        try {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            // Runs before destroy so that the WebView is detached from the layout first.
            mWebViewContainer.removeAllViews();

            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        } catch (Exception e) {
        }

        // Called even if the cleanup above throws, because that exception is swallowed.
        super.onDestroy();
    }
}
