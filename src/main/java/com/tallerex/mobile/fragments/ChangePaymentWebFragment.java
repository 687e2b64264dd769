/*
 * Hosts a WebView in which the user changes the account's payment method. When the view is
 * created, the fragment asks the API client for a redirect URL for the chosen method and loads it,
 * then checks each finished page URL for a success or fail marker. On success it either pays for
 * the package passed in the arguments or reloads the user info and shows a thank-you dialog. On
 * fail it requests a fresh redirect so the user can retry. The isExit flag is set between onStop
 * and onStart and makes late API responses and error dialogs return early.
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

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class ChangePaymentWebFragment extends SecondaryFragment implements View.OnClickListener{

	/**
	 * Used as the method when the "method" argument is missing or empty.
	 */
	public static String PAY_METHID_CARD = "CreditGuard";
	public static String PAY_METHID_PAYPAL  = "Paypal";
	
	private static String TAG = "ChangePayWebFragment";
	
	private View mLoadProgress;
	private WebView mWebView;
	private ViewGroup mWebViewContainer;
	private UserInfo info;
	private CustomHttpWebClient webClient;
	private String payMethod;
	/**
	 * Set only from a parsed API response; onPageStarted compares page URLs against it to make the
	 * WebView visible again.
	 */
	private String mRedirectUrl;
	
	/**
	 * True from onStop until the next onStart; showError and the changePayment success handler
	 * check it and return early.
	 */
	private boolean isExit;

	
	/**
	 * Each outcome runs once per loaded redirect, because onPageFinished can report the same final
	 * URL more than once; loadWeb clears both flags.
	 */
	private boolean paymentSuccessFinished;
	private boolean paymentFailFinished;
	
	/**
	 * "proceed" and "packId" are read back in paySuccessFinish; the package is paid for only when
	 * proceed is true and packId is non-empty.
	 */
	public static ChangePaymentWebFragment createInstanse(String _method, boolean emable, String _packId) {
		ChangePaymentWebFragment fragment = new ChangePaymentWebFragment();
		Bundle b = new Bundle();
		b.putString("method", _method);
		b.putBoolean("proceed", emable);
		b.putString("packId", _packId);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Null arguments or a missing method throw a NullPointerException, which is caught here,
		// so either case falls back to the card method, as an empty string does.
		try {
			payMethod = getArguments().getString("method");
			if(payMethod.equals("")) {
				payMethod = PAY_METHID_CARD;	
			}
		} catch (Exception e) {
			payMethod = PAY_METHID_CARD;			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_web_pay, null);
		
		mWebViewContainer = (ViewGroup) mRootElement.findViewById(R.id.web_view_container);
		mLoadProgress = mRootElement.findViewById(R.id.load_progress);
		mWebView = (WebView) mRootElement.findViewById(R.id.web_view);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		((TextView)mRootElement.findViewById(R.id.title_view)).setText(R.string.title_change_pay_web);
		
		info = getMainActivity().getUserInfo();
		
		WebSettings webSettings = mWebView.getSettings();
		
		// JavaScript and DOM storage are turned on for the main payment page only; pop-up views
		// created below enable JavaScript alone.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
				
		paymentSuccessFinished = false;
		paymentFailFinished = false;
		
		// Pop-ups clear the whole container, including the main WebView, and put a fresh WebView
		// in its place. That view reuses this chrome client, so further pop-ups replace it too,
		// but it gets a plain WebViewClient, so success and fail URLs inside a pop-up are not
		// detected.
		mWebView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onCreateWindow(WebView view, boolean isDialog,
		            boolean isUserGesture, Message resultMsg) {
		    	
		    	mWebViewContainer.removeAllViews();
		    	
		        WebView newWebView = new WebView(getMainActivity());
		        newWebView.getSettings().setJavaScriptEnabled(true);
		        newWebView.setWebChromeClient(this);
		        newWebView.setWebViewClient(new WebViewClient());
		        
		        newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		        
		        mWebViewContainer.addView(newWebView);
		        
		        // Per the WebView API, resultMsg.obj carries the transport; sendToTarget hands the
		        // new view back, and returning true reports that a window was created.
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(newWebView);
		        resultMsg.sendToTarget();
		        
		        return true;
		    }
		});
		
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		
		webClient = new CustomHttpWebClient();
		mWebView.setWebViewClient(webClient);
		
		isExit = false;
				
		// Starts the redirect request before the view is returned; the response later loads into
		// mWebView.
		initPayment();
		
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
	}
	
	private void initPayment() {
		TallerexLogger.log(null, "Api", "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before ChangePaymentMethod");
		// The account id comes from the user info read in onCreateView, so info must be set before
		// this call.
		getMainActivity().getApiClient().changePayment(info.getAccountId(), payMethod,
				new AsyncHttpResponseHandler(){
					public void onSuccess(int statusCode, String content) {
						
						super.onSuccess(statusCode, content);
						
						try {
							TallerexLogger.log(null, "Api", "ChangePaymentMethod Response success: " + content);
							
							
							// A response that arrives while the fragment is stopped is dropped,
							// and no page or error dialog is shown.
							if(isExit) {
								return;
							}
														
							JSONObject json = new JSONObject(content);
							
							// getString throws when the key is absent, and an empty value is
							// thrown explicitly; both go to showError. For example,
							// {"RedirectURL":""} ends in the error dialog.
							String url = json.getString("RedirectURL");
							
							if(url.equals(""))
								throw new Exception();
									
							mRedirectUrl = url;
							loadWeb(mRedirectUrl);

						} catch (Exception e) {
							showError();
						}
					
					};
					
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						
						showError();
						
						TallerexLogger.log(null, "Api", "ChangePaymentMethod Response fail: " + content);
					}
				});
	}
	
	/**
	 * Stopping, blanking and reloading first clears the previous page. The flags are then reset so
	 * that a new success or fail URL can fire again before the real URL loads.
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
	 * Hides the spinner and shows the contact-us error; pressing the dialog button pops this
	 * fragment.
	 */
	private void showError() {
		
		if(isExit)
			return;
		
		
		hideProgress();
		
		App
		.alertErrorContactUsNumber(
				getMainActivity(),
				getMainActivity().getString(R.string.error_payment),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getMainActivity().popFragments();
						
					}
				});
	}
	
	
	/**
	 * Both progress helpers tolerate a null view and ignore exceptions, since WebView callbacks
	 * can call them at any point.
	 */
	private void showProgress() {
		try {
			if(mLoadProgress != null) {
				mLoadProgress.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {}
	}
	private void hideProgress() {
		try {
			if(mLoadProgress != null) {
				mLoadProgress.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_view) {
			getMainActivity().popFragments();
		}
	}
	
	private class CustomHttpWebClient extends WebViewClient {

		public CustomHttpWebClient() {
			super();
		}

		/**
		 * The spinner shows for every page, but the WebView becomes visible only when the URL
		 * exactly equals the redirect URL, which undoes the INVISIBLE state set after a fail or
		 * success.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			TallerexLogger.log("Web View Purchase", TAG, "onPageStarted. url: " + url);
			
			showProgress();
			
			if(mWebView != null && url.equals(mRedirectUrl))
				mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
			
			TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. url: " + url);
			// Success is checked before fail, and each branch is blocked by its own flag until
			// loadWeb resets it.
			if (isPaymentSuccess(url) && !paymentSuccessFinished) {
				TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Success url obtained: " + url);
				paymentSuccessFinished = true;
				TallerexLogger.log(null, "WebView callbacks", "payment success");
				paySuccessFinish();
			} else if (isPaymentFail(url) && !paymentFailFinished) {
				TallerexLogger.log("Web View Purchase", TAG,"onPageFinished. Fail url obtained: " + url);
				paymentFailFinished = true;
				TallerexLogger.log(null, "WebView callbacks", "payment fail");
				payFailFinish();
			}
			// Runs for every finished page, whether or not it matched an outcome.
			hideProgress();
		}

		
	}	
	
	/**
	 * The URL is lowercased before the substring check, so ".../AppFinal.aspx?Status=Success&x=1"
	 * becomes ".../appfinal.aspx?status=success&x=1" and matches.
	 */
	private boolean isPaymentSuccess(String url) {
		return url != null && url.toLowerCase().contains("appfinal.aspx?status=success");
	}

	private boolean isPaymentFail(String url) {
		return url != null && url.toLowerCase().contains("appfinal.aspx?status=fail");
	}
	
	/**
	 * The arguments are read before posting the work to the UI thread, which then blanks and hides
	 * the WebView so the final page stays hidden.
	 */
	private void paySuccessFinish() {
		
		final boolean proceed = getArguments().getBoolean("proceed", false);
		final String packId = getArguments().getString("packId", "");
		
		getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mWebView.setVisibility(View.INVISIBLE);
				
				mWebView.stopLoading();
				mWebView.loadData("", "text/html", "utf-8");
				mWebView.reload();
				
				hideProgress();
								
				// With proceed true and a non-empty packId, the app pays for that package. Success
				// sets the refresh flag and pops two fragments; failure pops one and shows a fail
				// alert. Any other case refreshes the user info instead.
				if(proceed && !packId.isEmpty()) {
					
					getMainActivity().showProgress(R.string.alert_long_action);					
					getMainActivity().getApiClient()
						.payForExistingPackage(packId, getMainActivity().getUserInfo().getUserName(), new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, String content) {
								super.onSuccess(statusCode, content);
								
								// Saved before popping, so the screen shown next can find the flag
								// set.
								Prefs.save("PREFS_NEED_REFRESH_PACKAGES", true);
								
								getMainActivity().hideProgress();
								getMainActivity().popFragments();
								getMainActivity().popFragments();
							}
							
							@Override
							public void onFailure(Throwable error, String content) {
								super.onFailure(error, content);
								getMainActivity().hideProgress();
								getMainActivity().popFragments();
								getMainActivity().showFailAlert(null);
							}
						});
					
				} else {
					updateUserInfo();
				}
				
				
			}
		});
	}
	
	/**
	 * Reloads the user by the stored user name behind a transparent dialog. Both the success and
	 * failure paths show the same card-changed dialog, because the payment step has already
	 * succeeded by this point.
	 */
	private void updateUserInfo() {
		TallerexLogger.log("Web View Purchase", "Api", "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before GetUserByUserName");
		getMainActivity().showTransparrentDialog();
		getMainActivity().getApiClient().getUserInfo(Prefs.getString("PREFS_USER_NAME"), new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log(null, "Api", "GetUserByUserName Response fail: "+content);
				getMainActivity().hideTransparrentDialog();
				
                // Building or showing the dialog can throw once the activity is gone; any
                // exception is swallowed, and no dialog appears.
                try {
                	AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

     	            builder.setMessage(getMainActivity().getString(R.string.alert_card_changed_success));
     	            builder.setTitle(R.string.alert_thank_you);
     	            builder.setCancelable(false);
     	            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
     	            	public void onClick(DialogInterface dialog, int which) {
     	            		getMainActivity().popFragments();
     	            	}
     	        	});
     	            builder.show();
                } catch (Exception e) {
                }
				
                
			}
			
			@Override
			public void onSuccess(int statusCode, final String content) {
				super.onSuccess(statusCode, content);
				TallerexLogger.log(null, "Api", "GetUserByUserName Response success: "+ content);
				
				// Parsing runs on a background thread. A null parse result skips saving, but the
				// UI step still runs, so the dialog is always dismissed.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						UserInfo info = ObjParser.parseUserInfo(content);
						
						if(info != null) {
							// Only a parsed result is saved and set as the activity's user info,
							// so the old info stays in place when parsing fails.
							info.saveFullInfo(true);
							
							getMainActivity().setUserInfo(info);
						}
						
						getMainActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								getMainActivity().hideTransparrentDialog();
                                
                                try {
                                    // Log the successful card change to Facebook
                                    TallerexFacebookLogger.fbLogCustom("changePaymentMethod", null);

                                	AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

	                	            builder.setMessage(getMainActivity().getString(R.string.alert_card_changed_success));
	                	            builder.setTitle(R.string.alert_thank_you);
	                	            builder.setCancelable(false);
	                	            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                	            	public void onClick(DialogInterface dialog, int which) {
	                	            		getMainActivity().popFragments();
	                	            	}
	                	        	});
	                	            builder.show();
                                } catch (Exception e) {
                                }
							}
						});
					}
				}).start();
				
			}
		});
	}
	
	/**
	 * Hides the WebView and shows the spinner, then requests a new redirect so the user can retry.
	 * The sorry alert shows while that request is in progress, and any exception from it is
	 * ignored.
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
					App
					.alertErrorContactUsNumber(
							getMainActivity(),
							getMainActivity().getString(R.string.alert_card_changed_fail),
							getMainActivity().getString(R.string.alert_sorry),
							null);
				} catch (Exception e) {
					
				}
				
			}
		});
	
	}
	
	/**
	 * The clients are cleared before destroy so that late page callbacks no longer reach this
	 * fragment. If onCreateView never ran, mWebView is null, and the NullPointerException is
	 * swallowed before super.onDestroy runs.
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
	public String getTitle() {		
		return getString(R.string.title_pay_web);
	}
}
