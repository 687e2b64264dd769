/*
 * A tile for one numbered extension, built on the fading layout. It takes its number from the
 * view's tag, shows either that number or a default attendant label, and reports taps on its plus
 * control to an optional listener. Negative numbers mark the default attendant, which starts
 * enabled on white with no plus control. startBgFade adds a plus-button alpha animation to the
 * parent's color fade, and startWaiting and stopWaiting show or hide a progress bar.
 */
package com.tallerex.mobile.views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.interfaces.ExtensionPlusClickListener;

public class ExtensionView extends AutofadingRelativeLayout {

	private Integer number;
	private ExtensionPlusClickListener plusListener;
	private String title;

	public ExtensionView(Context context) {
		super(context);

		init();
	}

	public ExtensionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ExtensionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	private void init() {
		
		inflate(getContext(), R.layout.item_extension, this);
		
		// The tag must be a String holding an integer. An android:tag set in XML is applied by the
		// superclass constructor before init runs. A missing tag makes parseInt throw, and a
		// non-String tag fails the cast.
		number = Integer.parseInt((String) getTag());
		
		findViewById(R.id.plus_ext).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is fixed once init has run, so the value passed is the tag's value.
				if(plusListener != null)
					plusListener.onPlusClicked(number);
			}
		});
		
		// Example: tag "-1" shows the attendant_default string at its own text size, while tag
		// "12" shows "12" at attendant_labels size. getDimension returns pixels, hence
		// COMPLEX_UNIT_PX below.
		title = number < 0 ? getResources().getString(R.string.attendant_default) : number.toString();
		float labelSize = number < 0 ? getResources().getDimension(R.dimen.attendant_default_label_tsize) : getResources().getDimension(R.dimen.attendant_labels);   
		
		((TextView) findViewById(R.id.label_ext)).setText(title);
		((TextView) findViewById(R.id.label_ext)).setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
		
		// Marked enabled without a fade, and set directly to white, which matches the parent's
		// enabled end color.
		if(number < 0) {
			setEnabledExtension(true);
			setBackgroundColor(getResources().getColor(R.color.white));
			findViewById(R.id.plus_ext).setVisibility(View.GONE);
		}
	}


	public ExtensionPlusClickListener getPlusListener() {
		return plusListener;
	}

	public void setPlusListener(ExtensionPlusClickListener plusListener) {
		this.plusListener = plusListener;
	}
	
	@Override
	public void startBgFade(final boolean enable) {
		
		super.startBgFade(enable);
		
		final View plus = findViewById(R.id.plus_ext);
		
		plus.animate()
		    .alpha(enable ? 0 : 1)
		    .setDuration(ALPHA_DURATION)
		    .setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				if(!enable)
					plus.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(enable)
					plus.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		    .start();
	}
	
	public void startWaiting() {
		findViewById(R.id.progbar_ext).setVisibility(View.VISIBLE);
	}
	
	public void stopWaiting() {
		findViewById(R.id.progbar_ext).setVisibility(View.GONE);
	}

	/**
	 * Unboxes the Integer that init parsed from the tag.
	 */
	public int getNumber() {
		return number;
	}

	public String getTitle() {
		return title;
	}
}
