/*
 * Shows a web page whose URL arrives in the fragment arguments under "ARG_OBJ", in a WebView with
 * JavaScript and DOM storage turned on. createInstance stores the URL, and onCreateView reads it
 * back and loads it only when NetUtils reports a network; otherwise it shows a connection-error
 * toast. The private WebViewClient shows the progress view when a page starts and hides it when
 * the page finishes, and it keeps link clicks inside the same WebView. The chrome client puts a
 * new WebView into the container for pages that open windows, and onDestroy detaches the clients
 * and destroys the main view.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.mobile.R;
import com.tallerex.mobile.utils.NetUtils;

public class HowtoWebViewFragment extends SecondaryFragment {

    /**
     * The key "ARG_OBJ" must match the one onCreateView reads; a fragment built without this
     * factory has no arguments, so that read throws, the exception is caught and the URL stays
     * empty.
     */
    public static final HowtoWebViewFragment createInstance(String url) {

        HowtoWebViewFragment fragment = new HowtoWebViewFragment();
        Bundle bundle = new Bundle();

        bundle.putString("ARG_OBJ", url);
        fragment.setArguments(bundle);

        return fragment;
    }

    private View mLoadProgress;
    private CustomHttpWebClient webClient;
    private WebView mWebView;
    private ViewGroup mWebViewContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_help, null);
        mWebViewContainer = (ViewGroup) mRootElement.findViewById(R.id.web_view_container);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mWebView = (WebView)mRootElement.findViewById(R.id.web_view);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final TextView titleView = (TextView) mRootElement.findViewById(R.id.back_view_caption);
        titleView.setText(R.string.back);


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient(){
            // Pages opening a new window get a fresh WebView that replaces the container's content
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The container is emptied first so that the popup WebView added below fills it
                // alone.
                mWebViewContainer.removeAllViews();

                // The popup view gets JavaScript but not DOM storage, and a plain WebViewClient,
                // so its loads never show or hide the progress view.
                WebView newWebView = new WebView(getMainActivity());
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(new WebViewClient());


                newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mWebViewContainer.addView(newWebView);
                // The message object carries a WebViewTransport: giving it the new view and
                // sending the message makes the requested window load into newWebView, and
                // returning true reports that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        mRootElement.findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().popFragments();
            }
        });

        webClient = new CustomHttpWebClient();
        mWebView.setWebViewClient(webClient);
        // Stays empty if reading the arguments throws, so a missing URL falls through to
        // loadUrl("").
        String urlAr = "";
        try {
            urlAr = getArguments().getString("ARG_OBJ");
        } catch (Exception e) {
        }
        if (NetUtils.isNetworkAvailable(getActivity())) {
            mWebView.loadUrl(urlAr);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
        }

        getMainActivity().getAnaliticsManager().trackEvent("Help Web View");
        return mRootElement;
    }

    /**
     * Both progress helpers do nothing when the view is missing and swallow any exception, so a
     * page callback that arrives after teardown cannot crash the fragment.
     */
    private void showProgress() {
        try {
            if (mLoadProgress != null) {
                mLoadProgress.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    private void hideProgress() {
        try {
            if (mLoadProgress != null) {
                mLoadProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Loading stops and both clients are detached before destroy, so no page callback
            // reaches the progress helpers during teardown. If anything throws, for example when
            // mWebView is already null, the exception is swallowed and super.onDestroy still runs.
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebViewContainer.removeAllViews();

            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "";
    }

    private class CustomHttpWebClient extends WebViewClient {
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


        /**
         * Loading the URL into the same view and returning true keeps every followed link inside
         * this WebView, and each new load fires onPageStarted again, which shows the progress
         * view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
