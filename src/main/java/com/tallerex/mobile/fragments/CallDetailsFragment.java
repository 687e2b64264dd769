/*
 * Shows one stored call record and lets the user act on it: call the other party again by
 * call-through or call-back, play the recording or voicemail, send an SMS, save the number as a
 * contact, or delete the record on the server. onCreate loads the call by the id in the fragment
 * arguments, and onCreateView binds the views. fill runs on every resume and after an auth number
 * is chosen; it fills the text, asks the CLI manager for the caller-ID list, loads prices and uses
 * the call's package to decide whether SMS is offered. Two sliding panels, the caller-ID list and
 * the call-type list, each keep a closed flag and an animating flag, and the heights they need are
 * measured once after the first layout. Placing a call goes through clickCall, which blocks
 * overlapping attempts, and then through roaming, location and non-local checks; confirming a
 * check's alert runs call again with that check turned off.
 */
package com.tallerex.mobile.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.data.models.OutCallerInfo;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.SMSFeature;
import com.tallerex.mobile.interfaces.PhoneProcessingListener;
import com.tallerex.mobile.interfaces.RefreshHistoryInterface;
import com.tallerex.mobile.utils.DateUtils;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.ScrollViewExt;
import com.tallerex.mobile.widgets.CallerSettingsAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class CallDetailsFragment extends MainLayerFragment implements View.OnClickListener {

	/**
	 * Key for the call's database id in the arguments bundle; createCallerFragment writes it and
	 * onCreate reads it.
	 */
	private static final String ARG_ID = "ARG_ID";

	/**
	 * The call being shown, loaded once in onCreate. onResume and onAuthNumSelected skip fill when
	 * it is null.
	 */
	private Call mCall;
	/**
	 * Optional callback set through setRefreshHistoryInterface. When present, a successful delete
	 * passes the call to it instead of deleting the local row here.
	 */
	private RefreshHistoryInterface iface;
	/**
	 * True while the caller-ID panel is hidden. openCallerList flips it before its animation
	 * starts, and onBackPressed and onDisconnected read it.
	 */
	private boolean isCallerListClosed;
	private boolean isCallTypeListClosed;
	
	private TextView ctPrice, cbPrice, smsPrice;
	private View ctProgress, cbProgress, smsProgress;
	private View callThroughButton, callBackButton, deleteButton, playVoiceButton, playCallButton, addContactButton;
	private TextView mTxvTime;
	private TextView mTxvDate;
	private TextView mTxvDuration;
	private TextView mTxvCallType;
	private TextView mTxvFromNumber;
	private TextView mTxvToNumber;
	private TextView mTxvUsingNumber;
	private View mCallerContainer;
	private ListView mListView;
	private List<CallerItem> mItems;
	/**
	 * Pixel distance from the top of the caller list to the dial button, measured after the first
	 * layout. openCallerList uses it as the panel's slide offset.
	 */
	private int mListHeight;
	private CallerSettingsAdapter mAdapter;
	private ScrollViewExt mScrollView;
	private ImageView mImgvExpander;
	private CallerItem mCurrentCallerItem;
	private TextView mTxtvCallerId;
	/**
	 * Set while the caller panel animates, so further taps are ignored until the animator ends or
	 * is cancelled.
	 */
	private boolean isAnimating;
	private ImageView mCallTypeExpander;
	private View mCallTypeContainer;
	/**
	 * Slide distance for the call-type panel. Zero means it is not computed yet; openCallTypeList
	 * fills it on first use.
	 */
	private int mCallTypeH;
	private boolean isCallTypeAnimating;
	private View mCallerList;
	private View mCallTypeListRootContainer;
	/**
	 * Package matching the line number the call used, looked up in fill. When it is null the SMS
	 * row is hidden and loadSmsPrice does nothing.
	 */
	private Package pack;
	private TextView mTxvFromName;
	private TextView mTxvToName;
	/**
	 * Pixel distance from the scroll container's top to the dial button, measured together with
	 * mListHeight.
	 */
	private int mScrollHeight;

	/**
	 * Puts the call's database id into the arguments instead of a field, so onCreate can read it
	 * again if the framework recreates the fragment.
	 */
	public static CallDetailsFragment createCallerFragment(long callId) {
		CallDetailsFragment callerInfo = new CallDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_ID, callId);
		callerInfo.setArguments(args);
		return callerInfo;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing id falls back to -1. The null checks on mCall elsewhere cover a lookup that
		// finds no row.
		long id = getArguments().getLong(ARG_ID, -1);
		mCall = Select.from(Call.class).where("id=" + id).fetchSingle();	
	}

	/**
	 * Runs fill again after the user picks an auth number, because call-back and the price request
	 * in loadPrice both depend on whether one is set.
	 */
	@Override
	public void onAuthNumSelected() {
		super.onAuthNumSelected();
		if (mCall != null)
			fill(mCall);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_call_history_details, null);

		// Both panels start closed. These flags must match the initial layout, because
		// openCallerList and openCallTypeList return early when asked for the state they already
		// hold.
		isCallerListClosed = true;
		ctProgress = mRootElement.findViewById(R.id.load_progress_callthrough);
		cbProgress = mRootElement.findViewById(R.id.load_progress_callback);
		smsProgress = mRootElement.findViewById(R.id.load_progress_sms);
		cbPrice = (TextView) mRootElement.findViewById(R.id.callback_price);
		ctPrice = (TextView) mRootElement.findViewById(R.id.callthrough_price);
		smsPrice = (TextView) mRootElement.findViewById(R.id.sms_price);

		deleteButton = mRootElement.findViewById(R.id.delete_calls_button);
		deleteButton.setOnClickListener(this);

		playCallButton = mRootElement.findViewById(R.id.play_call_button);
		playCallButton.setOnClickListener(this);

		playVoiceButton = mRootElement.findViewById(R.id.play_voicemail_button);
		playVoiceButton.setOnClickListener(this);

		addContactButton = mRootElement.findViewById(R.id.add_contact_button);
		addContactButton.setOnClickListener(this);

		View smsButton = mRootElement.findViewById(R.id.sms_iv);
		smsButton.setOnClickListener(this);

		mTxvFromName = (TextView) mRootElement.findViewById(R.id.txtv_name_from);
		mTxvToName = (TextView) mRootElement.findViewById(R.id.txtv_name_to);

		mTxvFromNumber = (TextView) mRootElement.findViewById(R.id.txtv_phone_from);
		mTxvToNumber = (TextView) mRootElement.findViewById(R.id.txtv_phone_to);

		mTxvUsingNumber = (TextView) mRootElement.findViewById(R.id.txtv_using_number);
		mTxvDate = (TextView) mRootElement.findViewById(R.id.txtv_date);
		mTxvDuration = (TextView) mRootElement.findViewById(R.id.txtv_duration);
		mTxvTime = (TextView) mRootElement.findViewById(R.id.txtv_hours);
		mTxvCallType = (TextView) mRootElement.findViewById(R.id.txtv_call_type);
		mTxtvCallerId = (TextView) mRootElement.findViewById(R.id.txtv_caller_id);
		mImgvExpander = (ImageView) mRootElement.findViewById(R.id.imgv_expander);
		mCallerContainer = mRootElement.findViewById(R.id.callerid_list_container);
		mCallerList = mRootElement.findViewById(R.id.caller_list_root);
		mScrollView = (ScrollViewExt)  mRootElement.findViewById(R.id.scrool_container);
		mListView = (ListView) mRootElement.findViewById(R.id.callers_list_view);
		mCallTypeExpander = (ImageView)  mRootElement.findViewById(R.id.call_type_expander);
		mCallTypeContainer = mRootElement.findViewById(R.id.call_type_list_container);
		mCallTypeListRootContainer = mRootElement.findViewById(R.id.call_type_list_root);

		isCallTypeListClosed = true;

		mRootElement.findViewById(R.id.call_back_option).setOnClickListener(this);
		mRootElement.findViewById(R.id.call_through_option).setOnClickListener(this);
		mRootElement.findViewById(R.id.imgv_call_back_info).setOnClickListener(this);
		mRootElement.findViewById(R.id.imgv_call_through_info).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_dial).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_call_history).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_contacts).setOnClickListener(this);

		callThroughButton = mRootElement.findViewById(R.id.call_through_iv);
		callBackButton = mRootElement.findViewById(R.id.call_back_iv);
		callThroughButton.setOnClickListener(this);
		callBackButton.setOnClickListener(this);

		// Call-back is hidden while offline. onDisconnected and onReconnected switch it again
		// later.
		if (!getMainActivity().checkConnection()) {
			callBackButton.setVisibility(View.GONE);
		}
		
		// Only when call-back is still visible and no access number exists is call-through hidden.
		// If no auth number is set either, the call-back dialog opens at once. onReconnected
		// repeats this same rule.
		String wrac = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);
		if ((wrac == null || wrac.isEmpty()) && callBackButton.getVisibility() != View.GONE) {
			callThroughButton.setVisibility(View.GONE);
			if (AuthNumberManager.isAuthNumberEmpty()) {
				getMainActivity().showCallBackDialog(this);
			}
		} 
		
		mCallTypeContainer.setOnClickListener(this);
		isCallTypeAnimating = false;

		mRootElement.findViewById(R.id.callerid_container).setOnClickListener(this);
		mImgvExpander.setOnClickListener(this);

		getMainActivity().getAnaliticsManager().trackEvent("Call history details");

		Typeface gothic3RegTypeFace = getMainActivity().getGotic3RegTypeFace();
		UiUtils.overrideFonts(getMainActivity(), mRootElement, gothic3RegTypeFace, 0);
		isAnimating = false;

		// Heights are measured only after the first layout pass, because screen positions are not
		// final before it.
		listenLayout();		
		return mRootElement;
	}
	/**
	 * Refills on every resume, so coming back from playback, SMS or the contact editor picks up
	 * new contact names, prices and SMS state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mCall != null) {
			fill(mCall);
		}
	}
	/**
	 * Adds a global layout listener that removes itself on its first callback, so the heights are
	 * measured once. The removal method is chosen by SDK level because the older method name is
	 * deprecated.
	 */
	private void listenLayout() {
		if (mRootElement != null) {
			mRootElement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (mRootElement != null) {
						if (android.os.Build.VERSION.SDK_INT > 16) {
							mRootElement.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							mRootElement.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						// Both heights are stored before any panel can be opened by a tap, so
						// openCallerList normally sees a real offset rather than zero.
						mListHeight = calculateListHeight();
						mScrollHeight = calculateScrollHeight();
					}
				}
			});
		}
	}

	/**
	 * Returns the difference of screen Y coordinates. For example, with the scroll container at
	 * y=200 and the dial button at y=1400, the result is 1200 pixels.
	 */
	private int calculateScrollHeight() {
		int[] pos1 = new int[2];
		int[] pos2 = new int[2];
		mRootElement.findViewById(R.id.scrool_container).getLocationOnScreen(pos1);
		mRootElement.findViewById(R.id.btn_dial).getLocationOnScreen(pos2);
		
		return pos2[1] - pos1[1];
	}

	/**
	 * Uses the same Y difference, starting from the caller list. This is how far the caller panel
	 * is pushed up when it closes, so it covers the whole area down to the dial button.
	 */
	private int calculateListHeight() {
		int[] pos1 = new int[2];
		int[] pos2 = new int[2];
		mCallerList.getLocationOnScreen(pos1);
		mRootElement.findViewById(R.id.btn_dial).getLocationOnScreen(pos2);
		
		return pos2[1] - pos1[1];
	}

	/**
	 * Splits the call's length in milliseconds into hours, minutes and seconds. Zero hours and
	 * zero minutes are left out, but seconds always appear. For example, 3,725,000 ms gives 3725
	 * s, so hour 1, min 62 % 60 = 2, sec 5, shown as "1 hours, 2 min, 5 sec" using the string
	 * resources.
	 */
	private String getCallDuration(Call call) {
		String callDurationStr = "";

		long sec = DateUtils.getDurations(call.getStartCall(), call.getEndCall()) / 1000;
		// Taking % 60 keeps the minutes already counted in hours from being counted twice.
		int min = (int) (sec / 60 % 60);
		int hour = (int) (sec / 3600);
		sec %= 60;

		if (hour > 0)
			callDurationStr += hour + getMainActivity().getString(R.string.hours) + ", ";
		if (min > 0)
			callDurationStr += min + getMainActivity().getString(R.string.min) + ", ";
		callDurationStr += sec + " " + getMainActivity().getString(R.string.sec);

		return callDurationStr;
	}

	/**
	 * Fills every view from the call c and refreshes prices and SMS state. The play buttons are
	 * only ever made visible here; their hidden state comes from the layout.
	 */
	private void fill(Call c) {
		// The CLI manager passes the caller-ID items back through the runnable's argument. The
		// adapter and the current caller text are rebuilt when that runnable runs.
		getMainActivity().getCliManager().fillCallerList(new ArgumentedRunnable() {
			
			@Override
			public void run() {
				fillCallerListRun((List<CallerItem>)getArgument());
				
				updateCurrentCallerInfo();
				
			}
		}, true);
		mTxvTime.setText(DateUtils.getTimeOnlyFormat(c.getStartCall()));
		mTxvDate.setText(DateUtils.getDateOnlyFormat(c.getStartCall()));
		mTxvDuration.setText(getCallDuration(c));
		// Both number lines start hidden. A number line is shown only when a contact name takes
		// the name line, so the raw number appears under the name.
		mTxvFromNumber.setVisibility(View.GONE);
		mTxvToNumber.setVisibility(View.GONE);
		
		// A stored URL can hold the literal text "null", which is treated the same as a missing
		// URL.
		if(c.isVoiceMail() && c.getVoiceMailURL()!= null && !c.getVoiceMailURL().isEmpty() && !c.getVoiceMailURL().equals("null")){
			playVoiceButton.setVisibility(View.VISIBLE);
		}
		
		if(c.getRecordingURL()!= null && !c.getRecordingURL().isEmpty() && !c.getRecordingURL().equals("null")){
			playCallButton.setVisibility(View.VISIBLE);	
		}
		
		// show call details
		if (c.isIncoming()) {
			if(c.isVoiceMail()){
				mTxvCallType.setText(getMainActivity().getString(R.string.call_voicemail));
			} else {
				mTxvCallType.setText(getMainActivity().getString(R.string.call_type_incoming));
			}
			// For an incoming call the other party is the source. When no contact matches, the
			// number goes on the name line and the add-contact button appears.
			String source = c.getSource();
			if (source != null && !source.equals("")) {
				String nameByphone = PhoneUtils.getNameByPhone(getMainActivity(), source);
				if (nameByphone == null) {
					addContactButton.setVisibility(View.VISIBLE);
					mTxvToName.setText(getMainActivity().getString(R.string.pref_from) + " +" + source);
				} else {
					mTxvToNumber.setText("+" + source);
					mTxvToName.setText(getMainActivity().getString(R.string.pref_from) + " " + nameByphone);
					mTxvToNumber.setVisibility(View.VISIBLE);
				}
			} else {
				mTxvFromName.setText(getMainActivity().getString(R.string.blocked));
			}

			// For an incoming call the package is found from the DID the call arrived on. Its SMS
			// settings decide the SMS row further down.
			String using_cli = c.getDID();
			pack = Select.from(Package.class).where("PackageRegistrationID=\""+PhoneUtils.findPackageByNumber(using_cli)+"\"").fetchSingle();
			if (using_cli != null && using_cli.length() > 0) {
				String lineName = Call.getLineName(using_cli);
				mTxvUsingNumber.setVisibility(View.VISIBLE);
				mTxvUsingNumber.setText(getResources().getString(R.string.on_line) + " " + lineName);
			}
		} else {
			mTxvCallType.setText(getMainActivity().getString(R.string.call_type_outcoming));
			String from = c.getDID();
			if (from != null && from.length() > 0) {
				String lineName = Call.getLineName(from);
				mTxvFromName.setText(getMainActivity().getString(R.string.pref_from) + " " + lineName);
				// When the line name is just the number with a leading plus, the separate number
				// line stays hidden so the number is not shown twice.
				if (!lineName.equals("+" + from)) {
					mTxvFromNumber.setText("+" + c.getDID());
					mTxvFromNumber.setVisibility(View.VISIBLE);
				}
			}
			String dest = c.getDestination();
			if (dest != null && !dest.equals("")) {
				String nameByPhone = PhoneUtils.getNameByPhone(getMainActivity(), dest);
				if (nameByPhone == null) {
					addContactButton.setVisibility(View.VISIBLE);
					mTxvToName.setText("+" + dest);
				} else {
					mTxvToNumber.setText("+" + dest);
					mTxvToName.setText(getMainActivity().getString(R.string.pref_to) + " " + nameByPhone);
					mTxvToNumber.setVisibility(View.VISIBLE);
				}
			} else {
				mTxvToName.setText(getMainActivity().getString(R.string.blocked));
			}
			

			// For an outgoing call the package comes from the CLI that was sent, not from the DID.
			String using_cli = c.getSentCli();
			pack = Select.from(Package.class).where("PackageRegistrationID=\""+PhoneUtils.findPackageByNumber(using_cli)+"\"").fetchSingle();
			if (using_cli != null && using_cli.length() > 0) {
				String lineName = Call.getLineName(using_cli);
				mTxvUsingNumber.setVisibility(View.VISIBLE);
				mTxvUsingNumber.setText(getMainActivity().getString(R.string.using_cli) + " " + lineName);
			}
		}
		
		// Prices always use the other party's number: the source for incoming calls and the
		// destination for outgoing ones. loadSmsPrice here already sees the package set above.
		loadPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
		loadSmsPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
		
		// The showcase runs once only: the flag is cleared after the first fill whatever was
		// shown. With both call buttons visible, two tour steps are queued and then shown
		// together; with one visible, a single hint is shown.
		if(Prefs.getBoolean("SHOWCASE_CALL_HIST_UNSEEN", true)){
			if(callThroughButton.getVisibility() == View.VISIBLE){
				if(callBackButton.getVisibility() == View.VISIBLE){
					getMainActivity().addTour(R.string.showcase_call_back, callBackButton, false, false);
					getMainActivity().addTour(R.string.showcase_call_through, callThroughButton, false, false);
					getMainActivity().showShow();
				} else {
					getMainActivity().showSingle(R.string.showcase_call_through, callThroughButton, false, false);
				}
			} else if(callBackButton.getVisibility() == View.VISIBLE) {
				getMainActivity().showSingle(R.string.showcase_call_back, callBackButton, false, false);
			}
			Prefs.save("SHOWCASE_CALL_HIST_UNSEEN", false);
		}
		
		// SMS is offered only when the package supports it and its incoming SMS feature is
		// enabled.
		if(pack != null){
			if(pack.getIsSmsSupported()){
				if(pack.getIncomingSMSFeature() != null) {
					if(pack.getIncomingSMSFeature().getIsEnabled()){
						showSms();
					} else {
						hideSms();
					}
				} else {
					// When the feature is not stored on the package yet, it is fetched, set on the
					// package and saved, so later fills use the stored value. A parse error or a
					// failed request hides the SMS row.
					getMainActivity().getApiClient().getSMSFeature(pack.getPackageRegistrationID(), new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(int statusCode, String arg1) {
							super.onSuccess(statusCode, arg1);
							
							try {
								SMSFeature inSMSFeature = new SMSFeature();
								JSONObject res = new JSONObject(arg1);
								inSMSFeature.setFeatureName(res.getString("FeatureName"));
								inSMSFeature.setIsEnabled(res.getBoolean("IsEnabled"));
								pack.setIncomingSMSFeature(inSMSFeature);
								pack.save();
								if (inSMSFeature.getIsEnabled()) {
									showSms();
								} else {
									hideSms();
								}
							} catch (Exception e){
								Log.i("GETSMSFEATURE", "failed parsing: "+arg1);
								hideSms();
							}
						}
						
						@Override
						public void onFailure(Throwable arg0, String arg1) {
							super.onFailure(arg0, arg1);
							hideSms();
						}
					});
				}
			} else {
				hideSms();
			}
		} else {
			hideSms();
		}
	}
		

	/**
	 * isRemoval true means call-back (the call_back_iv tap) and false means call-through.
	 */
	private void call(boolean isRemoval) {
		clickCall(mCall, isRemoval);
	}

	/**
	 * close true hides the panel. The call is ignored while an animation runs or when the panel is
	 * already in the requested state. Otherwise the panel slides on translationY between
	 * -mListHeight and 0 over 350 ms. isAnimating is cleared on both end and cancel, so a
	 * cancelled animation does not lock the panel.
	 */
	private void openCallerList(boolean close) {
		if (isAnimating) {
			return;
		}
		if(isCallerListClosed == close) { 
			return;
		}
		
		isCallerListClosed = close;

		isAnimating = true;
		
		if (!isCallerListClosed) {
			// The adapter is refreshed before opening so the list shows the current selection.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			mScrollView.enableScroll(false);
			
			mCallerContainer.clearAnimation();
			mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_top);



			ObjectAnimator at = ObjectAnimator.ofFloat(mCallerContainer, "translationY", -mListHeight, 0);
			at.setDuration(350);

			at.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					mScrollView.scrollTopDelay();
					mCallerList.setVisibility(View.VISIBLE);
					mScrollView.enableScroll(true);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					isAnimating = false;
					mScrollView.enableScroll(true);
					
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					isAnimating = false;
					mScrollView.enableScroll(true);
				}
			});
			at.start(); 
		} else {
			mScrollView.enableScroll(false);
			
			mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_bottom);
			
			

			// Closing slides the panel up by the full measured height. The list is set GONE only
			// when the animation ends, so it stays visible while it moves.
			ObjectAnimator at = ObjectAnimator.ofFloat(mCallerContainer, "translationY", 0, -mListHeight);
			at.setDuration(350);
			 
			at.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					mScrollView.enableScroll(true);
					mScrollView.scrollTopDelay();
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					mCallerList.setVisibility(View.GONE);
					isAnimating = false;
					mScrollView.enableScroll(true);
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					isAnimating = false;
					mScrollView.enableScroll(true);
				}
			});
			at.start(); 
		}
	}

	/**
	 * Works like openCallerList, but slides mCallTypeContainer down by mCallTypeH and fades the
	 * root container at the same time. Closing ends with INVISIBLE, not GONE, so the container
	 * keeps its layout space.
	 */
	private void openCallTypeList(boolean close) {
		if (isCallTypeAnimating) {
			return;
		}
		if(isCallTypeListClosed == close) {
			return;
		}
		
		isCallTypeListClosed = close;
		
		// Computed on the first toggle, after layout, as twice the call-back row's measured
		// height. For example, a 60 px row gives 120 px.
		if (mCallTypeH == 0) {
			int tmpHeight = mRootElement.findViewById(R.id.call_back_option).getMeasuredHeight();
			mCallTypeH = tmpHeight * 2;
		}

		isCallTypeAnimating = true;

		if (!isCallTypeListClosed) {
			// Prices are reloaded each time the list opens, so they match the current connection
			// and auth number.
			loadPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
			loadSmsPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
			mCallTypeExpander.setImageResource(R.drawable.arrow_white_down);
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator at = ObjectAnimator.ofFloat(mCallTypeContainer, "translationY", mCallTypeH, 0);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(mCallTypeListRootContainer, "alpha", 0, 1);
			set.setDuration(350);
			
			
			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					mCallTypeListRootContainer.setVisibility(View.VISIBLE);
					// Brought to the front so the sliding options draw above the views next to
					// them.
					mCallTypeListRootContainer.bringToFront();
					mCallTypeListRootContainer.requestLayout();
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					isCallTypeAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					isCallTypeAnimating = false;
				}
			});
			set.playTogether(at, alpha);
			set.start();
		} else {
			mCallTypeExpander.setImageResource(R.drawable.arrow_white_up);

			AnimatorSet set = new AnimatorSet();
			ObjectAnimator at = ObjectAnimator.ofFloat(mCallTypeContainer, "translationY", 0, mCallTypeH);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(mCallTypeListRootContainer, "alpha", 1, 0);
			set.setDuration(350);

			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					mCallTypeListRootContainer.setVisibility(View.INVISIBLE);
					isCallTypeAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					isCallTypeAnimating = false;
				}
			});
			set.playTogether(at, alpha);
			set.start(); 
		}
	}

	/**
	 * Handles taps by view id. The caller-ID panel opens only with a connection; offline, the CLI
	 * alert is shown instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgv_call_back_info:
				showItemInfoPopup(getResources().getString(R.string.call_back_info));
				break;
			case R.id.imgv_call_through_info:
				showItemInfoPopup(getResources().getString(R.string.call_through_info));
				break;
			case R.id.call_type_list_container:
				openCallTypeList(!isCallTypeListClosed);
				break;
			case R.id.callerid_container:
				if (getMainActivity().checkConnection()){
					openCallerList(!isCallerListClosed);
				}
				else {
					getMainActivity().showCliAlert(null);
				}
				break;
			case R.id.imgv_expander:
				if (getMainActivity().checkConnection()){
					openCallerList(!isCallerListClosed);
				}
				else {
					getMainActivity().showCliAlert(null);
				}
				break;
			case R.id.add_contact_button:
				saveToContacts();
				break;
			case R.id.play_call_button:
				// The recording and the voicemail open in the same player fragment, each given its
				// own URL together with the call.
				PlayFragment playFragment = new PlayFragment();
				playFragment.setSource(mCall.getRecordingURL());
				playFragment.setCall(mCall);
				getMainActivity().openFragment(playFragment);
				break;
			case R.id.play_voicemail_button:
				PlayFragment voiceMailFragment = new PlayFragment();
				voiceMailFragment.setSource(mCall.getVoiceMailURL());
				voiceMailFragment.setCall(mCall);
				getMainActivity().openFragment(voiceMailFragment);
				break;
			case R.id.sms_iv:
				// Opens the SMS conversation with the call's package and a buddy of type "contact"
				// holding the other party's number.
				SMSConversationFragment smsFragment = new SMSConversationFragment();
				smsFragment.setPack(pack);
				
				PhoneNumberItem buddy = new PhoneNumberItem();
				buddy.setmPhone(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
				buddy.setmType("contact");
				smsFragment.setBuddy(buddy);
				getMainActivity().openFragment(smsFragment);
				break;
			case R.id.call_back_iv:
				// Call-back needs an auth number. Without one the dialog asks for it, and
				// onAuthNumSelected then refills the screen.
				if (!AuthNumberManager.isAuthNumberEmpty()) {
					call(true);
				}
				else {
					getMainActivity().showCallBackDialog(this);
				}
				break;
			case R.id.call_through_iv:
				call(false);
				break;
			case R.id.delete_calls_button:
				onDeletePressed();
				break;
			case R.id.btn_dial:
				// This fragment is removed before going home, so it is not left under the dialer.
				getMainActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
				getMainActivity().home();
				break;
			case R.id.btn_call_history:
				getMainActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.btn_contacts:
				getMainActivity().openContacts();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a yes/no confirmation. It is shown only when the call has a server call id; otherwise
	 * the tap does nothing.
	 */
	private void onDeletePressed() {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getMainActivity());
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The transparent dialog covers the screen until the removal request answers. Both
				// handlers hide it.
				getMainActivity().showTransparrentDialog();
				
				getMainActivity().getApiClient().removeCalls(mCall.getCallId(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String arg1) {
						super.onSuccess(statusCode, arg1);
						
						getMainActivity().hideTransparrentDialog();

						// After success, either the history callback refreshes itself using this
						// call or, when none is set, the local row is deleted here. Then the
						// fragment stack is popped.
						if (iface != null) {
							iface.refill(mCall);
						} else {
							mCall.delete();
						}
						getMainActivity().popFragments();
					}
					
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						getMainActivity().hideTransparrentDialog();
						getMainActivity().showFailAlert(null);
					}
				});
				
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.setMessage(R.string.delete_one_call);
			
		if (mCall != null && mCall.getCallId() != null) {
			alert.show();
		}
	}

	/**
	 * Closes any open panel and reports the press as used. One press can close both panels.
	 * Returns false only when both are already closed.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = false;
		
		if(!isCallerListClosed) {
			openCallerList(!isCallerListClosed);
			result = true;
		}
		if (!isCallTypeListClosed) {
			openCallTypeList(!isCallTypeListClosed);
			result = true;
		}
		return result;
	}

	

	private void updateCurrentCallerInfo() {
		getMainActivity().getCliManager().updateCurrentCallerInfo(mTxtvCallerId, false);
	}

	/**
	 * Rebuilds the adapter from the new items and sets the ListView tall enough to show every row
	 * without scrolling: 50.1 dp per item. For example, 5 items give 250.5 dp, converted to
	 * pixels.
	 */
	private void fillCallerListRun(List<CallerItem> items) {

		mItems = items;
		mAdapter = new CallerSettingsAdapter(getMainActivity(), mItems, true, true);
		
		mListView.setAdapter(mAdapter);
		float height = mItems.size() * (50.1f);
		int h = UiUtils.dipToPx(getMainActivity(), height);
		mListView.getLayoutParams().height = h;
		
		mAdapter.setNotNumberListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMainActivity().alertNoNumber();
			}
		});
		
		// The select listener maps list positions to caller modes. Index 0 gives mode 1, the last
		// index mode 3, the second-to-last mode 2, and any other index mode 4 with that item's
		// phone, ISO and title. With 6 items, indices 1 to 3 are numbers. The selection is saved,
		// then the text is refreshed and the panel closed.
		mAdapter.setListeners(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int tag = (Integer) v.getTag();
				
				if (tag == 0) {
					getMainActivity().getCallManager().saveCallerInfo(1, "", "", "");
				} else if (tag == mItems.size()-1) {
					getMainActivity().getCallManager().saveCallerInfo(3, "", "", "");
				} else if (tag == mItems.size()-2) {
					getMainActivity().getCallManager().saveCallerInfo(2, "", "", "");
				} else {
					getMainActivity().getCallManager().saveCallerInfo(4, mItems.get(tag).getmPhone(), mItems.get(tag).getDidIso(), mItems.get(tag).getmTitle());
				}
				
				updateCurrentCallerInfo();
				openCallerList(!isCallerListClosed);
			}
		}, new View.OnClickListener() {

			// The info listener explains the same positions in a popup. Any exception, for example
			// a bad tag, is swallowed, so no popup appears.
			@Override
			public void onClick(View v) {
				try {
					int tag = (Integer) v.getTag();
					CallerItem item = mItems.get(tag);
					
					if (tag == 0) {
						
						getMainActivity().setUserInfo(null);
						List<Package> packages = getMainActivity().getUserInfo().getPackages();
						// Sorts by the first product's DID location. A package without one
						// compares as equal instead of stopping the sort.
						Collections.sort(packages, new Comparator<Package>() {
							@Override
							public int compare(Package lhs, Package rhs) {
								try {
									String l =lhs.getProduct().get(0).getDIDLocation();
									String r = rhs.getProduct().get(0).getDIDLocation();
									return l.compareTo(r);
									
								}catch(Exception e)
								{
									return 0;
								}
								
							}});
						String pattern = getMainActivity().getString(R.string.call_always_def_pattern);
						String fullText = "";
						String currentIso = "";
						// Because the list is sorted, packages with the same location sit next to
						// each other, so comparing with currentIso gives one paragraph per
						// location. The pattern gets the location twice and the number, and falls
						// back to the raw DID when there is no formatted number.
						for(int i = 0; i < packages.size();i++){
							try {
								String full = packages.get(i).getProduct().get(0).getDIDLocation();
								String number =  packages.get(i).getFormattedDidNumber();
								if(number == null){
									number =  packages.get(i).getProduct().get(0).getDID();
								}
								if(!currentIso.equals(full)){
									String formatted = String.format(pattern, full, full, number) + "\n\n";
									fullText += formatted;
									currentIso = full;
								}
							} catch (Exception e){
								//Ignore
							}
						}
						fullText += getMainActivity().getString(R.string.call_always_def_last);
						showItemInfoPopup(fullText);
					} else if (tag == mItems.size()-1) {
						String pattern = getMainActivity().getString(R.string.call_always_not_send_patter);
						showItemInfoPopup(pattern);
					} else if (tag == mItems.size()-2) {
						String pattern = getMainActivity().getString(R.string.call_always_send_sim_patter);
						showItemInfoPopup(pattern);
					} else {
						String pattern = getMainActivity().getString(R.string.call_always_send_patter);
						String number = item.getFormattedNumber();
						String info = String.format(pattern, number);
						showItemInfoPopup(info);
					}

				} catch (Exception e) {
					
				}
			}
		});
		
	}

	/**
	 * Shows msg in a plain alert with only an OK button.
	 */
	private void showItemInfoPopup(String msg) {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getMainActivity());

		alert.setMessage(msg);
		alert.setPositiveButton(R.string.ok, null);
		
		alert.show();
	}
	
	/**
	 * Three checks run in order, and each shows an alert and returns. Confirming the roaming alert
	 * runs again with roaming off. Confirming the location alert also turns location off.
	 * Confirming the non-local alert turns all three off, so each confirmation moves the chain one
	 * step on until initCall is reached.
	 */
	private void call(final String phoneNumber, final boolean checkRoaming, final boolean isNotLocalSession, final boolean checkLocatin, final boolean isRemoval) {
		
		String currentIso = Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO");
		String wrac = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);
		if(checkRoaming && PhoneUtils.isRoaming(getMainActivity())) {
			try {
				getMainActivity().getCallManager().showRoamingAlert(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						call(phoneNumber, false, isNotLocalSession, checkLocatin, isRemoval);
					}
	
				});
			} catch (Exception e) {				
			}
			return;
		}
		// The location alert appears only when GPS is off and no IP country has been stored yet.
		if(checkLocatin && !getMainActivity().isGpsEnabled() && Prefs.getString("PREFS_LAST_IP_COUNTRY_ISO", "").isEmpty()){
			try {
				getMainActivity().getCallManager().showLocationAlert(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CallDetailsFragment.this.call(phoneNumber, false, isNotLocalSession, false, isRemoval);
					}
				}, wrac);
			} catch (Exception e) {				
			}
			return;
		}

		String currentAccessCountryISO3 = AccessNumberManager.getCurrentAccessCountryISO3(getMainActivity());
		// The non-local alert appears when the stored SIM country differs, ignoring case, from the
		// access number's country.
		if(isNotLocalSession && currentAccessCountryISO3 != null && !currentIso.equalsIgnoreCase(currentAccessCountryISO3)){
			try {
				getMainActivity().getCallManager().showNonLocalAlert(new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						CallDetailsFragment.this.call(phoneNumber, false, false, false, isRemoval);
					}
				}); 
			} catch (Exception e) {
			}
			return;
		}

		if (currentIso != null) {
			currentIso.toUpperCase();
		}

		// Carries the dialled number with a leading plus and the contact name, which call-through
		// passes to callHistory.
		final OutCallerInfo callingInfo = new OutCallerInfo();
		callingInfo.setmLocalPhone("+" + phoneNumber);
		callingInfo.setmName(PhoneUtils.getNameByPhone(getMainActivity(), phoneNumber));

		// initCall gets the number, access number, PIN, SIM country and removal flag. On success,
		// call-back shows the waiting screen and call-through passes the e164 number and id to
		// callHistory. Both outcomes clear the ongoing-call flag, and the last called number is
		// saved only on success.
		getMainActivity().getCallManager().initCall(phoneNumber, wrac,
                getMainActivity().getUserInfo().getPinCode(), currentIso, new PhoneProcessingListener() {

			@Override
			public void phoneProcessed(String e164, String id) {
				if (isRemoval) {
					getMainActivity().showWaitingForCallback(); 
				} else { 
					getMainActivity().getCallManager().callHistory(e164, id, callingInfo);
				}
				getMainActivity().setOngoingCallAttempt(false);
				Prefs.save("PREFS_LAST_CALLED_PHONE_NUMBER", phoneNumber);

			}

			@Override
			public void failedProcessPhone() {
				getMainActivity().setOngoingCallAttempt(false);
			}
		}, isRemoval);
		
	}

	/**
	 * Opens the system insert-contact screen filled with the other party's number, adding a plus
	 * when it has none. For example, "123" becomes "+123".
	 */
	private void saveToContacts() {

		Intent i = new Intent(Intent.ACTION_INSERT);
		
		String dest = mCall.isIncoming() ? mCall.getSource() : mCall.getDestination();
		
		if (!dest.contains("+")) {			
			dest = "+" + dest;
		}
		
		i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, dest);
		startActivity(i);
	}

	/**
	 * Ignores taps while an attempt is in progress. The flag is set before the IP location
	 * refresh, so a second tap during the refresh is dropped.
	 */
	private void clickCall(final Call mClickedHistoryCall, final boolean isRemoval) { 
		if (getMainActivity().isOngoingCallAttempt()) {
			return;
		}
		getMainActivity().setOngoingCallAttempt(true);
		// refresh the IP location before placing the call
		getMainActivity().getCallManager().refreshIpLocation(new Runnable() {

			@Override
			public void run() {
				if (mClickedHistoryCall != null) {
					String destination = null;
					
					if (mClickedHistoryCall.isIncoming()) {
						destination = mClickedHistoryCall.getSource();
						if (destination == null || destination.equals("")){
							destination = "";
						}
					} else {
						destination = mClickedHistoryCall.getDestination();
						if (destination == null || destination.equals("")){
							destination = "";
						}
					}
					
					// An empty or missing number clears the flag and dials nothing. Otherwise all
					// three checks in call are turned on.
					if (!destination.equals("")) {
						call(destination, true, true, true, isRemoval);
					} else {
						getMainActivity().setOngoingCallAttempt(false);
					}
				}
			}
		});
	}

    /**
     * Requests prices only with a connection and a non-empty number. Without an auth number the
     * single-price endpoint returns call-through only, so the call-back price is left as it was.
     * With one, both prices come back. A parse error is ignored, but the progress indicators are
     * still hidden.
     */
    private void loadPrice(String phone) {
    	boolean isConn = getMainActivity().checkConnection();
    	
    	TallerexLogger.log("Dialer", "Api", "Internet connection: "+isConn+" Before GetCallPriceByPrefix");
    	
    	if (isConn && phone != null && !phone.isEmpty()) {
    		showPriceProgress();
    		if(AuthNumberManager.isAuthNumberEmpty()){
		    	getMainActivity().getApiClient().getCallByPrefix(phone, new AsyncHttpResponseHandler() {
		
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						
						TallerexLogger.log(null, "Api", " Response success: GetCallPriceByPrefix; response: "+arg1);
						
						try {
							JSONObject s = new JSONObject(arg1);
							String ct = s.getString("PriceExact_USD");
							showPrice(ct, null);
						} catch (Exception e) {}
						
						hidePriceProgress();
					}
					
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						
						TallerexLogger.log(null, "Api", " Response fail: GetCallPriceByPrefix; response: "+arg1);
						
						hidePriceProgress();
					}
					
				});
    		} else {
    			getMainActivity().getApiClient().getCallPricesByPrefixNew(phone, new AsyncHttpResponseHandler() {
	    	    	
    				
					
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						
						TallerexLogger.log(null, "Api", " Response success: GetCallPricesByPrefix; response: "+arg1);
						
						try {
							JSONObject res = new JSONObject(arg1);
							JSONObject s = res.getJSONObject("Callthrough");
							JSONObject ss = res.getJSONObject("Callback");
							String ct = s.getString("PriceExact_USD");
							String cb = ss.getString("PriceExact_USD");
							
							showPrice(ct, cb);
						} catch (Exception e) {}
						
						hidePriceProgress();
					}
					
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						
						TallerexLogger.log(null, "Api", " Response fail: GetCallPricesByPrefix; response: "+arg1);
						
						hidePriceProgress();
					}
				});
    	    }
    	}
    	else {
    		hidePriceProgress();
    	}
    }
    
    /**
     * Does nothing but hide the progress unless the package supports SMS and its stored incoming
     * feature is enabled. A parse error or a failed request hides the whole SMS row, not just the
     * price.
     */
    private void loadSmsPrice(String phone) {
    	if(pack == null || !pack.getIsSmsSupported() || pack.getIncomingSMSFeature() == null || !pack.getIncomingSMSFeature().getIsEnabled()){
    		hideSmsPriceProgress();
    		return;
    	}
    	boolean isConn = getMainActivity().checkConnection();
    	
    	TallerexLogger.log("Dialer", "Api", "Internet connection: "+isConn+" Before GetSMSPriceByPrefix");
    	
    	if (isConn && phone != null && !phone.isEmpty()) {
    		showSmsPriceProgress();
    		getMainActivity().getApiClient().getSMSPrice(phone, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int arg0, String arg1) {
					super.onSuccess(arg0, arg1);
					
					TallerexLogger.log(null, "Api", " Response success: GetSMSPriceByPrefix; response: "+arg1);
					
					try {
						JSONObject s = new JSONObject(arg1);
						String p = s.getString("Price");
						showSmsPrice(p);
					} catch (Exception e) {
						hideSms();
					}
					
					hideSmsPriceProgress();
				}
				
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					
					TallerexLogger.log(null, "Api", " Response fail: GetSMSPriceByPrefix; response: "+arg1);
					hideSms();
					hideSmsPriceProgress();
				}
				
			});
    	}
    	else {
    		hideSmsPriceProgress();
    	}
    }
    
	private void showPriceProgress() {
		
		try {
			ctProgress.setVisibility(View.VISIBLE);
			cbProgress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}
	
	private void showSmsPriceProgress() {
		
		try {
			smsProgress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Pads a single decimal digit to two, so "0.5" becomes "$0.50" and "0.123" stays "$0.123". A
	 * value with no decimal point is shown as it is.
	 * The call-back price is only updated when one is supplied, so a call-through-only response
	 * leaves it as it was.
	 */
	private void showPrice(String ct, String cb){
		
		try {
			String[] str = ct.split("\\.");
			if (str != null) {
				if (str.length > 1 && str[1].length() == 1) {
					ct += "0";
				}
			}
			ctPrice.setText("$" + ct);
			
			if (cb != null && !cb.isEmpty()) {
				String[] ss = cb.split("\\.");
				if (ss != null) {
					if (ss.length > 1 && ss[1].length() == 1) {
						cb += "0";
					}
				}
				cbPrice.setText("$" + cb);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Pads the price the same way showPrice does. For example, "1.5" becomes "$1.50", while "2"
	 * and "0.125" are shown unchanged.
	 */
	private void showSmsPrice(String price){
		
		try {
			String[] str = price.split("\\.");
			if (str != null) {
				if (str.length > 1 && str[1].length() == 1) {
					price += "0";
				}
			}
			smsPrice.setText("$" + price);
		}catch(Exception e){}
	}
	/**
	 * Shows the SMS icon and price and starts the price request. fill calls it once the incoming
	 * feature is known to be enabled.
	 */
	private void showSms() {
		
		smsPrice.setVisibility(View.VISIBLE);
		mRootElement.findViewById(R.id.sms_iv).setVisibility(View.VISIBLE);
		
		loadSmsPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
	}
	private void hideSms() {
		
		smsPrice.setVisibility(View.GONE);
		mRootElement.findViewById(R.id.sms_iv).setVisibility(View.GONE);
	}
	
	/**
	 * Clears the price texts only; the progress indicators are not changed. onDisconnected uses
	 * it.
	 */
	private void hidePrice() {
		
		ctPrice.setText("");
		cbPrice.setText("");
	}
	
	private void hideSmsPrice() {
		
		smsPrice.setText("");
	}
	/**
	 * Uses INVISIBLE rather than GONE, so the indicators still take up their space and the price
	 * layout does not shift.
	 */
	private void hidePriceProgress() {		
		
		try {
			ctProgress.setVisibility(View.INVISIBLE);
			cbProgress.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			
		}
		
	}
	
	private void hideSmsPriceProgress() {		
		
		try {
			smsProgress.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			
		}
		
	}

	public void setRefreshHistoryInterface(RefreshHistoryInterface r) {
		iface = r;
	}



	@Override
	public String getTitle() {		
		return getString(R.string.title_call_history_details);
	}

	

	/**
	 * Offline mode closes an open caller panel, hides call-back and delete, shows call-through and
	 * clears the prices.
	 */
	@Override
	public void onDisconnected() {
		if(!isCallerListClosed) openCallerList(!isCallerListClosed);		
		
		callBackButton.setVisibility(View.GONE);
		callThroughButton.setVisibility(View.VISIBLE);
		
		deleteButton.setVisibility(View.GONE);
		
		updateCurrentCallerInfo();
		mImgvExpander.setImageResource(R.drawable.ic_caller_info);		
		hidePrice();
		
	}



	/**
	 * Reloads the price, restores delete and call-back, then applies the access-number rule from
	 * onCreateView again. With call-back now visible, a missing access number hides call-through.
	 * The SMS price is not reloaded here.
	 */
	@Override
	public void onReconnected() {
		if (mCall != null) {
			loadPrice(mCall.isIncoming() ? mCall.getSource() : mCall.getDestination());
		}
		deleteButton.setVisibility(View.VISIBLE);
		callBackButton.setVisibility(View.VISIBLE);
		
		mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_bottom);
		String wrac = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);
		if ((wrac == null || wrac.isEmpty()) && callBackButton.getVisibility() != View.GONE) {
			callThroughButton.setVisibility(View.GONE);
			if (AuthNumberManager.isAuthNumberEmpty()) {
				getMainActivity().showCallBackDialog(this);
			}
		} 
		updateCurrentCallerInfo();
	}
	
}
