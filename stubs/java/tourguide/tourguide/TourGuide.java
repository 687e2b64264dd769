// Stand-in for the TourGuide coach-mark library: a veil over the activity with a hole at the target and a tooltip beside it.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique { Click }

    private final Activity mActivity;
    private ToolTip mToolTip;
    private Overlay mOverlay = new Overlay();
    private View mTarget;
    private OverlayView mShown;
    private Sequence mSequence;
    private TourGuide mStep;
    private TourGuide mPlayer;

    private TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique is ignored in this stub, which draws no pointer, while TourGuide uses it to
     * choose how its pointer is animated on the target.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playLater(View target) {
        mTarget = target;
        return this;
    }

    public TourGuide playOn(View target) {
        mTarget = target;
        show();
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        mSequence = sequence;
        sequence.mCurrentSequence = 0;
        next();
        return this;
    }

    /** Removes the step on screen and shows the next one of the sequence, if any is left. */
    public void next() {
        cleanUp();
        if (mSequence == null || mSequence.mCurrentSequence >= mSequence.getTourGuideArray().length) return;
        mStep = mSequence.getTourGuideArray()[mSequence.mCurrentSequence++];
        mStep.mPlayer = this;
        mStep.show();
    }

    public void cleanUp() {
        if (mStep != null) {
            mStep.cleanUp();
            mStep = null;
        }
        if (mShown != null) {
            ((ViewGroup) mShown.getParent()).removeView(mShown);
            mShown = null;
        }
    }

    private void show() {
        cleanUp();
        mShown = new OverlayView(mActivity);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mShown,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onOverlayClick(View v) {
        if (mOverlay.mOnClickListener != null) mOverlay.mOnClickListener.onClick(v);
        else if (mPlayer != null && mPlayer.mSequence.mContinueMethod == Sequence.ContinueMethod.OverlayListener) mPlayer.next();
    }

    /** The veil with a hole over the target, and the tooltip above or below it. */
    private class OverlayView extends FrameLayout {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mHole = new RectF();
        private LinearLayout mTip;

        OverlayView(Context context) {
            super(context);
            setWillNotDraw(false);
            mPaint.setColor(mOverlay.mBackgroundColor);
            if (mOverlay.mDisableClick || mOverlay.mOnClickListener != null || mPlayer != null)
                setOnClickListener(TourGuide.this::onOverlayClick);
            if (mToolTip == null) return;
            mTip = new LinearLayout(context);
            mTip.setOrientation(LinearLayout.VERTICAL);
            mTip.setBackgroundColor(mToolTip.mBackgroundColor);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            mTip.setPadding(pad, pad, pad, pad);
            addText(mToolTip.mTitle, 18);
            addText(mToolTip.mDescription, 14);
            addView(mTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (mToolTip.mEnterAnimation != null) mTip.startAnimation(mToolTip.mEnterAnimation);
        }

        private void addText(String text, int sp) {
            if (text == null) return;
            TextView tv = new TextView(getContext());
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            mTip.addView(tv);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int[] me = new int[2];
            int[] target = new int[2];
            getLocationInWindow(me);
            mTarget.getLocationInWindow(target);
            float left = target[0] - me[0], top = target[1] - me[1];
            mHole.set(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (mOverlay.mStyle == Overlay.Style.Circle)
                mPath.addCircle(mHole.centerX(), mHole.centerY(), Math.max(mHole.width(), mHole.height()) / 2, Path.Direction.CW);
            else
                mPath.addRect(mHole, Path.Direction.CW);
            if (mTip == null) return;
            boolean above = (mToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
            float x = Math.min(Math.max(0, mHole.centerX() - mTip.getWidth() / 2f), Math.max(0, getWidth() - mTip.getWidth()));
            mTip.setX(x);
            mTip.setY(Math.max(0, above ? mHole.top - mTip.getHeight() : mHole.bottom));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }
    }
}
