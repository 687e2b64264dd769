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
	private final Integer mainMenu[] = { 2002, 2001, 101, 2000, 102, 103, 104, 105, 106, 2004 };
	private final Integer debugMenu[] = { 2002, 2001, 101, 2000, 102, 103, 104, 105, 106, 2004, 4003 };
	private Integer currentMenu[];
	private final Integer account[] = { 1010, 1011, 1039 };
	private final Integer rates[] = { 1021, 1020 };
	private final Integer settings_an[] = { 1030, 1031, 1032, 1033, 1034 };
	private final Integer settings_nan[] = { 1030, 1032, 1033, 1034 };
	private final Integer howto[] = { 1040, 1042, 1043, 1044, 1045, 1046, 1041, 1047, 1048 };
	private final Integer contactus[] = { 1050 };
	private final Integer share[] = { 1060, 1061 };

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
				case 2004:
					alertLogout();
					break;
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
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
		if (value != errors.contains(66001)) {
			setErrors(value, errors.contains(66002), errors.contains(66003));
		}
		if (value) {
			balanceText.setTextColor(activity.getResources().getColor(R.color.offline));
		} else {
			balanceText.setTextColor(Color.WHITE);
		}
	}

	public void setRoamingError(boolean value) {
		setErrors(errors.contains(66001), value, errors.contains(66003));
	}

	public void setLocationError(boolean value) {
		setErrors(errors.contains(66001), errors.contains(66002), value);
	}

	private void setErrors(boolean net, boolean roaming, boolean loc) {
		errors.clear();
		if (net)
			errors.add(66001);
		if (roaming)
			errors.add(66002);
		if (loc)
			errors.add(66003);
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
			case 101:
				currentMenu = account;
				break;
			case 102:
				currentMenu = rates;
				break;
			case 103:
				currentMenu = activity.getUserInfo().getAccessNumberOverrideType().equals("1") ? settings_nan : settings_an;
				break;
			case 104:
				currentMenu = howto;
				break;
			case 105:
				currentMenu = contactus;
				break;
			case 106:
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

		images.put(1031, R.drawable.ic_access_new);
		images.put(101, R.drawable.ic_account_new);
		images.put(2000, R.drawable.ic_manage_new);
		images.put(1033, R.drawable.ic_sim_new);
		images.put(1011, R.drawable.ic_billing_new);
		images.put(1030, R.drawable.ic_callerid_new);
		images.put(1051, R.drawable.ic_chat_new);
		images.put(105, R.drawable.ic_contactus_new);
		images.put(4003, R.drawable.ic_debug_new);
		images.put(2002, R.drawable.ic_dial_new);
		images.put(1041, R.drawable.ic_faq_new);
		images.put(1061, R.drawable.ic_free_new);
		images.put(104, R.drawable.ic_howto_new);
		images.put(1020, R.drawable.ic_incoming_new);
		images.put(1034, R.drawable.ic_lang_new);
		images.put(1039, R.drawable.ic_reload_new);
		images.put(2004, R.drawable.ic_logout_new);
		images.put(2001, R.drawable.ic_messages_new);
		images.put(1021, R.drawable.ic_outgoing_new);
		images.put(1010, R.drawable.ic_personal_new);
		images.put(1062, R.drawable.ic_rate_us_new);
		images.put(102, R.drawable.ic_rates_new);
		images.put(1050, R.drawable.ic_email_new);
		images.put(103, R.drawable.ic_settings_new);
		images.put(106, R.drawable.ic_share_new);
		images.put(1060, R.drawable.ic_share_number);
		images.put(1040, R.drawable.ic_tutorial_new);
		images.put(1046, R.drawable.ic_tutorial_new_offset);
		images.put(1042, R.drawable.ic_tutorial_new_offset);
		images.put(1044, R.drawable.ic_tutorial_new_offset);
		images.put(1043, R.drawable.ic_tutorial_new_offset);
		images.put(1045, R.drawable.ic_tutorial_new_offset);
		images.put(1047, R.drawable.ic_tutorial_new_offset);
		images.put(1048, R.drawable.ic_video_new);
		images.put(1032, R.drawable.ic_voicemail_new);

		images.put(66003, R.drawable.ic_alert_new);
		images.put(66002, R.drawable.ic_alert_new);
		images.put(66001, R.drawable.ic_alert_new);

		names.put(1031, R.string.menu_access_number);
		names.put(101, R.string.menu_account);
		names.put(2000, R.string.menu_manage);
		names.put(1033, R.string.menu_auth);
		names.put(1011, R.string.menu_billing);
		names.put(1030, R.string.menu_cli);
		names.put(1051, R.string.menu_chat);
		names.put(105, R.string.menu_contactus);
		names.put(4003, R.string.menu_debug);
		names.put(2002, R.string.menu_dial);
		names.put(1041, R.string.menu_faq);
		names.put(1061, R.string.menu_get_free);
		names.put(104, R.string.menu_howto);
		names.put(1020, R.string.menu_incoming_alt);
		names.put(1034, R.string.menu_lang);
		names.put(1039, R.string.reload_user_data);
		names.put(2004, R.string.menu_logout);
		names.put(2001, R.string.menu_messages);
		names.put(1021, R.string.menu_outgoing);
		names.put(1010, R.string.menu_personal);
		names.put(1062, R.string.menu_rate_us);
		names.put(102, R.string.menu_rates);
		names.put(1050, R.string.menu_send_email);
		names.put(103, R.string.menu_settings);
		names.put(106, R.string.menu_share);
		names.put(1060, R.string.menu_share_num);
		names.put(1040, R.string.menu_tut);
		names.put(1046, R.string.menu_tut_intcall);
		names.put(1042, R.string.menu_tut_intnum);
		names.put(1044, R.string.menu_tut_relocate);
		names.put(1043, R.string.menu_tut_second);
		names.put(1045, R.string.menu_tut_travel);
		names.put(1047, R.string.menu_tut_step);
		names.put(1048, R.string.menu_tut_videos);
		names.put(1032, R.string.menu_voicemail);
		names.put(66001, R.string.menu_error_net);
		names.put(66003, R.string.menu_error_loc);
		names.put(66002, R.string.menu_error_roam);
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
			boolean error = entries.get(position) == 66001 || entries.get(position) == 66003 || entries.get(position) == 66002;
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
			if (entries.get(position) == 105 || entries.get(position) == 1051) {
				unreadNum = Prefs.getInt("ARG_PENDING_MESSAGES", 0);
			} else if (entries.get(position) == 2001) {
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

			if (entries.get(position) == 4003) {
				current.setBackgroundColor(activity.getResources().getColor(R.color.blue_new));
			} else {
				current.setBackgroundColor(Color.TRANSPARENT);
			}

			if (error) {
				tv.setTextColor(current.getResources().getColor(R.color.yellow_offline));
			} else {
				tv.setTextColor(Color.WHITE);
			}

			if (isMain && entries.get(position) == 2001) {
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
