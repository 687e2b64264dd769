/*
 * Vertical LinearLayout that asks its subclass for its single child view and gives that view all
 * of its height.
 */
package com.tallerex.mobile.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical container around one refreshable view, which the subclass creates. Pulling is off
 * (Mode.DISABLED is the only mode).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode { DISABLED }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T mRefreshableView;
    private Mode mMode = Mode.DISABLED;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Called from this constructor before the subclass's field initialisers and constructor
        // body run, so createRefreshableView must not rely on subclass fields.
        mRefreshableView = createRefreshableView(context);
        // Zero height with weight 1 gives the view all remaining vertical space.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }
}
