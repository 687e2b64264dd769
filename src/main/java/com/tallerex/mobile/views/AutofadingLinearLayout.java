/*
 * Animates the layout's background from one color resource to another over a fixed time. It
 * reposts a Runnable to the view's message queue until the interpolated fraction reaches 1. Each
 * tick recomputes the color from elapsed wall-clock time, so the fade's length does not depend on
 * frame rate.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.tallerex.mobile.R;

public class AutofadingLinearLayout extends LinearLayout {
	
	/**
	 * Fade length in milliseconds; elapsed time is divided by this to get progress.
	 */
	private static final int FADE_DURATION = 800;

	public AutofadingLinearLayout(Context context) {
		super(context);
	}

	public AutofadingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutofadingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void startBgFade() {
		
		final int startColor = getResources().getColor(R.color.blue_new_light_opaque);
		final int endColor = getResources().getColor(R.color.white);
		
		// The channels are split once so that each tick can interpolate them separately, which
		// interpolating the packed int directly would not do.
		final int startAlpha = Color.alpha(startColor); 
		final int endAlpha = Color.alpha(endColor);
		final int startRed = Color.red(startColor); 
		final int startGreen = Color.green(startColor); 
		final int startBlue = Color.blue(startColor); 
		final int endRed = Color.red(endColor); 
		final int endGreen = Color.green(endColor); 
		final int endBlue = Color.blue(endColor); 
		
		final Interpolator interpolator = new DecelerateInterpolator();		
		
		// Shows the start color at once, before the first posted tick runs.
		setBackgroundColor(Color.argb(startAlpha, startRed, startGreen, startBlue));
		
		final long startTime = System.currentTimeMillis(); 
		
		post(new Runnable() {
			
			@Override
			public void run() {

				long elapsed = System.currentTimeMillis() - startTime;
				float progress = (float) elapsed / (float) FADE_DURATION; 
				
				final float value;
				
				// Clamping to exactly 1 is what ends the reposting below. For example, at 400 ms
				// progress is 0.5, and DecelerateInterpolator gives 1-(1-0.5)^2 = 0.75, so each
				// channel is 75% of the way to its end value.
				if(progress > 1)
					value = 1;
				else
					value = interpolator.getInterpolation(progress);
				
				final int alpha = (int) (startAlpha + (endAlpha - startAlpha) * value);
				final int red = (int) (startRed + (endRed - startRed) * value);
				final int green = (int) (startGreen + (endGreen - startGreen) * value);
				final int blue = (int) (startBlue + (endBlue - startBlue) * value);
				
				setBackgroundColor(Color.argb(alpha, red, green, blue));

				// Each call to startBgFade starts its own loop, and a loop keeps posting itself
				// until its own time is up.
				if (value < 1) {
					post(this);
				}
			}});
	}

}
