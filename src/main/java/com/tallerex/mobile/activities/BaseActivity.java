/*
 * Base activity that hosts fragments in secondary_container and keeps shared dialog helpers. On
 * creation it excludes the window from autofill on API 26+ and locks portrait orientation on every
 * level except API 26, where orientation is left unspecified. pushFragments replaces the
 * container's fragment, optionally animated and added to the back stack, and then calls the
 * onFragmentPushed hook. Each of the two progress dialogs is created only when none is held and is
 * forgotten on dismiss, and onDestroy dismisses both. Activity results go to whatever fragment was
 * last set with setTopFragment.
 */
package com.tallerex.mobile.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tallerex.mobile.R;
import com.tallerex.mobile.common.TallerexProgressDialog;
import com.tallerex.mobile.fragments.BaseFragment;
import com.tallerex.mobile.fragments.SecondaryFragment;

public class BaseActivity extends FragmentActivity {

    private ProgressDialog mProgressDlg;
    private TallerexProgressDialog progressBar;

    private SecondaryFragment topFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableAutoFill();
        setPortraitOrientation();
    }

    private void disableAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    private void setPortraitOrientation() {
        // Only API 26 exactly gets an unspecified orientation; every other level is forced to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void pushFragments(BaseFragment fragment, boolean animate, boolean withBackStack) {
        // An empty tag still adds a back stack entry when withBackStack is true.
        pushFragments(fragment, animate, withBackStack, "");
    }

    public void pushFragments(BaseFragment fragment, boolean animate, boolean withBackStack, String fragmentTag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        if (withBackStack) {
            // popFragments undoes the most recent entry added here.
            fragmentTransaction.addToBackStack(fragmentTag);
        }

        // replace removes the fragment currently in the container. It can only be returned to by
        // popping if this push used the back stack.
        fragmentTransaction.replace(R.id.secondary_container, fragment);

        fragmentTransaction.commit();
        try {
            // The hook runs right after commit, which is asynchronous, so the new fragment may not
            // be attached yet. Errors from the hook are ignored.
            onFragmentPushed();
        } catch (Exception e) {

        }
    }

    public void popFragments() {
        getSupportFragmentManager().popBackStack();
    }

    protected void onFragmentPushed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A null top fragment throws and is ignored. The superclass method is not called here.
            getTopFragment().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    public void showAlert(String mAlertMessage) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mAlertMessage);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        } catch (Exception e) {
        }
    }

    public void showProgress(String txt) {
        try {
            // While a dialog is held, further calls do nothing and the text is not updated.
            if (mProgressDlg == null)
                mProgressDlg = ProgressDialog.show(BaseActivity.this, "", txt);
        } catch (Exception e) {
        }
    }

    public void showProgress(int str_id) {
        showProgress(getString(str_id));
    }

    public void hideProgress() {
        try {
            if (mProgressDlg != null) {
                // The field is reset only when the dialog was still showing. A dialog dismissed
                // some other way stays held, and showProgress then creates no new one.
                if (mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public void showTransparrentDialog() {
        try {
            if (progressBar == null){
                progressBar = TallerexProgressDialog.show(this, null,
                        null, true, false);
                // Cannot be closed by tapping outside; only hideTransparrentDialog removes it.
                progressBar.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
        }
    }

    public void hideTransparrentDialog() {
        try {
            if(progressBar != null) {
                if(progressBar.isShowing()) {
                    progressBar.dismiss();
                    progressBar = null;
                }
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so that no dialog window outlives the activity.
        hideProgress();
        hideTransparrentDialog();
        super.onDestroy();
    }

    public SecondaryFragment getTopFragment() {
        return topFragment;
    }

    public void setTopFragment(SecondaryFragment topFragment) {
        this.topFragment = topFragment;
    }

}
