/*
 * A ScrollView that jumps back to the top on its first layout and again after each call to
 * scrollTopDelay, and that can skip layout entirely.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView{

	/**
	 * Set by every constructor and by scrollTopDelay, and cleared by the next enabled layout pass.
	 */
	private boolean needScrolTop = false;
	private boolean mEnabledScrool = true;

	public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    needScrolTop = true;
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    needScrolTop = true;
	}

	public ScrollViewExt(Context context) {
	    super(context);
	    needScrolTop = true;
	}

	public void scrollTopDelay() {
	    needScrolTop = true;
	}

	public void enableScroll(boolean enable) {
	    mEnabledScrool = enable;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    // While disabled, the whole layout pass is skipped, so children are not laid out and the
	    // scroll reset waits until layout is enabled again.
	    if (mEnabledScrool) {
	        super.onLayout(changed, l, t, r, b);

	        if (needScrolTop) {
	            needScrolTop = false;
	            scrollTo(0, 0);
	        }
	    }
	}
}
