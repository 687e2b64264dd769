/*
 * Onboarding screen: a pager of tutorial pages with a depth transform, plus join and login buttons
 * that open SignActivity on page 2 or 1. Whether the join button shows depends on loaded app
 * params. Pages drive auto-advance through the pager interface: turnPage schedules the next page
 * after a delay and cancelTurnPage drops pending turns. Selecting a page starts that page's
 * animation, and onResume animates the current page directly. A static field exposes the live
 * activity while it exists.
 */
package com.tallerex.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ad.imageloader.ImageDownloader;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.AppParamsManager;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.interfaces.AppParamsManagerCallback;
import com.tallerex.mobile.interfaces.WelcomePagerInteface;
import com.tallerex.mobile.widgets.FixedSpeedScroller;
import com.tallerex.mobile.widgets.ReaderViewPagerTransformer;
import com.tallerex.mobile.widgets.TutorialPageAdapter;

import java.lang.reflect.Field;
import java.util.Objects;

public class TutorialActivity extends FragmentActivity implements WelcomePagerInteface, View.OnClickListener {
    /**
     * Delay in milliseconds between a turnPage call and the page change.
     */
    private final static int TURN_PAGE_DELAY = 2700;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this activity, so an
     * older instance being destroyed does not wipe a newer one.
     */
    public static FragmentActivity instance = null;

    private ViewPager mPager;
    private TutorialPageAdapter mAdapter;

    private ImageDownloader mLoader;
    private Handler handler = new Handler();
    private Button joinButton;
    private Button loginButon;

    private boolean isFirst = false;
    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tutorial);
        instance = this;
        isFirst = false;
        state = 0;
        try{
            isFirst = getIntent().getBooleanExtra("first", false);
        }
        catch (Exception e){}

        joinButton = (Button) findViewById(R.id.join_button);
        loginButon = (Button) findViewById(R.id.login_button);
        joinButton.setOnClickListener(this);
        loginButon.setOnClickListener(this);
        findViewById(R.id.policy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyLink();
            }
        });

        AppParamsManager.firstLoadAppParams((App) getApplication(), new AppParamsManagerCallback() {
            @Override
            public void onSuccess(AppParams appParams) {
                // Objects.equals tolerates a null value; any value other than "1", or null params,
                // hides join and gives login the general style. On failure the buttons keep their
                // layout state.
                if(appParams != null && Objects.equals(appParams.getAppTallerexAllowSignup(), "1")) {
                    joinButton.setVisibility(View.VISIBLE);
                    loginButon.setBackground(ContextCompat.getDrawable(getApplication(), R.drawable.transparent_btn_selector));
                } else {
                    loginButon.setBackground(ContextCompat.getDrawable(getApplication(), R.drawable.general_btn_selector));
                    joinButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {

            }
        });

        mPager = ((ViewPager)findViewById(R.id.tutorial_pager));
        // Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller to control how
        // smooth page turns animate; if any step throws, the exception is ignored and the pager
        // keeps its default scroller.
        try{
            Field scroller;
            scroller = ViewPager.class.getDeclaredField ( "mScroller" );
            scroller.setAccessible( true );
            Field interpolator;
            interpolator = ViewPager.class.getDeclaredField ( "sInterpolator" );
            interpolator.setAccessible( true );
            FixedSpeedScroller fixedScroller = new FixedSpeedScroller(this, new AccelerateDecelerateInterpolator());
            scroller.set( mPager, fixedScroller );
        }
        catch (Exception e){}
        mAdapter = new TutorialPageAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(opcl);
        mPager.setPageTransformer(true, new ReaderViewPagerTransformer(ReaderViewPagerTransformer.TransformType.DEPTH));

        TallerexFacebookLogger.fbLogCustom("OnboardingView", null);
    }

    private void openPrivacyLink() {
        // Reads the single stored AppParams row; when none is stored the tap does nothing.
        AppParams params = Select.from(AppParams.class).fetchSingle();
        if (params != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.getPrivacyPageURL())));
        }
    }

    ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // getFragmentAt can return null for a page whose fragment does not exist yet, so the
            // check skips the animation then.
            if(mAdapter.getFragmentAt(position)!=null) mAdapter.getFragmentAt(position).startAnim();
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    @Override
    public void onResume() {
        super.onResume();
        TallerexFacebookLogger.fbOnResume();

        // Posting delays the call until a later pass of the main loop, after onResume has
        // returned.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                //Animate first screen, because first change is
                //not triggered.
                opcl.onPageSelected(mPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        TallerexFacebookLogger.fbOnPause();
    }

    @Override
    protected void onDestroy() {
        try{
            // mLoader is created only by getLoader, so it may be null here; the catch absorbs that
            // case.
            mLoader.finalizeLoader();
        }
        catch (Exception e){}
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public ImageDownloader getLoader() {
        // Creates the downloader on first request and reuses it until onDestroy finalizes it.
        if(mLoader==null) mLoader = new ImageDownloader(this);
        return mLoader;
    }

    @Override
    public void turnPage() {
        // Each call queues another delayed turn. On the last page the pager clamps the index, so
        // the page stays put.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1,true);
            }
        }, TURN_PAGE_DELAY);
    }

    @Override
    public void cancelTurnPage() {
        // Removes every pending runnable on this handler, which holds only page-turn runnables.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        Bundle params = new Bundle();
        // Both button events record the index of the page the user was on as "screen".
        params.putInt("screen", mPager.getCurrentItem());
        switch(view.getId()) {
            case R.id.join_button: {
                TallerexFacebookLogger.fbLogCustom("didPressShowSignupButton", params);
                Intent intent = new Intent(TutorialActivity.this, SignActivity.class);
                // Join opens SignActivity at page 2 and login at page 1; both pass needUpdate as
                // true.
                intent.putExtra("to_page", 2);
                intent.putExtra("needUpdate", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
            break;
            case R.id.login_button: {
                TallerexFacebookLogger.fbLogCustom("didPressShowLoginButton", params);
                Intent intent = new Intent(TutorialActivity.this, SignActivity.class);
                intent.putExtra("to_page", 1);
                intent.putExtra("needUpdate", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
            break;
        }
    }
}
