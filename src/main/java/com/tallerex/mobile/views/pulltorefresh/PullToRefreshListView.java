package com.tallerex.mobile.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView with a header row and a footer spinner. The listener hears when the last list item scrolls into view.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private ProgressBar mFooterProgress;
    private OnLastItemVisibleListener mLastItemListener;
    private boolean mLastItemShown;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ListView list = getRefreshableView();
        FrameLayout footer = new FrameLayout(context);
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(GONE);
        footer.addView(mFooterProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // the pull header is the list's first row, so item positions start at 1 (CallFragment.onItemClick)
        list.addHeaderView(new FrameLayout(context), null, false);
        list.addFooterView(footer, null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The footer is the last row, so the last item is visible when the row before it is.
                int items = total - list.getHeaderViewsCount() - list.getFooterViewsCount();
                boolean shown = items > 0 && first + visible >= total - list.getFooterViewsCount();
                if (shown && !mLastItemShown && mLastItemListener != null)
                    mLastItemListener.onLastItemVisible();
                mLastItemShown = shown;
            }
        });
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mLastItemListener = listener;
    }

    public void showFooterProgresses() {
        mFooterProgress.setVisibility(VISIBLE);
    }

    public void hideFooterProgresses() {
        mFooterProgress.setVisibility(GONE);
    }
}
