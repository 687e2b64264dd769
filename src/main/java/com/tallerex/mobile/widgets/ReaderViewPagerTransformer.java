package com.tallerex.mobile.widgets;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page animations for a ViewPager. DEPTH: the page leaving to the left slides normally; the page
 * coming from the right stays in place, fading in and growing from 75% size.
 */
public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {

    public enum TransformType { DEPTH }

    private static final float MIN_SCALE = 0.75f;

    private final TransformType mType;

    public ReaderViewPagerTransformer(TransformType type) {
        mType = type;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(-page.getWidth() * position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
