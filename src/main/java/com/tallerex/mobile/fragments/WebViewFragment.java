/*
 * Shows a web page, whose address createInstance stores in the arguments, in a WebView with
 * JavaScript and DOM storage on, with a progress view shown from the start to the finish of each
 * page. A page that opens a new window gets a child WebView that takes over the container. When
 * offline the page is not loaded, and on resume the fragment removes itself; onDestroy detaches
 * the clients and destroys the view.
 */
package com.tallerex.mobile.fragments;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.tallerex.mobile.R;

public class WebViewFragment extends SecondaryFragment {

	private CustomHttpWebClient webClient;
	private WebView mWebView;
	private ViewGroup mWebViewContainer;
	private View mLoadProgress;

	/**
	 * Stores the address under "ARG_OBJ", the key onCreateView reads it back from.
	 */
	public static final WebViewFragment createInstance(String url) {
		WebViewFragment result = new WebViewFragment();

		Bundle args = new Bundle();
		args.putString("ARG_OBJ", url);
		result.setArguments(args);

		return result;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootElement = inflater.inflate(R.layout.frgm_help, null);

		mWebViewContainer = (ViewGroup) mRootElement
				.findViewById(R.id.web_view_container);
		mLoadProgress = mRootElement.findViewById(R.id.load_progress);

		mWebView = (WebView) mRootElement.findViewById(R.id.web_view);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		mWebView.setWebChromeClient(new WebChromeClient() {
			// Removes every view in the container so the child takes its place, and gives the
			// child this same chrome client so nested windows follow the same path; returning true
			// reports that a window was created.
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {

				mWebViewContainer.removeAllViews();

				// Create a new WebView to hold the html element.
				WebView childWebView = new WebView(getMainActivity());
				childWebView.getSettings().setJavaScriptEnabled(true);
				childWebView.setWebChromeClient(this);
				childWebView.setWebViewClient(new WebViewClient());
				childWebView.setLayoutParams(new LinearLayout.LayoutParams(-1,
						-1));
				mWebViewContainer.addView(childWebView);

				// Hand the new WebView back to the page that requested the window.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(childWebView);

				resultMsg.sendToTarget();

				return true;
			}
		});

		mRootElement.findViewById(R.id.back_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getMainActivity().popFragments();
					}
				});

		webClient = new CustomHttpWebClient();
		mWebView.setWebViewClient(webClient);

		// Stays empty when the arguments are missing, and loadUrl then gets "".
		String url = "";

		try {
			url = getArguments().getString("ARG_OBJ");
		} catch (Exception e) {
		}

		if (getMainActivity().checkConnection()) {
			mWebView.loadUrl(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.error_connection, Toast.LENGTH_LONG).show();
		}
		getMainActivity().getAnaliticsManager().trackEvent("Help Web View");

		return mRootElement;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so going offline while the screen is in the background removes the
		// fragment when it comes back.
		if (!getMainActivity().checkConnection()) {
			getMainActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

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
		// Clients are cleared before destroy so no page callback reaches this fragment afterwards;
		// a failure in any step skips the rest, but super.onDestroy() still runs.
		try {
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

	/**
	 * Ties the progress view to page loading: shown in onPageStarted, hidden in onPageFinished.
	 */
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
			// Each navigation is loaded into the WebView that asked for it, and returning true
			// marks it as handled.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public String getTitle() {
		return "";
	}

}
