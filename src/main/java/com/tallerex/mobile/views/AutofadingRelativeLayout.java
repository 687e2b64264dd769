/*
 * Gives the layout two time-driven animations, each run by reposting a Runnable until the
 * interpolated fraction reaches 1. The first is a background fade between white and a blue
 * resource, with its direction chosen by the enabled flag. The second is a view alpha fade that
 * tells an optional WaveAware listener when it ends. startBgFade also records the flag, which
 * callers and subclasses read through isEnabledExtension.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.tallerex.mobile.R;
import com.tallerex.mobile.interfaces.WaveAware;

public class AutofadingRelativeLayout extends RelativeLayout {

	/**
	 * Length of the background color fade in milliseconds.
	 */
	protected static final int FADE_DURATION = 800;
	/**
	 * Length of the alpha fade in milliseconds; ExtensionView also uses it for its plus-button
	 * animation.
	 */
	protected static final int ALPHA_DURATION = 400;
	
	private WaveAware waveListener;
	
	private boolean enabledExtension = false;

	public AutofadingRelativeLayout(Context context) {
		super(context);
	}

	public AutofadingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutofadingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void startBgFade(final boolean enabledExtension) {
		
		// Stored before the fade starts, so isEnabledExtension already reports the new state while
		// the colors are still changing.
		this.enabledExtension = enabledExtension;
		
		// true fades from blue to white and false fades from white to blue, so the enabled state
		// ends on white.
		final int startColor = getResources().getColor(enabledExtension ? 
				R.color.blue_new_ghost_double :                     //Was disabled before, now it is enabled
				R.color.white);										//Was enabled before, now it is disabled
		
		final int endColor = getResources().getColor(enabledExtension ? 
				R.color.white :                                  
				R.color.blue_new_ghost_double);
		
		final int startAlpha = Color.alpha(startColor); 
		final int endAlpha = Color.alpha(endColor);
		final int startRed = Color.red(startColor); 
		final int startGreen = Color.green(startColor); 
		final int startBlue = Color.blue(startColor); 
		final int endRed = Color.red(endColor); 
		final int endGreen = Color.green(endColor); 
		final int endBlue = Color.blue(endColor); 
		
		final Interpolator interpolator = new DecelerateInterpolator();		
		
		setBackgroundColor(Color.argb(startAlpha, startRed, startGreen, startBlue));
		
		final long startTime = System.currentTimeMillis(); 
		
		post(new Runnable() {
			
			@Override
			public void run() {

				long elapsed = System.currentTimeMillis() - startTime;
				float progress = (float) elapsed / (float) FADE_DURATION; 
				
				final float value;
				
				// As in the linear variant, only a clamped value of exactly 1 stops the loop, and
				// DecelerateInterpolator puts most of the change early: at 400 of 800 ms, 75% of
				// the way.
				if(progress > 1)
					value = 1;
				else
					value = interpolator.getInterpolation(progress);
				
				final int alpha = (int) (startAlpha + (endAlpha - startAlpha) * value);
				final int red = (int) (startRed + (endRed - startRed) * value);
				final int green = (int) (startGreen + (endGreen - startGreen) * value);
				final int blue = (int) (startBlue + (endBlue - startBlue) * value);
				
				setBackgroundColor(Color.argb(alpha, red, green, blue));

				if (value < 1) {
					post(this);
				}
			}});
	}
	
	/**
	 * Alpha is not set before the first tick, so the view keeps its current alpha until then.
	 * Fading in goes from 0 to 1 and fading out from 1 to 0, over ALPHA_DURATION.
	 */
	public void fade(final boolean fadeIn) {
		
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();		
		final long startTime = System.currentTimeMillis(); 
		
		post(new Runnable() {
			
			@Override
			public void run() {

				long elapsed = System.currentTimeMillis() - startTime;
				float progress = (float) elapsed / (float) ALPHA_DURATION; 
				
				final float value;
				
				if(progress > 1)
					value = 1;
				else
					value = interpolator.getInterpolation(progress);
				
				// Example: at 200 ms progress is 0.5, and AccelerateDecelerateInterpolator returns
				// 0.5, so the alpha is 0.5 in either direction.
				setAlpha(fadeIn ? value : 1 - value);
				
				if (value < 1) {
					post(this);
				}else if(waveListener != null) {
					waveListener.onWaveEnded();
				}
			}});
	}
	
	public void fadeIn() {
		fade(true);
	}
	
	public void fadeOut() {
		fade(false);
	}

	public WaveAware getWaveListener() {
		return waveListener;
	}

	public void setWaveListener(WaveAware waveListener) {
		this.waveListener = waveListener;
	}

	public boolean isEnabledExtension() {
		return enabledExtension;
	}

	/**
	 * Changes only the flag; it starts no fade and changes no color.
	 */
	public void setEnabledExtension(boolean enabledExtension) {
		this.enabledExtension = enabledExtension;
	}

}
