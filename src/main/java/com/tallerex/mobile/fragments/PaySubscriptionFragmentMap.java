/*
 * Runs a subscription payment inside a WebView hosted by BuyNumberActivity. When the view is
 * created, the fragment asks the API client to open a payment, loads the redirect URL it returns,
 * and checks each finished page URL for success or fail markers. On success it shows a dimmed
 * progress and waits five seconds on a background thread. It then polls user sync info up to three
 * times for the number tied to the package id; a found number is saved and shown in a dialog that
 * leads to the dashboard, otherwise a fail alert pops the back stack. On fail it restarts from the
 * API call. Lifecycle callbacks, the web client and the worker threads share the flags isExit,
 * isSuccess and the two finished flags.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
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
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class PaySubscriptionFragmentMap extends Fragment implements View.OnClickListener, BackAware {
	private static String TAG = "SubscriptionWebFragment";
	
	/**
	 * Static, so a value set by the second factory stays in effect for every later instance,
	 * including ones built by the first factory; initPayment reads it to choose "PackageBundle"
	 * over "NewPurchase".
	 */
	private static boolean addCredit;

	private String mPackId, mPayMethod, mRedirectUrl;
	private CustomHttpWebClient webClient;
	private UserInfo info;
	/**
	 * isExit is true between onStop and the next onStart and makes the API callback and showError
	 * return early. isSuccess lets paySuccessFinish start polling only once. The two finished
	 * flags keep a result page from being handled twice until loadWeb resets them.
	 */
	private boolean isExit, isSuccess, paymentSuccessFinished, paymentFailFinished;

	private View mLoadProgress;
	private ViewGroup mWebViewContainer;
	private WebView mWebView;
	
	/**
	 * Sets a layout id and a fixed method name but no package id, so onCreate leaves mPackId null,
	 * and addCredit keeps whatever an earlier call left.
	 */
	public static PaySubscriptionFragmentMap createInstanse(int layoutId) {
		PaySubscriptionFragmentMap fragment = new PaySubscriptionFragmentMap();
		Bundle bundle = new Bundle();
		bundle.putInt("ARG_INT", layoutId);
		bundle.putString("ARG_NAME", "CreditGuard");
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public static PaySubscriptionFragmentMap createInstanse(String packageId, String payment, boolean isAddCredit) {
		PaySubscriptionFragmentMap fragment = new PaySubscriptionFragmentMap();
		Bundle bundle = new Bundle();
		bundle.putString("ARG_ID", packageId);
		bundle.putString("ARG_NAME", payment);
		addCredit = isAddCredit;
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing arguments bundle throws here and is swallowed, which leaves both fields null.
		try {
			mPackId = getArguments().getString("ARG_ID");
			mPayMethod = getArguments().getString("ARG_NAME");
		} catch (Exception e) {
			
		}

		// Runs in onCreate, so the host must already be a BuyNumberActivity, or the cast in
		// getMainActivity throws ClassCastException.
		getMainActivity().hideDimmedProgress();
		getMainActivity().enablePayBtns(true);
	}
	
	private BuyNumberActivity getMainActivity() {
		return (BuyNumberActivity) getActivitySafe();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgm_web_pay, null);
		
		mWebViewContainer = (ViewGroup) view.findViewById(R.id.web_view_container);
		
		mLoadProgress = view.findViewById(R.id.load_progress);
		mWebView = (WebView) view.findViewById(R.id.web_view);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		TextView title = (TextView) view.findViewById(R.id.title_view);
		title.setText(R.string.title_subscr_payment);

		isSuccess = false;
		info = getMainActivity().getUserInfo();
		
		WebSettings settings = mWebView.getSettings();
		
		// These settings apply only to the main view; popup views created below enable JavaScript
		// but not DOM storage.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		paymentSuccessFinished = false;
		paymentFailFinished = false;
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			
			// Handles pages that open a new window. Emptying the container detaches the main
			// WebView, and a fresh view takes its place. The new view has a plain WebViewClient,
			// so its page loads never reach the success and fail checks in CustomHttpWebClient.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				
				mWebViewContainer.removeAllViews();
				
				WebView newWebView = new WebView(getMainActivity());
				
				WebSettings settings = newWebView.getSettings();
				settings.setJavaScriptEnabled(true);
				newWebView.setWebChromeClient(this);
				newWebView.setWebViewClient(new WebViewClient());
				newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
				mWebViewContainer.addView(newWebView);
				
				// The transport must hold the new view and the message must be sent before
				// returning true, or the pending window request gets no view.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
				return true;
			}
		});
		
		view.findViewById(R.id.back_view).setOnClickListener(this);

		webClient = new CustomHttpWebClient();
		mWebView.setWebViewClient(webClient);
		
		// Cleared before initPayment so that the response callback is not dropped.
		isExit = false;
		// initPayment reads info, so it must run after info is assigned above.
		initPayment();

		getMainActivity().getAnaliticsManager().trackEvent("Web View Purchase");
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isExit = false;
	}
	
	@Override
	public void onStop() {
		isExit = true;
		getMainActivity().clearCurrentFragment();
		super.onStop();
	}

	/**
	 * Logs the request fields, then asks the API for a redirect URL. If the body is not JSON,
	 * lacks RedirectURL or holds an empty one, the code goes to showError, as it does on a network
	 * failure.
	 */
	private void initPayment() {
		TallerexLogger.log("Web View Purchase", "Api", 
				"Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before OpenPayment");
		
		TallerexLogger.log("Web View Purchase", TAG, "getting url");
        TallerexLogger.log("Web View Purchase", TAG, "accountid:" + info.getAccountId());
        TallerexLogger.log("Web View Purchase", TAG, "paymentmethod:" + mPayMethod);
        TallerexLogger.log("Web View Purchase", TAG, "paymenttype:NewPurchase");
        TallerexLogger.log("Web View Purchase", TAG, "PackageRegistrationID:" + mPackId);
		getMainActivity().getApiClient().openSubscription(info.getAccountId(), mPayMethod,  
				addCredit ? "PackageBundle" : "NewPurchase",
				 mPackId, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String responseBody) {
				super.onSuccess(statusCode, responseBody);
				TallerexLogger.log(null, "Api", "OpenPayment Response success: " + responseBody);
				try {
					// Checked inside the try, so a response that arrives after onStop neither
					// loads a page nor shows an error.
					if (isExit) return;
					String url = new JSONObject(responseBody).getString("RedirectURL");
					if (url.equals("")) throw new Exception();
					mRedirectUrl = url;
					loadWeb(mRedirectUrl);
				} catch (Exception e) {
					showError();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log(null, "Api", "OpenPayment Response fail: " + content);
				showError();
			}
		});
	}
	
	/**
	 * Stops the current load and blanks the page before loading the new URL. It also resets both
	 * finished flags so the next success or fail page is handled again.
	 */
	private void loadWeb(String url) {
		TallerexLogger.log("Web View Purchase", TAG, "RedirectURL = " + url);
		mWebView.stopLoading();
		mWebView.loadData("", "text/html", "utf-8");
		mWebView.reload();
		paymentSuccessFinished = false;
		paymentFailFinished = false;
		mWebView.loadUrl(url);
	}
	   
	/**
	 * Does nothing after onStop; otherwise the alert's button removes this fragment from the
	 * activity.
	 */
	private void showError() {
		if (isExit) return;
		hideProgress();
		App.alertErrorContactUsNumber(getMainActivity(), getMainActivity()
				.getString(R.string.error_server),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getMainActivity().getSupportFragmentManager().beginTransaction().remove(PaySubscriptionFragmentMap.this).commit();
					}
				});
	}
	   
	   /**
	    * A null check covers a call made before onCreateView has set the view; any exception from
	    * setVisibility is ignored.
	    */
	   private void showProgress() {
		   try {
			   if (null != mLoadProgress) {
				   mLoadProgress.setVisibility(View.VISIBLE);
			   }
		   } catch(Exception e) {
			   
		   }
	   }
	   
	   private void hideProgress() {
		   try {
			   if (null != mLoadProgress) {
				   mLoadProgress.setVisibility(View.GONE);
			   }
		   } catch(Exception e) {
			   
		   }
	   }
	   
	   
	/**
	 * Drives the progress indicator and detects payment results from page URLs. It is attached
	 * only to mWebView, never to popup windows.
	 */
	private class CustomHttpWebClient extends WebViewClient {
		public CustomHttpWebClient() {

		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgress();
			TallerexLogger.log("Web View Purchase", TAG, "WebView onPageStarted: " + url);
			// Success and fail handling set the WebView INVISIBLE, so it is shown again when the
			// redirect page starts loading.
			if (null != mWebView && url.equals(mRedirectUrl)) {
				mWebView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			TallerexLogger.log("Web View Purchase", TAG, "WebView onPageFinished: " + url);
			// Success is checked first, so a URL that matches both markers counts as success. Each
			// result fires once per loadWeb, because its flag stays set until the next reset.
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
			Log.i("PAYMENT", "success "+paymentSuccessFinished);
		}
	}
	
	/**
	 * Case-insensitive substring match, so ".../AppFinal.aspx?Status=Success&id=5" matches, as
	 * does a URL that carries the marker anywhere in its query string.
	 */
	private boolean isPaymentSuccess(String url) {
		return url != null && url.toLowerCase().contains("appfinal.aspx?status=success");
	}
	
	private boolean isPaymentFail(String url) {
		return url != null && url.toLowerCase().contains("appfinal.aspx?status=fail");
	}
	
	/**
	 * Called on the UI thread from onPageFinished. The worker thread only sleeps five seconds,
	 * then posts checkForNewNumber back to the UI thread, which starts another thread for the
	 * network calls. An interrupted sleep still goes on to the check.
	 */
	private void paySuccessFinish() {
		if (!isSuccess) {
			getMainActivity().showDimmedProgress(R.string.alert_long_action);
		    isSuccess = true;

		    // give the server some time before polling for the new number
		    new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						
					}
					getMainActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							checkForNewNumber(mPackId);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * setAutorefill runs on the caller's thread, which is the UI thread when called from
	 * onNumberObtained. The posted work blanks and hides the page, then shows a non-cancelable
	 * dialog with the number formatted into its message.
	 */
	private void successAlert(final String _number) {
		getMainActivity().setAutorefill();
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
					builder.setMessage(String.format(getMainActivity().getString(R.string.alert_subs_success_content),
							_number));
					builder.setTitle(R.string.alert_subs_success);
					builder.setCancelable(false);
					
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The old active package id is copied to PREFS_PREF_PACKAGE before the
							// new id replaces it. Swapping the two saves would write the new id
							// into both keys.
							Prefs.save("PREFS_PREF_PACKAGE", Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
							Prefs.save("PREFS_ACTIVE_PACKAGE_ID", mPackId);
							
							getMainActivity().startDashboardActivity(mPackId);
						}
					
					});
					builder.show();
				} catch (Exception e) {
					
				}
			}
			
		});
		
	}
	
	/**
	 * Loops on a new thread because getUserSyncInfo is called synchronously. There are three
	 * back-to-back attempts with no delay; an exception or a null number moves on to the next one.
	 * For example, attempt 0 throws, attempt 1 has no number and attempt 2 finds it, so
	 * onNumberObtained gets it; if all three miss, onGetNumFail runs.
	 */
	private void checkForNewNumber(final String _packId) {
		TallerexLogger.log("Web View Purchase", TAG, "Start checking for number. Pack id = " + _packId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiClient apiClient = getMainActivity().getApiClient();
				for (int attempt = 0; attempt < 3; attempt++) {
					try {
						TallerexLogger.log("Web View Purchase", TAG, "Check for tallerex number, attempt " + attempt);
						String userResponse = apiClient.getUserSyncInfo(Prefs.getString("PREFS_USER_NAME"));
						TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + userResponse);
						UserInfo userInfo = ObjParser.parseUserInfo(userResponse);
						String didNumber = UserInfo.getDidNumber(userInfo, _packId);
						if (null != didNumber) {
							// The number goes on even when the parsed user info is null; only
							// non-null info is saved and passed to the activity.
							if (null != userInfo) {
								userInfo.saveFullInfo(true);
								getMainActivity().setUserInfo(userInfo);
							}
							onNumberObtained(didNumber);
							return;
						}
					} catch (Exception e) {
						TallerexLogger.log("Web View Purchase", TAG, "Exception: " + e.getMessage());
					}
				}
				onGetNumFail();
			}

		}).start();
	}

	/**
	 * Posts to the UI thread, logs an analytics event with reason failToGetNumber, and shows a
	 * fail alert whose button pops the back stack.
	 */
	private void onGetNumFail() {
		getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TallerexLogger.log("Web View Purchase", TAG, "Fail. No number");
				Bundle reasons = new Bundle();
				reasons.putString("reason", "failToGetNumber");
				TallerexFacebookLogger.fbLogCustom("didFailPurchaseForProduct", reasons);
				getMainActivity().showArrowAndCircle();
				
				getMainActivity().showFailAlert(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getMainActivity().getSupportFragmentManager().popBackStack();
					}
				});
			}
			
		});
	}

	private void onNumberObtained(final String _number) {
		getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TallerexLogger.log("Web View Purchase", TAG, "Number : " + _number);
				getMainActivity().showArrowAndCircle();
				successAlert(_number);
			}
			
		});
	}

	/**
	 * Hides the page and at once requests a fresh payment URL. If that request succeeds, loadWeb
	 * reloads the page while the alert is still open. The alert is given no click handler.
	 */
	private void payFailFinish() {
		getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.stopLoading();
				mWebView.setVisibility(View.INVISIBLE);
				showProgress();
				
				initPayment();

				Bundle reasons = new Bundle();
				reasons.putString("reason", "paymentFailed");
				TallerexFacebookLogger.fbLogCustom("didFailPurchaseForProduct", reasons);
				
				try {
					App.alertErrorContactUsNumber(getMainActivity(), getMainActivity().getString(R.string.alert_payment_fail),
							getMainActivity().getString(R.string.alert_sorry), null);
				} catch (Exception e) {
					
				}
			}
			
		});
	}
	
	/**
	 * Detaches both clients and empties the container before destroying the view. If onCreateView
	 * never ran, the null view throws inside the try and the rest is skipped.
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
		} catch (Exception e) {
			
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		// Only back_view has this listener, and removing the fragment leads to onStop and
		// clearCurrentFragment.
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			break;
		}
	}

	/**
	 * Only read in onBackPressed; while it keeps its initial false, back presses are left to the
	 * activity.
	 */
	private boolean toDash = false;
	
	@Override
	public boolean onBackPressed() {
		if (toDash) {
			getMainActivity().startDashboardActivity(null);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public FragmentActivity getActivitySafe() {
		if (getActivity() == null) {
			System.exit(0);
		} 
		return getActivity();
	}

}
