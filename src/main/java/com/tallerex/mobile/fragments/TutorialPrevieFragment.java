/*
 * Plays the intro animation for one page of a welcome pager and restores that page's end state
 * when it is shown again. The host calls init with the page index before the view is built, then
 * startAnim to play the page once; onCreateView builds the views and animations that index picks.
 * Page 0 chains a hello fade-in, a big logo fade-in, a hello fade-out and a shrink of the big logo
 * onto the small one, then plays the standard person slide-in and message fade-in. After the
 * slide-in, pages below 3 ask the pager to turn; later pages fade person and message out, and page
 * 3 then grows the logo back and shows a closing message.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.R;
import com.tallerex.mobile.interfaces.WelcomePagerInteface;

public class TutorialPrevieFragment extends Fragment {

	// fade in hello
	private static final int HELLO_APPEAR_DURATION = 400;
	private static final int HELLO_APPEAR_DELAY = 100;

	// fade out hello
	private static final int HELLO_DISAPPEAR_DURATION = 400;
	private static final int HELLO_DISAPPEAR_DELAY = 500;

	// fade in logo
	private static final int LOGO_APPEAR_DURATION = 400;
	private static final int LOGO_APPEAR_DELAY = 100;

	// shrink logo
	private static final int LOGO_SHRINK_DURATION = 600;

	// scale logo
	private static final int LOGO_GROW_DURATION = 600;

	// fade in message
	private static final int MESSAGE_APPEAR_DURATION = 400;
	private static final int MESSAGE_APPEAR_DELAY = 1000;

	// fade out message
	private static final int MESSAGE_DISAPPEAR_DURATION = 400;
	private static final int MESSAGE_DISAPPEAR_DELAY = 2000;

	// slide in person
	private static final int PERSON_APPEAR_DURATION = 750;
	/**
	 * The person slide-in and the message fade-in both wait 1000 ms, so they start together.
	 */
	private static final int PERSON_APPEAR_DELAY = 1000;

	// fade out person
	private static final int PERSON_DISAPPEAR_DURATION = 400;
	/**
	 * Person and message fade-outs share the same offset and length, so they end together and the
	 * end of the person fade marks when both are gone.
	 */
	private static final int PERSON_DISAPPEAR_DELAY = 2000;

	private RelativeLayout mRootElement;
	/**
	 * logo is created only for pages 0 and 3 and stays null otherwise; personListener and hideLogo
	 * test it for null.
	 */
	private ImageView person, logo, logoSmall;
	/**
	 * hello exists only on page 0.
	 */
	private TextView hello;
	private TextView message;

	/**
	 * itor_d and itor_a_d also drive the logo tweens that are run by hand below, not only view
	 * animations.
	 */
	private Interpolator itor_d = new DecelerateInterpolator(1.75f);
	private Interpolator itor_a = new AccelerateInterpolator(1.75f);
	private Interpolator itor_an = new AnticipateInterpolator();
	private Interpolator itor_ov = new OvershootInterpolator();
	private Interpolator itor_a_d = new AccelerateDecelerateInterpolator();

	/**
	 * True until the first startAnim call; onResume uses it to tell a return to the page from its
	 * first showing.
	 */
	private boolean isFirst = true;

	/**
	 * Page index from init; it selects the background, the content and which animation path runs.
	 */
	private int which;

	private Animation animFadeInHello, animFadeInLogo, animFadeOutHello,
	animSlideInPerson, animFadeInMessage;
	/**
	 * Set only on page 0, where it chains the hello and logo animations.
	 */
	private AnimationListener animListener;

	/**
	 * Asked to turn the page when a slide-in ends on pages 0 to 2.
	 */
	private WelcomePagerInteface iface;

	/**
	 * Background drawable id, read once in onCreateView; init leaves it unchanged for an index
	 * outside 0 to 4.
	 */
	private int imgId;

	/**
	 * Must run before onCreateView, which reads which and imgId.
	 */
	public void init(int position, WelcomePagerInteface iface) {
		this.which = position;
		this.iface = iface;

		switch (which) {
		case 0:
			imgId = R.drawable.bg_01;
			break;
		case 1:
			imgId = R.drawable.bg_02;
			break;
		case 2:
			imgId = R.drawable.bg_03;
			break;
		case 3:
			imgId = R.drawable.bg_04;
			break;
		case 4:
			imgId = R.drawable.bg_05;
			break;
		}
	}

	/**
	 * Shared by the person slide-in and the person fade-out. Pages below 3 turn the pager when the
	 * slide-in ends. Later pages fade the person out instead, and on a page that built the big
	 * logo the end of that fade grows it back.
	 */
	Animation.AnimationListener personListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// animFadeOutPerson stays null until fadePerson runs, so before that every end
			// reported here is the slide-in's. The fade-out path is taken only on pages 3 and up,
			// and of those only page 3 has a logo.
			if (animation.equals(animFadeOutPerson)) {
				if (logo != null)
					transformSmallLogo();
			} else {
				// Example: page 1 turns the pager as soon as its person lands; page 3 keeps the
				// person on screen and starts the fade-out after its 2000 ms offset.
				if (which < 3)
					iface.turnPage();
				else
					fadePerson();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = (RelativeLayout) inflater.inflate(
				R.layout.welcome_fragment, null);
		ImageView img = (ImageView) mRootElement
				.findViewById(R.id.welcome_background);
		logoSmall = (ImageView) mRootElement.findViewById(R.id.logo_small);
		person = (ImageView) mRootElement.findViewById(R.id.person);
		// person and message start hidden; startAnim or onResume reveals them.
		person.setVisibility(View.INVISIBLE);
		message = (TextView) mRootElement.findViewById(R.id.message);
		message.setVisibility(View.INVISIBLE);

		img.setImageResource(imgId);

		// Built for every page; used by the standard page animation and again for the closing
		// message on page 3.
		animFadeInMessage = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		animFadeInMessage.setStartOffset(MESSAGE_APPEAR_DELAY);
		animFadeInMessage.setDuration(MESSAGE_APPEAR_DURATION);
		animFadeInMessage.setFillAfter(true);
		animFadeInMessage.setInterpolator(itor_d);

		animSlideInPerson = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_right);
		animSlideInPerson.setStartOffset(PERSON_APPEAR_DELAY);
		animSlideInPerson.setDuration(PERSON_APPEAR_DURATION);
		animSlideInPerson.setFillAfter(true);
		animSlideInPerson.setAnimationListener(personListener);
		animSlideInPerson.setInterpolator(itor_ov);

		// Pages 0 to 3 set the person image and message text here; any other index keeps what the
		// layout gives.
		switch (which) {
		case 0:
			person.setImageResource(R.drawable.persona_01);
			message.setText(R.string.welcome_msg1);

			// The small logo stays hidden until the big logo has shrunk onto it.
			logoSmall.setVisibility(View.INVISIBLE);
			// The big logo sits centred at the bottom, hidden until the hello fade-in ends.
			logo = new ImageView(getActivity());
			logo.setImageResource(R.drawable.tallerex_logo_big);
			RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
					(int) getResources()
					.getDimension(R.dimen.logo_big_width),
					LayoutParams.WRAP_CONTENT);
			logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			logoParams.bottomMargin = (int) getResources().getDimension(
					R.dimen.logo_big_margin_bottom);
			logo.setVisibility(View.INVISIBLE);
			mRootElement.addView(logo, logoParams);

			hello = new TextView(getActivity());
			hello.setText(R.string.welcome_hello);
			hello.setTextColor(Color.WHITE);
			hello.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);

			RelativeLayout.LayoutParams helloParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			helloParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			helloParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			helloParams.topMargin = (int) getResources().getDimension(
					R.dimen.hello_margin_top);

			hello.setVisibility(View.INVISIBLE);
			mRootElement.addView(hello, helloParams);

			// One listener chains the steps by checking which animation ended: hello in (100 + 400
			// ms), then logo in (100 + 400 ms), then hello out (500 + 400 ms), then the shrink,
			// about 1.9 s before transformBigLogo starts.
			animListener = new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animation.equals(animFadeInHello)) {
						logo.setVisibility(View.VISIBLE);
						logo.startAnimation(animFadeInLogo);
					}

					if (animation.equals(animFadeInLogo)) {
						// Setting INVISIBLE first leaves the hello hidden once its fade-out ends.
						hello.setVisibility(View.INVISIBLE);
						hello.startAnimation(animFadeOutHello);
					}
					if (animation.equals(animFadeOutHello)) {
						transformBigLogo();
					}
				}
			};

			animFadeInLogo = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			animFadeInLogo.setStartOffset(LOGO_APPEAR_DELAY);
			animFadeInLogo.setDuration(LOGO_APPEAR_DURATION);
			animFadeInLogo.setFillAfter(true);
			animFadeInLogo.setAnimationListener(animListener);
			animFadeInLogo.setInterpolator(itor_d);

			animFadeInHello = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			animFadeInHello.setDuration(HELLO_APPEAR_DURATION);
			animFadeInHello.setStartOffset(HELLO_APPEAR_DELAY);
			animFadeInHello.setFillAfter(true);
			animFadeInHello.setAnimationListener(animListener);
			animFadeInHello.setInterpolator(itor_d);

			animFadeOutHello = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_out);
			animFadeOutHello.setDuration(HELLO_DISAPPEAR_DURATION);
			animFadeOutHello.setStartOffset(HELLO_DISAPPEAR_DELAY);
			animFadeOutHello.setFillAfter(true);
			animFadeOutHello.setAnimationListener(animListener);
			animFadeOutHello.setInterpolator(itor_a);

			break;
		case 1:
			person.setImageResource(R.drawable.persona_02);
			message.setText(R.string.welcome_msg2);
			break;
		case 2:
			person.setImageResource(R.drawable.persona_03);
			message.setText(R.string.welcome_msg3);
			break;
		case 3:
			person.setImageResource(R.drawable.persona_04);
			message.setText(R.string.welcome_msg4);

			// Page 3 builds the same big logo without a hello and keeps it hidden until
			// transformSmallLogo grows it back at the end.
			logo = new ImageView(getActivity());
			logo.setImageResource(R.drawable.tallerex_logo_big);
			RelativeLayout.LayoutParams logoParams2 = new RelativeLayout.LayoutParams(
					(int) getResources()
					.getDimension(R.dimen.logo_big_width),
					LayoutParams.WRAP_CONTENT);
			logoParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			logoParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			logoParams2.bottomMargin = (int) getResources().getDimension(
					R.dimen.logo_big_margin_bottom);
			logo.setVisibility(View.INVISIBLE);
			mRootElement.addView(logo, logoParams2);
			break;

		}

		return mRootElement;
	}

	/**
	 * Created anew by each fadePerson call; personListener compares against it to tell the
	 * fade-out's end from the slide-in's.
	 */
	Animation animFadeOutPerson;

	/**
	 * Fades person and message out together after 2000 ms; only the person fade reports its end to
	 * personListener, which grows the logo where one exists.
	 */
	private void fadePerson() {
		animFadeOutPerson = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out);
		animFadeOutPerson.setDuration(PERSON_DISAPPEAR_DURATION);
		animFadeOutPerson.setStartOffset(PERSON_DISAPPEAR_DELAY);
		animFadeOutPerson.setFillAfter(true);
		animFadeOutPerson.setAnimationListener(personListener);
		animFadeOutPerson.setInterpolator(itor_an);

		Animation animFadeOutMsg = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out);
		animFadeOutMsg.setDuration(MESSAGE_DISAPPEAR_DURATION);
		animFadeOutMsg.setStartOffset(MESSAGE_DISAPPEAR_DELAY);
		animFadeOutMsg.setFillAfter(true);
		animFadeOutMsg.setInterpolator(itor_a);

		// The final hidden state is set before the fades start, so both views stay hidden after
		// them.
		person.setVisibility(View.INVISIBLE);
		message.setVisibility(View.INVISIBLE);

		person.startAnimation(animFadeOutPerson);
		message.startAnimation(animFadeOutMsg);
	}

	@Override
	public void onResume() {
		// A return visit does not replay the animations and jumps straight to the end state. Page
		// 3 ends on the big logo with the closing message and no person; other pages end with
		// small logo, message and person shown.
		if (!isFirst) {
			switch (which) {
			case 3:
				logoSmall.setVisibility(View.INVISIBLE);
				logo.setVisibility(View.VISIBLE);
				message.setText(R.string.welcome_msg5);
				message.setVisibility(View.VISIBLE);

				person.setVisibility(View.INVISIBLE);
				break;
			default:
				logoSmall.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				person.setVisibility(View.VISIBLE);
				break;
			}
		}

		super.onResume();
	}

	/**
	 * Moves and scales the big logo step by step from its own place onto the small logo's place
	 * and size over 600 ms, then hides it and runs the standard page animation. Both views were
	 * laid out while invisible, so their positions and sizes can be read.
	 */
	private void transformBigLogo() {
		final float startX = logo.getX();
		final float startY = logo.getY();

		final float endX = logoSmall.getX();
		final float endY = logoSmall.getY();

		// Example: a 400 px wide logo over a 100 px small logo gives endXScale 0.25.
		final float endXScale = (float) logoSmall.getWidth()
				/ logo.getWidth();
		final float endYScale = (float) logoSmall.getHeight()
				/ logo.getHeight();

		final long startTime = System.currentTimeMillis();
		// Pivot at the top-left corner so scaling keeps that corner on the setX/setY point, which
		// ends at the small logo's corner.
		logo.setPivotX(0);
		logo.setPivotY(0);
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Progress comes from wall time: 300 ms in gives 0.5, which the
				// accelerate-decelerate curve maps to 0.5, so x is halfway and the scale is 1 +
				// (0.25 - 1) * 0.5 = 0.625 in the example above. Past 600 ms it clamps to 1.
				float interp_t = (System.currentTimeMillis() - startTime)
						/ (float) LOGO_SHRINK_DURATION;
				if (interp_t > 1)
					interp_t = 1;
				else
					interp_t = itor_a_d.getInterpolation(interp_t);

				float newLogoX = startX + (endX - startX) * interp_t;
				float newLogoY = startY + (endY - startY) * interp_t;

				float newLogoScaleX = 1 + (endXScale - 1) * interp_t;
				float newLogoScaleY = 1 + (endYScale - 1) * interp_t;

				logo.setX(newLogoX);
				logo.setY(newLogoY);
				logo.setScaleX(newLogoScaleX);
				logo.setScaleY(newLogoScaleY);

				if (interp_t < 1) {
					// Reposts itself to the view's message queue until progress reaches 1.
					logo.post(this);
				} else {
					// The small logo takes over and the big one turns transparent; animatePageStd
					// then sets it GONE.
					logoSmall.setVisibility(View.VISIBLE);

					logo.setAlpha(0.f);
					animatePageStd();
				}
			}
		};
		logo.post(runnable);
	}

	/**
	 * Reverse of transformBigLogo: starts the big logo at the small logo's place and scale, grows
	 * it over 600 ms with a decelerating curve to its own place at scale 1, then fades in the
	 * closing message.
	 */
	private void transformSmallLogo() {
		final float startX = logoSmall.getX();
		final float startY = logoSmall.getY();

		final float endX = logo.getX();
		final float endY = logo.getY();
		// Example: a 100 px small logo over a 400 px big logo gives a start scale of 0.25, rising
		// to 1.
		final float startXScale = (float) logoSmall.getWidth()
				/ logo.getWidth();
		final float startYScale = (float) logoSmall.getHeight()
				/ logo.getHeight();

		final long startTime = System.currentTimeMillis();
		logo.setPivotX(0);
		logo.setPivotY(0);
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				float interp_t = (System.currentTimeMillis() - startTime)
						/ (float) LOGO_GROW_DURATION;
				if (interp_t > 1)
					interp_t = 1;
				else
					interp_t = itor_d.getInterpolation(interp_t);

				float newLogoX = startX + (endX - startX) * interp_t;
				float newLogoY = startY + (endY - startY) * interp_t;

				float newLogoScaleX = startXScale + (1 - startXScale)
						* interp_t;
				float newLogoScaleY = startYScale + (1 - startYScale)
						* interp_t;

				// The first frame swaps the views: the big logo, set GONE earlier by
				// animatePageStd, becomes visible at the small logo's size and the small one
				// hides.
				if (logo.getVisibility() != View.VISIBLE) {
					logo.setVisibility(View.VISIBLE);

					logoSmall.setVisibility(View.INVISIBLE);
				}
				logo.setX(newLogoX);
				logo.setY(newLogoY);
				logo.setScaleX(newLogoScaleX);
				logo.setScaleY(newLogoScaleY);

				if (interp_t < 1) {
					logo.post(this);
				} else {
					// animFadeInMessage keeps its 1000 ms offset, so the closing message appears a
					// second after the logo settles.
					message.setText(R.string.welcome_msg5);
					message.setVisibility(View.VISIBLE);
					message.startAnimation(animFadeInMessage);
				}
			}
		};
		logo.post(runnable);
	}

	/**
	 * Used on every page: on page 0 after the shrink, on the others straight from startAnim.
	 */
	private void animatePageStd() {
		hideLogo();
		person.setVisibility(View.VISIBLE);
		person.startAnimation(animSlideInPerson);
		message.setVisibility(View.VISIBLE);
		message.startAnimation(animFadeInMessage);
	}

	private void hideLogo() {
		if (logo != null)
			logo.setVisibility(View.GONE);
	}

	/**
	 * Needs onCreateView to have run. Only the first call plays anything; later calls just leave
	 * isFirst false.
	 */
	public void startAnim() {
		if (isFirst) {
			if (which != 0) {
				animatePageStd();
			} else {
				hello.setVisibility(View.VISIBLE);
				hello.startAnimation(animFadeInHello);
			}
		}
		isFirst = false;

	}

	/**
	 * Takes effect only if called before onCreateView, and replaces the value init chose.
	 */
	public void setImgId(int imgId) {
		this.imgId = imgId;
	}
}
