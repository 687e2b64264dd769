/*
 * Runs an in-app credit refill payment inside a WebView. Once the view is built, initPayment asks
 * the API client to open a payment for the account, method and amount, and loads the RedirectURL
 * it returns. CustomHttpWebClient checks each finished page for a success or fail result URL.
 * Success shows a thank-you dialog and leaves the screen, while failure requests a fresh payment
 * session. The isExit flag, set in onStop and cleared in onStart and onCreateView, stops late
 * network callbacks from opening dialogs on a stopped fragment. Windows opened by page scripts
 * replace the container's contents with a second WebView.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class PayWebFragment extends SecondaryFragment implements View.OnClickListener {

    private static String TAG = "PayWebFragment";

    private ViewGroup mWebViewContainer;
    private WebView mWebView;
    private WebView mPopupWebView;
    private View mLoadProgress;

    /**
     * Read from the arguments, sent to openPayment, and formatted into the success message.
     */
    private int payAmount;
    
    /**
     * Method name passed to openPayment. The one-argument factory stores a fixed default name
     * here.
     */
    private String mPayMethod;

    /**
     * URL returned by openPayment. onPageStarted compares against it to make the main WebView
     * visible again.
     */
    private String mRedirectUrl;

    private UserInfo info;

    private CustomHttpWebClient webClient;

    /**
     * True between onStop and the next onStart. The API success callback and both showError
     * overloads check it, so a stopped fragment gets no dialogs or page loads.
     */
    private boolean isExit;

    /**
     * Once-only guards: while set, further onPageFinished calls for a result URL are ignored.
     * loadWeb clears them for each new session.
     */
    private boolean paymentSuccessFinished;
    private boolean paymentFailFinished;

    /**
     * Both factories store the amount under ARG_INT and the method under ARG_NAME, which onCreate
     * reads back.
     */
    public static PayWebFragment createInstanse(int payAmount) {
	PayWebFragment fragment = new PayWebFragment();
	Bundle args = new Bundle();
	args.putInt("ARG_INT", payAmount);
	args.putString("ARG_NAME", "CreditGuard");
	fragment.setArguments(args);
	return fragment;
    }
    public static PayWebFragment createInstanse(int payAmount, String payMethod) {
	PayWebFragment fragment = new PayWebFragment();
	Bundle args = new Bundle();
	args.putInt("ARG_INT", payAmount);
	args.putString("ARG_NAME", payMethod);
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	try {
	    // With no arguments bundle, getArguments() is null and the exception is swallowed, which
	    // leaves payAmount at 0 and mPayMethod null.
	    payAmount = getArguments().getInt("ARG_INT");
	    mPayMethod = getArguments().getString("ARG_NAME");

	} catch (Exception e) {
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	mRootElement = inflater.inflate(R.layout.frgm_web_pay, null);
	
	mWebViewContainer = (ViewGroup) mRootElement.findViewById(R.id.web_view_container);
	mLoadProgress = mRootElement.findViewById(R.id.load_progress);
	mWebView = (WebView) mRootElement.findViewById(R.id.web_view);
	mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	info = getMainActivity().getUserInfo();

	WebSettings settings = mWebView.getSettings();
	settings.setJavaScriptEnabled(true);
	settings.setDomStorageEnabled(true);
	paymentSuccessFinished = false;
	paymentFailFinished = false;    

	// For support open windows in webview
	mWebView.setWebChromeClient(new WebChromeClient() {
	    @Override
	    public boolean onCreateWindow(WebView view, boolean isDialog,
		    boolean isUserGesture, Message resultMsg) {

		// Handles a page script's request for a new window. The container's current children are
		// removed and a fresh WebView is added in their place. It is handed to the opener through
		// the WebViewTransport in resultMsg, which sendToTarget delivers, and returning true
		// reports the window as created.
		mWebViewContainer.removeAllViews();
		WebView newWebView = new WebView(getMainActivity());
		mPopupWebView = newWebView;
		WebSettings webSettings = newWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The popup reuses this chrome client, so a window it opens replaces it the same way. Its
		// plain WebViewClient means pages in the popup are never checked for a payment result.
		newWebView.setWebChromeClient(this);
		newWebView.setWebViewClient(new WebViewClient());
		newWebView.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		mWebViewContainer.addView(newWebView);
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();

		return true;
	    }
	});

	mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
	webClient = new CustomHttpWebClient();
	mWebView.setWebViewClient(webClient);

	// Cleared before initPayment so its success callback is not dropped.
	isExit = false;
	initPayment();
        getMainActivity().getAnaliticsManager().trackEvent("Web View Purchase");
	return mRootElement;
    }

    @Override
    public void onStart() {
	super.onStart();
	isExit = false;
    }

    @Override
    public void onStop() {
	isExit = true;
	super.onStop();
    };

    /**
     * Logs connectivity, then asks the API for a RefillCredit payment. On success the redirect
     * page is loaded, and on any failure an error alert is shown. payFailFinish also calls this to
     * start a new session after a failed one.
     */
    private void initPayment() {

	TallerexLogger.log("Web View Purchase", "Api", "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before OpenPayment");
        getMainActivity().getApiClient().openPayment(info.getAccountId(), mPayMethod, "RefillCredit", payAmount,
		new AsyncHttpResponseHandler() {
	    @Override
	    public void onSuccess(int httpCode, String responseBody) {
	        super.onSuccess(httpCode, responseBody);
	        TallerexLogger.log("Web View Purchase", "Api", "OpenPayment Response success: " + responseBody);
		try {
		    // A response arriving after onStop is dropped without loading anything.
		    if (isExit) {
			return;
		    }

		    JSONObject jsonObj = new JSONObject(responseBody);
		    String resUrl = jsonObj.getString("RedirectURL");

		    // An empty RedirectURL goes through the catch into the generic error dialog, as does a
		    // body that is not JSON or lacks the key.
		    if (resUrl.equals("")) {
			throw new Exception();
		    }
		    mRedirectUrl = resUrl;
		    loadWeb(mRedirectUrl);

		} catch (Exception e) {
		    showError();
		}
	    }

	    @Override
	    public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
                TallerexLogger.log("Web View Purchase", "Api", "OpenPayment Response fail: " + content);
		try {
		    // Shows the server's Description text. If the body is not JSON or has no Description,
		    // the generic server error is shown instead.
		    JSONObject jsonObj = new JSONObject(content);
		    String errorDescription = jsonObj.getString("Description");
		    showError(errorDescription);
		} catch (Exception e) {
		    showError();
		}
	    }
	});
    }

    /**
     * Shows the spinner while each page loads and hides it when the page finishes. It also turns a
     * finished result URL into the success or fail flow.
     */
    private class CustomHttpWebClient extends WebViewClient {
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
            TallerexLogger.log("Web View Purchase", TAG, "onPageStarted. url: " + url);
	    showProgress();
	    if (mWebView != null) {
		// After a success or fail the WebView is made INVISIBLE. It becomes visible again only
		// when the exact redirect URL of the current session starts loading.
		if (url.equals(mRedirectUrl)) {
		    mWebView.setVisibility(View.VISIBLE);
		}
	    }
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
            TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. url: " + url);
	    // The flag check means a result page seen twice, for example by a reload, triggers its
	    // finish step only once per session.
	    if (isPaymentSuccess(url) && !paymentSuccessFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Success url obtained: " + url);
		paymentSuccessFinished = true;
		paySuccessFinish();
	    } else if (isPaymentFail(url) && !paymentFailFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Fail url obtained: " + url);
		paymentFailFinished = true;
		payFailFinish();
	    }
	    hideProgress();
	}
    }

    /**
     * Stops any load and blanks the page before the new URL. Both once-only flags are cleared so
     * this session can report its own result. A retried session after failure relies on this to
     * re-arm fail detection.
     */
    private void loadWeb(String url) {
	mWebView.stopLoading();
	mWebView.loadData("", "text/html", "utf-8");
	mWebView.reload();
	paymentSuccessFinished = false;
	paymentFailFinished = false;
	mWebView.loadUrl(url);
        TallerexLogger.log("Web View Purchase", TAG, "RedirectURL = " + url);
    }

    /**
     * Hides the spinner and shows an error alert whose button pops this fragment. It does nothing
     * once isExit is set.
     */
    private void showError(String errorDescription) {
	if (isExit) {
	    return;
	}

	hideProgress();
	App.alertErrorContactUsNumber(getMainActivity(), errorDescription, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface arg0, int arg1) {
		getMainActivity().popFragments();
	    }
	});
    }

    /**
     * Same as the overload above, but uses the generic server error string.
     */
    private void showError() {
	if (isExit) {
	    return;
	}

	hideProgress();
        App.alertErrorContactUsNumber(getMainActivity(), getMainActivity().getString(R.string.error_server), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface arg0, int arg1) {
		getMainActivity().popFragments();

	    }
	});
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
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.back_view:
		getMainActivity().popFragments();
		break;
	}
    }

    /**
     * Matching is case-insensitive and a null URL gives false. For example,
     * ".../AppFinal.aspx?Status=Success&id=7" lowercases to contain the marker and returns true.
     */
    private boolean isPaymentSuccess(String url) {
	if (url != null && url.toLowerCase().contains("appfinal.aspx?status=success")) {
	    return true;
	} else {
	    return false;
	}
    }

    private boolean isPaymentFail(String url) {
	if (url != null && url.toLowerCase().contains("appfinal.aspx?status=fail")) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Hides and blanks the WebView so the result page is no longer shown. It then shows a
     * non-cancelable thank-you dialog with payAmount filled into the message. Dialog errors are
     * swallowed.
     */
    private void paySuccessFinish() {
	getMainActivity().runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.stopLoading();
		mWebView.loadData("", "text/html", "utf-8");
		mWebView.reload();
		hideProgress();
		try {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

		    builder.setMessage(String.format(getMainActivity().getString(R.string.alert_add_credits), payAmount));
		    builder.setTitle(R.string.alert_thank_you);
		    builder.setCancelable(false);
		    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // popFragments is called twice here, unlike the single call used by back and error
			    // paths.
			    getMainActivity().popFragments();
			    getMainActivity().popFragments();
			}
		    });
		    builder.show();
		} catch (Exception ex) {

		}
	    }
	});
    }

    /**
     * Hides the WebView and shows the spinner while a new session is requested. A failure alert
     * with no button listener is shown over it.
     */
    private void payFailFinish() {
	getMainActivity().runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		mWebView.stopLoading();
		mWebView.setVisibility(View.INVISIBLE);
		showProgress();
		// The new session's success path goes through loadWeb, which clears paymentFailFinished
		// and restores visibility on the new redirect URL.
		initPayment();
		try{
		    App.alertErrorContactUsNumber(getMainActivity(), getMainActivity().getString(R.string.alert_payment_fail), getMainActivity().getString(R.string.alert_sorry), null);
		}catch(Exception e){}
	    }
	});
    }

    /**
     * Detaches both clients before destroying, so the WebView sends no callbacks into this
     * fragment during teardown. The popup, if any, is destroyed first, then the main view. Errors
     * are swallowed so super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
	try {
	    mWebView.stopLoading();
	    mWebView.setWebChromeClient(null);
	    mWebView.setWebViewClient(null);
	    mWebViewContainer.removeAllViews();
	    if (mPopupWebView != null) {
		mPopupWebView.destroy();
		mPopupWebView = null;
	    }
	    mWebView.clearHistory();
	    mWebView.destroy();
	    mWebView = null;
	} catch (Exception e) {

	}
	super.onDestroy();
    }

    @Override
    public String getTitle() {
	return getString(R.string.title_pay_web);
    }
}
