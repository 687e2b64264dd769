package com.tallerex.mobile.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.DebugManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.models.SMSMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuController implements MenuBackInterface, View.OnClickListener, DrawerLayout.DrawerListener {

	private final int MAIN = -8;
	private final Integer mainMenu[] = { Constants.MENU_DIAL, Constants.MENU_MESSAGES, Constants.MENU_ACCOUNT, Constants.MENU_ADD_NUM, Constants.MENU_RATES, Constants.MENU_SETTINGS, Constants.MENU_HOW_TO, Constants.MENU_CONTACT_US, Constants.MENU_SHARE, Constants.MENU_LOGOUT };
	private final Integer debugMenu[] = { Constants.MENU_DIAL, Constants.MENU_MESSAGES, Constants.MENU_ACCOUNT, Constants.MENU_ADD_NUM, Constants.MENU_RATES, Constants.MENU_SETTINGS, Constants.MENU_HOW_TO, Constants.MENU_CONTACT_US, Constants.MENU_SHARE, Constants.MENU_LOGOUT, Constants.MENU_DEBUG };
	private Integer currentMenu[];
	private final Integer account[] = { Constants.MENU_PERSONAL, Constants.MENU_BILLING, Constants.MENU_RELOAD };
	private final Integer rates[] = { Constants.MENU_OUTGOING, Constants.MENU_INCOMING };
	private final Integer settings_an[] = { Constants.MENU_CALLER_ID, Constants.MENU_ACCESS_NUM, Constants.MENU_VOICEMAIL, Constants.MENU_AUTH, Constants.MENU_LANG };
	private final Integer settings_nan[] = { Constants.MENU_CALLER_ID, Constants.MENU_VOICEMAIL, Constants.MENU_AUTH, Constants.MENU_LANG };
	private final Integer howto[] = { Constants.MENU_TUT, Constants.MENU_TUT_INTNUM, Constants.MENU_TUT_SECOND, Constants.MENU_TUT_RELOCATE, Constants.MENU_TUT_TRAVEL, Constants.MENU_TUT_INTCALL, Constants.MENU_FAQ, Constants.MENU_TUT_STEP, Constants.MENU_TUT_VIDEOS };
	private final Integer contactus[] = { Constants.MENU_SEND_EMAIL };
	private final Integer share[] = { Constants.MENU_SHARE_NUM, Constants.MENU_GET_FREE_CREDIT };

	private Map<Integer, Integer> images = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> names = new HashMap<Integer, Integer>();
	private List<Integer> errors = new ArrayList<>();

	AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (activity.getTopFragment() != null && activity.getTopFragment().isResumed()) {
				return;
			}
			Bundle params = new Bundle();
			int key = (int) view.getTag();
			switch (key) {
				case Constants.MENU_LOGOUT:
					alertLogout();
					break;
				case Constants.MENU_ACCOUNT:
				case Constants.MENU_RATES:
				case Constants.MENU_SETTINGS:
				case Constants.MENU_HOW_TO:
				case Constants.MENU_CONTACT_US:
				case Constants.MENU_SHARE:
					setMenu(key);
					break;
				default:
					activity.openFragment((Integer) view.getTag());
					break;
			}
			params.putString("menuItem", activity.getString(names.get(key)));

			if (isMain) {
				TallerexFacebookLogger.fbLogCustom("mainMenuItemClick", params);
			} else {
				TallerexFacebookLogger.fbLogCustom("subMenuItemClick", params);
			}
		}
	};
	private boolean isMain = true;
	private View menuBackView;
	private View balance;
	private TextView menuTitle;
	private TextView balanceText;
	private ListView lv;
	private MainActivity activity;
	private LayoutInflater layoutInflater;
	private MenuAdapter adapter;
	private int i = 0;
	private Handler handler = new Handler();
	private Runnable clickRunnable = new Runnable() {

		@Override
		public void run() {
			if (i == 1) {
				setMenu(MAIN);
				activity.closeMenu();
				activity.home();
				i = 0;
			}
		}
	};
	private View menuBackButton;
	private List<View> dependentEntries = new ArrayList<>();
	private View rootView;
	private View balanceProgress;
	private View smsEntry;

	public MenuController(MainActivity ctx, View root) {


		this.rootView = root;
		this.activity = ctx;
		layoutInflater = LayoutInflater.from(ctx);

		initLists();

		menuBackView = rootView.findViewById(R.id.menu_back_view);
		balance = rootView.findViewById(R.id.menu_balance_view);
		balanceProgress = rootView.findViewById(R.id.menu_balance_progress);
		menuTitle = (TextView) rootView.findViewById(R.id.menu_back_text);
		balanceText = (TextView) rootView.findViewById(R.id.menu_balance_text);

		menuBackButton = rootView.findViewById(R.id.menu_back_icon);
		menuBackButton.setOnClickListener(this);

		rootView.setOnClickListener(this);

		rootView.findViewById(R.id.menu_credit_plus).setOnClickListener(this);
		rootView.findViewById(R.id.menu_logo_button).setOnClickListener(this);


		lv = (ListView) rootView.findViewById(R.id.menu_lv);
		lv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		lv.setOnItemClickListener(oicl);

		setMenu(MAIN);
	}

	public void setNetError(boolean value) {
		if (value != errors.contains(Constants.MENU_ERROR_NETWORK)) {
			setErrors(value, errors.contains(Constants.MENU_ERROR_ROAMING), errors.contains(Constants.MENU_ERROR_LOCATION));
		}
		if (value) {
			balanceText.setTextColor(activity.getResources().getColor(R.color.offline));
		} else {
			balanceText.setTextColor(Color.WHITE);
		}
	}

	public void setRoamingError(boolean value) {
		setErrors(errors.contains(Constants.MENU_ERROR_NETWORK), value, errors.contains(Constants.MENU_ERROR_LOCATION));
	}

	public void setLocationError(boolean value) {
		setErrors(errors.contains(Constants.MENU_ERROR_NETWORK), errors.contains(Constants.MENU_ERROR_ROAMING), value);
	}

	private void setErrors(boolean net, boolean roaming, boolean loc) {
		errors.clear();
		if (net)
			errors.add(Constants.MENU_ERROR_NETWORK);
		if (roaming)
			errors.add(Constants.MENU_ERROR_ROAMING);
		if (loc)
			errors.add(Constants.MENU_ERROR_LOCATION);
		refreshMenu();
	}

	private void alertLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.logOut();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.setMessage(R.string.alert_logout);
		builder.show();
	}

	private void setMenuTitle(int key) {
		if (key == MAIN) {
			menuBackView.setVisibility(View.GONE);
			balance.setVisibility(View.VISIBLE);
			menuTitle.setText("");
		} else {
			menuBackView.setVisibility(View.VISIBLE);
			balance.setVisibility(View.GONE);
			menuTitle.setText(names.get(key));
		}
	}

	public void refreshMenu() {
		adapter = new MenuAdapter(activity, currentMenu);
		lv.setAdapter(adapter);
	}

	private void setMenu(final int key) {
		isMain = key == MAIN;
		if (!isMain)
			smsEntry = null;

		boolean animate = activity.isMenuOpen();
		dependentEntries.clear();
		switch (key) {
			case MAIN:
				currentMenu = DebugManager.isDebugMode() ? debugMenu : mainMenu;
				break;
			case Constants.MENU_ACCOUNT:
				currentMenu = account;
				break;
			case Constants.MENU_RATES:
				currentMenu = rates;
				break;
			case Constants.MENU_SETTINGS:
				currentMenu = activity.getUserInfo().getAccessNumberOverrideType().equals("1") ? settings_nan : settings_an;
				break;
			case Constants.MENU_HOW_TO:
				currentMenu = howto;
				break;
			case Constants.MENU_CONTACT_US:
				currentMenu = contactus;
				break;
			case Constants.MENU_SHARE:
				currentMenu = share;
				break;
		}
		if (animate) {
			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setMenuTitle(key);
					refreshMenu();
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
					lv.startAnimation(anim);
				}
			});
			lv.startAnimation(anim);
		} else {
			setMenuTitle(key);
			refreshMenu();
		}
	}

	@Override
	public boolean onBackPressed() {
		if (isMain) {
			return false;
		} else {
			setMenu(MAIN);
			return true;
		}
	}

	private void initLists() {

		images.put(Constants.MENU_ACCESS_NUM, R.drawable.ic_access_new);
		images.put(Constants.MENU_ACCOUNT, R.drawable.ic_account_new);
		images.put(Constants.MENU_ADD_NUM, R.drawable.ic_manage_new);
		images.put(Constants.MENU_AUTH, R.drawable.ic_sim_new);
		images.put(Constants.MENU_BILLING, R.drawable.ic_billing_new);
		images.put(Constants.MENU_CALLER_ID, R.drawable.ic_callerid_new);
		images.put(Constants.MENU_CHAT_OR_CALL, R.drawable.ic_chat_new);
		images.put(Constants.MENU_CONTACT_US, R.drawable.ic_contactus_new);
		images.put(Constants.MENU_DEBUG, R.drawable.ic_debug_new);
		images.put(Constants.MENU_DIAL, R.drawable.ic_dial_new);
		images.put(Constants.MENU_FAQ, R.drawable.ic_faq_new);
		images.put(Constants.MENU_GET_FREE_CREDIT, R.drawable.ic_free_new);
		images.put(Constants.MENU_HOW_TO, R.drawable.ic_howto_new);
		images.put(Constants.MENU_INCOMING, R.drawable.ic_incoming_new);
		images.put(Constants.MENU_LANG, R.drawable.ic_lang_new);
		images.put(Constants.MENU_RELOAD, R.drawable.ic_reload_new);
		images.put(Constants.MENU_LOGOUT, R.drawable.ic_logout_new);
		images.put(Constants.MENU_MESSAGES, R.drawable.ic_messages_new);
		images.put(Constants.MENU_OUTGOING, R.drawable.ic_outgoing_new);
		images.put(Constants.MENU_PERSONAL, R.drawable.ic_personal_new);
		images.put(Constants.MENU_RATE_US, R.drawable.ic_rate_us_new);
		images.put(Constants.MENU_RATES, R.drawable.ic_rates_new);
		images.put(Constants.MENU_SEND_EMAIL, R.drawable.ic_email_new);
		images.put(Constants.MENU_SETTINGS, R.drawable.ic_settings_new);
		images.put(Constants.MENU_SHARE, R.drawable.ic_share_new);
		images.put(Constants.MENU_SHARE_NUM, R.drawable.ic_share_number);
		images.put(Constants.MENU_TUT, R.drawable.ic_tutorial_new);
		images.put(Constants.MENU_TUT_INTCALL, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_INTNUM, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_RELOCATE, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_SECOND, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_TRAVEL, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_STEP, R.drawable.ic_tutorial_new_offset);
		images.put(Constants.MENU_TUT_VIDEOS, R.drawable.ic_video_new);
		images.put(Constants.MENU_VOICEMAIL, R.drawable.ic_voicemail_new);

		images.put(Constants.MENU_ERROR_LOCATION, R.drawable.ic_alert_new);
		images.put(Constants.MENU_ERROR_ROAMING, R.drawable.ic_alert_new);
		images.put(Constants.MENU_ERROR_NETWORK, R.drawable.ic_alert_new);

		names.put(Constants.MENU_ACCESS_NUM, R.string.menu_access_number);
		names.put(Constants.MENU_ACCOUNT, R.string.menu_account);
		names.put(Constants.MENU_ADD_NUM, R.string.menu_manage);
		names.put(Constants.MENU_AUTH, R.string.menu_auth);
		names.put(Constants.MENU_BILLING, R.string.menu_billing);
		names.put(Constants.MENU_CALLER_ID, R.string.menu_cli);
		names.put(Constants.MENU_CHAT_OR_CALL, R.string.menu_chat);
		names.put(Constants.MENU_CONTACT_US, R.string.menu_contactus);
		names.put(Constants.MENU_DEBUG, R.string.menu_debug);
		names.put(Constants.MENU_DIAL, R.string.menu_dial);
		names.put(Constants.MENU_FAQ, R.string.menu_faq);
		names.put(Constants.MENU_GET_FREE_CREDIT, R.string.menu_get_free);
		names.put(Constants.MENU_HOW_TO, R.string.menu_howto);
		names.put(Constants.MENU_INCOMING, R.string.menu_incoming_alt);
		names.put(Constants.MENU_LANG, R.string.menu_lang);
		names.put(Constants.MENU_RELOAD, R.string.reload_user_data);
		names.put(Constants.MENU_LOGOUT, R.string.menu_logout);
		names.put(Constants.MENU_MESSAGES, R.string.menu_messages);
		names.put(Constants.MENU_OUTGOING, R.string.menu_outgoing);
		names.put(Constants.MENU_PERSONAL, R.string.menu_personal);
		names.put(Constants.MENU_RATE_US, R.string.menu_rate_us);
		names.put(Constants.MENU_RATES, R.string.menu_rates);
		names.put(Constants.MENU_SEND_EMAIL, R.string.menu_send_email);
		names.put(Constants.MENU_SETTINGS, R.string.menu_settings);
		names.put(Constants.MENU_SHARE, R.string.menu_share);
		names.put(Constants.MENU_SHARE_NUM, R.string.menu_share_num);
		names.put(Constants.MENU_TUT, R.string.menu_tut);
		names.put(Constants.MENU_TUT_INTCALL, R.string.menu_tut_intcall);
		names.put(Constants.MENU_TUT_INTNUM, R.string.menu_tut_intnum);
		names.put(Constants.MENU_TUT_RELOCATE, R.string.menu_tut_relocate);
		names.put(Constants.MENU_TUT_SECOND, R.string.menu_tut_second);
		names.put(Constants.MENU_TUT_TRAVEL, R.string.menu_tut_travel);
		names.put(Constants.MENU_TUT_STEP, R.string.menu_tut_step);
		names.put(Constants.MENU_TUT_VIDEOS, R.string.menu_tut_videos);
		names.put(Constants.MENU_VOICEMAIL, R.string.menu_voicemail);
		names.put(Constants.MENU_ERROR_NETWORK, R.string.menu_error_net);
		names.put(Constants.MENU_ERROR_LOCATION, R.string.menu_error_loc);
		names.put(Constants.MENU_ERROR_ROAMING, R.string.menu_error_roam);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_back_icon:
				setMenu(MAIN);
				break;
			case R.id.menu_credit_plus:
				Bundle params = new Bundle();
				params.putString("from", "menu");
				TallerexFacebookLogger.fbLogCustom("menuClickedBuyCredit", params);
				activity.openAddCredit();
				break;
			case R.id.menu_logo_button:
				// a single tap goes home, ten quick taps toggle debug mode
				i++;
				if (i == 1) {
					handler.postDelayed(clickRunnable, 250);
				} else if (i == 10) {
					i = 0;
					handler.removeCallbacksAndMessages(null);
					DebugManager.enableDebugMode(!DebugManager.isDebugMode());
					Toast.makeText(
							activity,
							activity.getResources().getString(R.string.debug_toast) + " "
									+ activity.getResources().getString(DebugManager.isDebugMode() ? R.string.debug_on : R.string.debug_off),
							Toast.LENGTH_SHORT).show();
					setMenu(MAIN);
				} else if (i == 2) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							i = 0;
						}
					}, 2600);
				}
				break;
		}
	}

	public void showMainMenu() {
		setMenuBalance();
		setMenu(MAIN);
	}

	public void updateMenuBalance() {
		balanceProgress.setVisibility(View.VISIBLE);
		balanceText.setAlpha(0.5f);
		if (dependentEntries != null && !dependentEntries.isEmpty()) {
			for (View entry : dependentEntries) {
				entry.setAlpha(0.5f);
				entry.setEnabled(false);
			}
		}
		rootView.requestLayout();
	}

	public void setMenuBalance() {
		balanceProgress.setVisibility(View.INVISIBLE);
		balanceText.setAlpha(1f);
		balanceText.setText(activity.getBalanceDelegate().getBalance());
		if (dependentEntries != null && !dependentEntries.isEmpty()) {
			for (View entry : dependentEntries) {
				entry.setAlpha(1f);
				entry.setEnabled(true);
			}
		}
		rootView.requestLayout();
	}

	class MenuAdapter extends ArrayAdapter<Void> {
		List<Integer> entries = new ArrayList<>();

		public MenuAdapter(Context context, Integer[] list) {
			super(context, 0);
			entries.clear();
			if (isMain)
				entries.addAll(errors);
			entries.addAll(Arrays.asList(list));
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean error = entries.get(position) == Constants.MENU_ERROR_NETWORK || entries.get(position) == Constants.MENU_ERROR_LOCATION || entries.get(position) == Constants.MENU_ERROR_ROAMING;
			View current = convertView;
			if (current == null) {
				current = layoutInflater.inflate(R.layout.item_menu_entry, null);
			}

			ImageView im = (ImageView) current.findViewById(R.id.menu_entry_icon);
			TextView tv = (TextView) current.findViewById(R.id.menu_entry_text);

			im.setImageResource(images.get(entries.get(position)));
			tv.setText(names.get(entries.get(position)));

			current.setTag(entries.get(position));

			if (isMain) {
				if (errors.size() > 0 && position == errors.size() - 1) {
					current.findViewById(R.id.internal_divider).setVisibility(View.VISIBLE);
				} else {
					current.findViewById(R.id.internal_divider).setVisibility(View.GONE);
				}
			}

			int unreadNum = 0;
			if (entries.get(position) == Constants.MENU_CONTACT_US || entries.get(position) == Constants.MENU_CHAT_OR_CALL) {
				unreadNum = Prefs.getInt("ARG_PENDING_MESSAGES", 0);
			} else if (entries.get(position) == Constants.MENU_MESSAGES) {
				unreadNum = Select.from(SMSMessage.class).where("Direction='0' AND IsRead='false'").count();
				if (activity.isRetrievingUserData()) {
					current.setAlpha(0.5f);
				}
				dependentEntries.add(current);
			}
			TextView unread = (TextView) current.findViewById(R.id.badge_item_tv);

			if (unreadNum > 0) {
				unread.setText(unreadNum < 10 ? "" + unreadNum : "9+");
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}

			if (entries.get(position) == Constants.MENU_DEBUG) {
				current.setBackgroundColor(activity.getResources().getColor(R.color.blue_new));
			} else {
				current.setBackgroundColor(Color.TRANSPARENT);
			}

			if (error) {
				tv.setTextColor(current.getResources().getColor(R.color.yellow_offline));
			} else {
				tv.setTextColor(Color.WHITE);
			}

			if (isMain && entries.get(position) == Constants.MENU_MESSAGES) {
				smsEntry = current;
			}

			return current;
		}

	}

	public int getMenuNameId(int key) {
		return names.get(key);
	}

	public int getMenuIconId(int key) {
		return images.get(key);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		setMenuBalance();
		if (smsEntry != null && Prefs.getBoolean("SHOWCASE_SMS_UNSEEN", true)) {
			activity.showSingle(R.string.showcase_sms, smsEntry, false, false);
			Prefs.save("SHOWCASE_SMS_UNSEEN", false);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		showMainMenu();
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}
}
