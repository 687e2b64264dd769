/*
 * Runs an in-app subscription purchase inside a WebView. It asks the API to open a payment for the
 * chosen package, loads the redirect URL it returns, and watches finished pages for a success or
 * fail landing page. On success it waits five seconds, then polls the user's sync info up to three
 * times on a background thread until a number for the package appears, and confirms it in a dialog
 * that records the package as active. On failure it hides the page, requests a fresh payment URL
 * and shows an alert. The isExit flag, true from onStop until onStart, stops late open-payment
 * responses from loading pages or showing errors.
 */
package com.tallerex.mobile.fragments;

import android.annotation.SuppressLint;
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
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class PaySubscriptionFragment extends SecondaryFragment implements
        View.OnClickListener {

    private static String TAG = "SubscriptionWebFragment";
    /**
     * Package id read from "ARG_ID". It is sent to openSubscription, used to find the new number,
     * and saved as the active package.
     */
    private String mPackId;
    private String mPayMethod;
    private WebView mWebView;
    private ViewGroup mWebViewContainer;
    private CustomHttpWebClient webClient;
    private View mLoadProgress;
    /**
     * Makes paySuccessFinish start the delayed number check at most once per created view, even if
     * a success page loads again. Only onCreateView resets it.
     */
    private boolean isSuccess;
    /**
     * Number of getUserSyncInfo lookups checkForNewNumber makes before it gives up and calls
     * onGetNumFail.
     */
    private static final int GET_USER_INFO_ATTEMPTS = 3;
    /**
     * User info taken from the activity in onCreateView. initPayment reads its account id, so it
     * must be non-null by then.
     */
    private UserInfo info;

    /**
     * Last URL returned by OpenPayment. onPageStarted makes the WebView visible again only when
     * this exact URL starts loading.
     */
    private String mRedirectUrl;
    private boolean isExit;
    /**
     * Together with paymentFailFinished, lets each loaded payment URL trigger its success or fail
     * handling once. loadWeb resets both flags.
     */
    private boolean paymentSuccessFinished;
    private boolean paymentFailFinished;

    /**
     * Puts the id under "ARG_INT" and a fixed payment method name under "ARG_NAME". onCreate reads
     * only "ARG_ID" and "ARG_NAME".
     */
    public static PaySubscriptionFragment createInstanse(int id) {
        PaySubscriptionFragment f = new PaySubscriptionFragment();
        Bundle b = new Bundle();
        b.putInt("ARG_INT", id);
        b.putString("ARG_NAME", "CreditGuard");
        f.setArguments(b);
        return f;
    }

    /**
     * payName is stored as "ARG_ID", so it becomes mPackId. payMethod becomes mPayMethod.
     */
    public static PaySubscriptionFragment createInstanse(String payName,
            String payMethod) {
        PaySubscriptionFragment f = new PaySubscriptionFragment();
        Bundle b = new Bundle();
        b.putString("ARG_ID", payName);
        b.putString("ARG_NAME", payMethod);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, getArguments() returns null and getString throws. The empty
        // catch then leaves both fields null.
        try {
            mPackId = getArguments().getString("ARG_ID");
            mPayMethod = getArguments().getString("ARG_NAME");
        } catch (Exception e) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_web_pay, null);

        mWebViewContainer = (ViewGroup) mRootElement
                .findViewById(R.id.web_view_container);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mWebView = (WebView) mRootElement.findViewById(R.id.web_view);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        ((TextView) mRootElement.findViewById(R.id.title_view))
                .setText(R.string.title_subscr_payment);

        // Resets per-view state so a recreated view can complete a new purchase.
        isSuccess = false;
        info = getMainActivity().getUserInfo();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        paymentSuccessFinished = false;
        paymentFailFinished = false;

        // When the page opens a new window, the container is cleared, which detaches the main
        // WebView. A child WebView takes its place and is handed back through the transport
        // message. The child uses a plain WebViewClient, so the success and fail URL checks do not
        // run on its pages.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                    boolean isUserGesture, Message resultMsg) {
                mWebViewContainer.removeAllViews();
                final WebView childView = new WebView(getMainActivity());
                childView.getSettings().setJavaScriptEnabled(true);
                childView.setWebChromeClient(this);
                childView.setWebViewClient(new WebViewClient());
                childView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                mWebViewContainer.addView(childView);

                // resultMsg.obj carries the WebViewTransport. Setting the child on it and sending
                // the message completes the window creation, and returning true reports that a
                // window was supplied.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();

                return true;

            }
        });

        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        webClient = new CustomHttpWebClient();
        mWebView.setWebViewClient(webClient);

        // Cleared before initPayment so that its response is not discarded by the isExit check.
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
    }


    /**
     * Logs the request details, then asks for a payment of type "NewPurchase". Success content
     * must be JSON with a non-empty "RedirectURL". A missing key makes getString throw, and an
     * empty value throws explicitly; both end in showError. payFailFinish also calls this method
     * to get a fresh URL after a failed attempt.
     */
    private void initPayment() {
        TallerexLogger.log("Web View Purchase", "Api",
                "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before OpenPayment");
        TallerexLogger.log("Web View Purchase", TAG, "getting url");
        TallerexLogger.log("Web View Purchase", TAG, "accountid:" + info.getAccountId());
        TallerexLogger.log("Web View Purchase", TAG, "paymentmethod:" + mPayMethod);
        TallerexLogger.log("Web View Purchase", TAG, "paymenttype:" + "NewPurchase");
        TallerexLogger.log("Web View Purchase", TAG, "PackageRegistrationID:" + mPackId);
        getMainActivity().getApiClient().openSubscription(info.getAccountId(),
                mPayMethod, "NewPurchase", mPackId, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        TallerexLogger.log(null, "Api", "OpenPayment Response success: " + content);
                        try {
                            // Skips the whole response once the fragment has stopped, so no page
                            // load or error dialog follows.
                            if (isExit) {
                                return;
                            }
                            JSONObject json = new JSONObject(content);
                            String url = json.getString("RedirectURL");
                            if (url.equals("")) {
                                throw new Exception();
                            }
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
     * Stops any current load, blanks the page and resets both once-only flags before loading the
     * new URL. For example, after a fail page sets paymentFailFinished to true, the reset lets the
     * next attempt's success or fail page be handled again.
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
     * Does nothing after onStop. Otherwise it hides the spinner and shows a server error dialog
     * whose button pops this fragment, so the user leaves the payment screen.
     */
    private void showError() {
        if (isExit) {
            return;
        }
        hideProgress();
        App.alertErrorContactUsNumber(getMainActivity(), getMainActivity()
                        .getString(R.string.error_server),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().popFragments();

                    }
                });
    }

    /**
     * The null check covers calls made before onCreateView has found the view. Any exception is
     * swallowed.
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
    public void onClick(View v) {

        int v_id = v.getId();

        if (v_id == R.id.back_view) {

            getMainActivity().popFragments();
        }

    }

    /**
     * Attached only to the main WebView. It drives the spinner and detects the final payment
     * pages.
     */
    private class CustomHttpWebClient extends WebViewClient {
        public CustomHttpWebClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
            TallerexLogger.log("Web View Purchase", TAG, "WebView onPageStarted: " + url);
            // payFailFinish and successAlert make the WebView invisible. It becomes visible again
            // only when the current redirect URL starts, so intermediate pages stay hidden.
            if (mWebView != null && url.equals(mRedirectUrl)) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            TallerexLogger.log("Web View Purchase", TAG, "WebView onPageFinished: " + url);

            // The success check runs first. For example, a finished page at
            // ".../AppFinal.aspx?status=Success" lowercases to a success match and calls
            // paySuccessFinish once, because the flag is set before the call.
            if (isPaymentSuccess(url) && !paymentSuccessFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Success url obtained: " + url);
                paymentSuccessFinished = true;
                paySuccessFinish();
            } else if (isPaymentFail(url) && !paymentFailFinished) {
                TallerexLogger.log("Web View Purchase", TAG, "onPageFinished. Fail url obtained: " + url);
                paymentFailFinished = true;
                payFailFinish();
            }

            // Runs after every finished page, whether or not it was a final one.
            hideProgress();
        }
    }

    /**
     * The match is a case-insensitive substring test, so extra query parameters after the status
     * do not prevent it. A null URL counts as no match.
     */
    private boolean isPaymentSuccess(String url) {
        return url != null
                && url.toLowerCase().contains("appfinal.aspx?status=success");
    }

    private boolean isPaymentFail(String url) {
        return url != null
                && url.toLowerCase().contains("appfinal.aspx?status=fail");
    }

    /**
     * Shows the activity-level progress and starts a thread that sleeps 5000 ms, then runs
     * checkForNewNumber on the UI thread, which starts its own worker thread. An interrupt only
     * ends the sleep early.
     */
    private void paySuccessFinish() {
        // get user info again and find number for our package
        if (!isSuccess) {
            getMainActivity().showProgress(R.string.alert_loading);
            isSuccess = true;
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
     * Posts to the UI thread, blanks and hides the WebView, and shows a non-cancelable dialog with
     * the new number formatted into its message. Only the OK button leaves the screen.
     */
    private void successAlert(final String _number) {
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
                    builder.setMessage(String.format(getMainActivity()
                            .getString(R.string.alert_subs_success_content),
                            _number));
                    builder.setTitle(R.string.alert_subs_success);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Order matters: the previous active package id is copied to
                                    // "PREFS_PREF_PACKAGE" before mPackId overwrites it. Clearing
                                    // the activity's active pack then drops its cached package.
                                    Prefs.save("PREFS_PREF_PACKAGE",
                                            Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
                                    Prefs.save("PREFS_ACTIVE_PACKAGE_ID",
                                            mPackId);
                                    getMainActivity().setActivePack(null);
                                    getMainActivity().popFragments();
                                }
                            });
                    builder.show();

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * On a worker thread, fetches sync info synchronously by the saved user name, parses it and
     * looks up the number for _packId, up to three times with no pause between tries. A thrown
     * exception is logged and uses up an attempt. For example, if tries 0 and 1 find no number and
     * try 2 does, the info is saved and onNumberObtained runs. If all three fail, onGetNumFail
     * runs.
     */
    private void checkForNewNumber(final String _packId) {

        TallerexLogger.log("Web View Purchase", TAG, "Start checking for number. Pack id = " + _packId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient api = getMainActivity().getApiClient();
                for (int i = 0; i < GET_USER_INFO_ATTEMPTS; i++) {
                    try {
                        TallerexLogger.log("Web View Purchase", TAG, "Check for tallerex number, attempt " + i);
                        String url = api.getUserSyncInfo(Prefs
                                .getString("PREFS_USER_NAME"));
                        TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + url);
                        // This local shadows the info field, so the fragment's own copy is not
                        // updated here. Only the activity receives the new info.
                        UserInfo info = ObjParser.parseUserInfo(url);
                        String num = UserInfo.getDidNumber(info, _packId);
                        if (num != null) {
                            if (info != null) {
                                info.saveFullInfo(true);
                                getMainActivity().setUserInfo(info);
                            }
                            onNumberObtained(num);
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
     * Hides the activity progress started in paySuccessFinish and shows the fail alert. Its button
     * pops the fragment.
     */
    private void onGetNumFail() {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TallerexLogger.log("Web View Purchase", TAG, "Fail. No number");
                getMainActivity().hideProgress();
                getMainActivity().showFailAlert(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                getMainActivity().popFragments();
                            }
                        });
            }
        });
    }

    /**
     * Moves to the UI thread to hide the activity progress, then hands the number to successAlert.
     */
    private void onNumberObtained(final String _number) {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TallerexLogger.log("Web View Purchase", TAG, "Number : " + _number);
                getMainActivity().hideProgress();
                successAlert(_number);
            }
        });
    }

    /**
     * Hides the page and shows the spinner while initPayment requests a new payment URL. The alert
     * has no listener, so closing it keeps the user on this screen until the new page appears.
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
                    App.alertErrorContactUsNumber(getMainActivity(),
                            getMainActivity().getString(R.string.alert_payment_fail),
                            getMainActivity().getString(R.string.alert_sorry), null);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Clients are detached before destroy so no callbacks reach this fragment, and the container
     * is cleared first. The try block also covers mWebView being null when no view was created.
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
        // Title from resources, separate from the title_view text set in onCreateView.
        return getString(R.string.title_pay_web);
    }
}
