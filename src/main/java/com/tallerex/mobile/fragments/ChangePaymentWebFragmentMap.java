/*
 * Runs the payment-method change flow for the current account. It asks the API for a redirect URL
 * and loads it in a WebView, then watches each finished page URL for a success or failure status
 * marker. onCreateView sets up the WebView and calls initPayment at once; a good reply goes
 * through loadWeb. CustomHttpWebClient.onPageFinished sends a success to paySuccessFinish, which
 * refreshes user info and shows a thank-you dialog that pops the fragment. It sends a failure to
 * payFailFinish, which requests a fresh URL and shows an alert. isExit stops late API replies from
 * touching the UI, and the two finished flags let each outcome fire once per loaded URL.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class ChangePaymentWebFragmentMap extends Fragment implements View.OnClickListener, BackAware {

    private WebView mWebView;
    private View mLoadProgress;
    /**
     * Kept so onPageStarted can make the WebView visible only when the page starting is this exact
     * redirect.
     */
    private String mRedirectUrl;
    private ViewGroup mWebViewContainer;
	/**
	 * Read from the "method" argument in onCreate and sent to changePayment; it falls back to
	 * PAY_METHID_CARD.
	 */
	private String payMethod;
	private static String TAG = "ChangePayWebFragment";
	private UserInfo info;
	private CustomHttpWebClient webClient;
    /**
     * True between onStop and the next onStart; the API reply handlers and showError check it and
     * skip UI work while it is set.
     */
    private boolean isExit;
    /**
     * Set once the success (or fail) URL has been handled, so repeated page-finished events for
     * that URL do nothing; loadWeb clears both.
     */
    private boolean paymentSuccessFinished;
    private boolean paymentFailFinished;

    public static String PAY_METHID_CARD = "CreditGuard";
    public static String PAY_METHID_PAYPAL = "Paypal";

    
	public ChangePaymentWebFragmentMap() {
	}
	
	/**
	 * Stores the method under the "method" key, which is the key onCreate reads back.
	 */
	public static ChangePaymentWebFragmentMap createInstanse(String payMethod) {
		ChangePaymentWebFragmentMap f = new ChangePaymentWebFragmentMap();
		Bundle b = new Bundle();
		b.putString("method", payMethod);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A missing argument bundle, a missing key or an empty string all end on card. For
        // example, createInstanse(PAY_METHID_PAYPAL) keeps "Paypal", while createInstanse("")
        // becomes "CreditGuard".
        try {
		    payMethod = getArguments().getString("method");
            if (payMethod.equals("")) payMethod = PAY_METHID_CARD;
        } catch (Exception ex) {
            payMethod = PAY_METHID_CARD;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frgm_web_pay, null);
        mWebViewContainer = (ViewGroup) v.findViewById(R.id.web_view_container);
		mLoadProgress = v.findViewById(R.id.load_progress);
		mWebView = (WebView) v.findViewById(R.id.web_view);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		TextView titleTv = (TextView) v.findViewById(R.id.title_view);
		titleTv.setText(R.string.title_change_pay_web);
		
		// Must be set before initPayment runs below, because the request uses info.getAccountId().
		info = getMainActivity().getUserInfo();
		
		WebSettings websettings = mWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setDomStorageEnabled(true);
        paymentSuccessFinished = false;
        paymentFailFinished = false;

        // Handles new windows opened by the payment page. The container is emptied, which takes
        // mWebView out of it, and a fresh WebView is put in its place. The WebViewTransport
        // handoff gives the page its new window, and returning true reports that the window was
        // created. The new view has a plain WebViewClient, so success and fail URLs loaded in it
        // are not detected by CustomHttpWebClient.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                mWebViewContainer.removeAllViews();

                // The new window replaces the current content of the container
                final WebView newWebView = new WebView(getMainActivity());
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(new WebViewClient());
                newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                mWebViewContainer.addView(newWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
		
		v.findViewById(R.id.back_view).setOnClickListener(this);
		webClient = new CustomHttpWebClient();
		mWebView.setWebViewClient(webClient);
        // isExit is cleared here and in onStart, and set only in onStop.
        isExit = false;
		// Starts the network request; the view is returned at once and the page loads later, when
		// the reply arrives.
		initPayment();
		return v;
	}
	
	/**
	 * Casts the host to BuyNumberActivity, so the fragment must be hosted there; the result is
	 * null while the fragment is detached.
	 */
	private BuyNumberActivity getMainActivity() {
		return (BuyNumberActivity)getActivitySafe();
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
    }
	
	/**
	 * Logs connectivity, then requests a redirect URL for this account and method. A reply whose
	 * "RedirectURL" is empty or missing, or that fails to parse, goes to showError through the
	 * catch block. payFailFinish calls this again to get a new URL after a failed payment.
	 */
	private void initPayment() {  
        String msgLog =  "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before ChangePaymentMethod";
        TallerexLogger.log(null, "Api", msgLog);

        getMainActivity().getApiClient().changePayment(info.getAccountId(), payMethod, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    TallerexLogger.log(null, "Api", "ChangePaymentMethod Response success: " + content);
                    // A reply arriving after onStop is logged but not acted on.
                    if (isExit) return;
                    JSONObject obj = new JSONObject(content);
                    String redirectUrl = obj.getString("RedirectURL");
                    if (redirectUrl.equals("")) {
                        throw new Exception();
                    }
                    else {
                        mRedirectUrl = redirectUrl;
                        loadWeb(mRedirectUrl);
                    }
                } catch (Exception ex) {
                    showError();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showError();
                TallerexLogger.log(null, "Api", "ChangePaymentMethod Response fail: " + content);
            }
        });

	}

    /**
     * Stops any load in progress and blanks the page before loading the new URL. Both finished
     * flags are cleared so this session can report its outcome again.
     */
    private void loadWeb(String url) {
        mWebView.stopLoading();
        mWebView.loadData("", "text/html", "utf-8");
        mWebView.reload();

        paymentSuccessFinished = false;
        paymentFailFinished = false;
        mWebView.loadUrl(url);
        TallerexLogger.log(null, "Api", "ChangePaymentMethod RedirectURL = " + url);
    }

    /**
     * Hides the spinner and shows an error dialog whose button pops this fragment off the back
     * stack.
     */
    private void showError() {
        if (isExit) return;
        hideProgress();
        App.alertErrorContactUsNumber(getMainActivity(), getMainActivity().getString(R.string.error_payment),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }

	private void showProgress() {
		try {
			if (null != mLoadProgress) {
				mLoadProgress.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){}
	}
	
	private void hideProgress() {
		try {
			if (null != mLoadProgress) {
				mLoadProgress.setVisibility(View.GONE);
			}
		}catch (Exception e){}
	}
	
	/**
	 * Shows the spinner when each page starts and hides it when each page finishes, and checks
	 * every finished URL for the payment outcome.
	 */
	private class CustomHttpWebClient extends WebViewClient {

		public CustomHttpWebClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			TallerexLogger.log("Web View Purchase", TAG, "onPageStarted. url: " + url);
			showProgress();

            // After payFailFinish hides the WebView, it stays hidden until the new redirect URL
            // starts loading and matches mRedirectUrl exactly.
            if (mWebView != null && url.equals(mRedirectUrl)) mWebView.setVisibility(View.VISIBLE);
		}
		
		@Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            
            TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. url: " + url);


            // Success is checked first, so a URL that matches both markers counts as success. The
            // flag stops a second finished event for the same URL from calling paySuccessFinish
            // again.
            if (isPaymentSuccess(url) && !paymentSuccessFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Success url obtained: " + url);
                paymentSuccessFinished = true;

                TallerexLogger.log(null, "WebView callbacks", "payment success");
                paySuccessFinish();
            }
            else
            if (isPaymentFail(url) && !paymentFailFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Fail url obtained: " + url);
                paymentFailFinished = true;

                TallerexLogger.log(null, "WebView callbacks", "payment fail");
                payFailFinish();
            }

            hideProgress();
        }
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Case-insensitive through lowercasing, and matched anywhere in the URL. For example,
	 * ".../AppFinal.aspx?Status=Success" becomes ".../appfinal.aspx?status=success" and matches. A
	 * null URL gives false.
	 */
	private boolean isPaymentSuccess(final String url) {
		return url != null && url.toLowerCase().contains("appfinal.aspx?status=success");
	}

    private boolean isPaymentFail(final String url) {
        return url != null && url.toLowerCase().contains("appfinal.aspx?status=fail");
    }


	/**
	 * On the UI thread, hides the WebView and blanks it so the status page is no longer shown,
	 * then refreshes the stored user info.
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
				updateUserInfo();
	        }
	    });  
	}

    /**
     * Shows a dimmed progress, then fetches the user by the saved user name. On success the reply
     * is parsed on a new thread and saved to the activity when it is non-null. Either way the same
     * non-cancelable thank-you dialog follows, and its OK button pops the fragment.
     */
    private void updateUserInfo() {
        String msgLog =  "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before GetUserByUserName";
        TallerexLogger.log("Web View Purchase", "Api", msgLog);

        // Held in a final local so the background thread and later callbacks still reach the
        // activity after getMainActivity() would return null.
        final BuyNumberActivity activity = getMainActivity();
        activity.showDimmedProgress();
        getMainActivity().getApiClient().getUserInfo(Prefs.getString("PREFS_USER_NAME"),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);

                        TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + content);

                        final String tiContent = content;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UserInfo info = ObjParser.parseUserInfo(tiContent);
                                if (info != null) {
                                    info.saveFullInfo(true);
                                    activity.setUserInfo(info);
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.hideDimmedProgress();
                                        // Skips the dialog once the fragment has lost its
                                        // activity; the dimmed progress is still hidden first.
                                        if (getActivity() == null) return;
                                        try {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
                                            dialog.setMessage(getMainActivity().getString(R.string.alert_card_changed_success));
                                            dialog.setTitle(R.string.alert_thank_you);
                                            dialog.setCancelable(false);
                                            dialog.setPositiveButton(R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            getMainActivity().getSupportFragmentManager().popBackStack();
                                                        }
                                                    }
                                            );
                                            dialog.show();
                                        } catch (Exception e){}
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        TallerexLogger.log(null, "Api", "GetUserByUserName Response fail: " + content);
                        activity.hideDimmedProgress();
                        if (getActivity() == null) return;
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
                            dialog.setMessage(getMainActivity().getString(R.string.alert_card_changed_success));
                            dialog.setTitle(R.string.alert_thank_you);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            getMainActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    }
                            );
                            dialog.show();
                        } catch (Exception e){}
                    }
                });
    }

    /**
     * Hides the WebView, shows the spinner and calls initPayment for a new redirect URL, so the
     * user can retry. The fail alert is shown while that request is in flight.
     */
    private void payFailFinish() {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.stopLoading();
                mWebView.setVisibility(View.INVISIBLE);
                showProgress();
                initPayment();
                try {
                    App.alertErrorContactUsNumber(
                        getMainActivity(),
                        getMainActivity().getString(R.string.alert_card_changed_fail),
                        getMainActivity().getString(R.string.alert_sorry), null);
                } catch (Exception ex) {

                }
            }
        });
    }

	/**
	 * Detaches both clients before destroying so that later page events do not call back into the
	 * fragment. Exceptions are swallowed, which also covers a null mWebView when onCreateView
	 * never ran.
	 */
	@Override
	public void onDestroy() {
        try {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebViewContainer.removeAllViews();
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        } catch (Exception ex) {}

		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Returns null when the fragment is detached.
	 */
	@Override
	public FragmentActivity getActivitySafe() {
		if ( getActivity() == null ) {
			return null;
		}
		return getActivity();
	}
}
