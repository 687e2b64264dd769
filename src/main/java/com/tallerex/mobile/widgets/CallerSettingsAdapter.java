/*
 * Binds caller entries to list rows. Each row shows a title or a formatted phone number, and row
 * and info-icon clicks go to listeners the owner sets through setListeners and
 * setNotNumberListener. A number that has no formatted form yet is parsed with libphonenumber on a
 * background thread. The result is posted back to the activity's UI thread, stored on the item,
 * shown if the row still holds that item, and saved on the matching Package record. The
 * simple-mode flag picks a different row layout and turns off position-based backgrounds and
 * selection colours.
 */
package com.tallerex.mobile.widgets;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.data.models.userinfo.Package;

import java.util.List;

public class CallerSettingsAdapter extends ArrayAdapter<Void>{

	/**
	 * Row count and row data come from this list, not from the superclass's own storage, so a null
	 * list shows zero rows.
	 */
	private List<CallerItem> mItems;
	private LayoutInflater layoutInflater;
	private Typeface mFont;
	private MainActivity mActivity;
	private int mBlueColor;

	private View.OnClickListener mItemListener, mNoNumberListener, mItemInfoListener;
	/**
	 * When isNumber is false, row clicks and info clicks both go to mNoNumberListener instead of
	 * the item listeners.
	 */
	private boolean isNumber, mSimpleMode;

	public CallerSettingsAdapter(MainActivity activity, List<CallerItem> items, boolean isNumber, boolean simpleMode) {
        super(activity,0);
		mItems = items;
		layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		mBlueColor = mActivity.getResources().getColor(R.color.blue);
		mFont = mActivity.getGotic3RegTypeFace();
		this.isNumber = isNumber;
		this.mSimpleMode = simpleMode;
    }

    @Override
    public int getCount() {
    	if (mItems == null) {
    		return 0;
    	}
		return mItems.size();
    }

    /**
     * Either listener may be null; clicks are then ignored after the isNumber check.
     */
    public void setListeners(View.OnClickListener listener, View.OnClickListener infoListener) {
		mItemInfoListener = infoListener;
		mItemListener = listener;
    }

    public void setNotNumberListener(View.OnClickListener listener) {
    	mNoNumberListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View resultView = convertView;
    	try {
        	if (resultView == null) {
        		resultView = layoutInflater.inflate(mSimpleMode ? R.layout.item_caller_blue : R.layout.item_caller, null);
        	}
        	final CallerItem currentItem = mItems.get(position);

			View v = resultView.findViewById(R.id.row_container);

			if (!mSimpleMode) {
				// Only the full layout gets a position-dependent background that reflects
				// selection.
				v.setBackgroundResource(getBackground(position, currentItem.isSelected()));
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A failed connection check swallows the row click; the info icon below skips
					// this check.
					if (mActivity != null && !mActivity.checkConnection()) {
						return;
					}

					if (!isNumber) {
						if (mNoNumberListener != null) {
							mNoNumberListener.onClick(null);
						}
						return;
					}
					if (mItemListener != null) {
						// The clicked view is tagged with the row position so one shared listener
						// can tell which item was tapped.
						v.setTag(position);
						mItemListener.onClick(v);
					}
				}
			});

			View info = resultView.findViewById(R.id.imgv_caller_info);

			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isNumber) {
						if (mNoNumberListener != null) {
							mNoNumberListener.onClick(null);
						}
						return;
					}

					if (mItemInfoListener != null) {
						v.setTag(position);
						mItemInfoListener.onClick(v);
					}
				}
			});

        	TextView nameText = (TextView) resultView.findViewById(R.id.txtv_name);
        	nameText.setTypeface(mFont);
        	// The tag holds the item itself; the background formatter compares against it to see
        	// whether this recycled view still shows the same item.
        	nameText.setTag(currentItem);

			// A null formatted number starts an async parse; until it finishes, the text keeps
			// whatever the view held before, unless a title replaces it below.
			if (currentItem.getFormattedNumber() == null) {
				parseNumberTask(currentItem, nameText);
			} else {
				if (mSimpleMode) {
					nameText.setText(currentItem.getFormattedNumber());
				} else {
					nameText.setText(mActivity.getString(R.string.call_item_always) + " " + currentItem.getFormattedNumber());
				}
			}

			// A title that is non-null, non-empty and does not contain "null" replaces the number
			// text in both modes.
			if (getItemText(currentItem) != null && !getItemText(currentItem).equals("") && !getItemText(currentItem).contains("null")) {
				nameText.setText(getItemText(currentItem));
			}

			if (!mSimpleMode) {
				// Unselected rows use blue text and selected rows use white, matching the full or
				// default background chosen above.
				if (!currentItem.isSelected()) {
					nameText.setTextColor(mBlueColor);
				} else {
					nameText.setTextColor(Color.WHITE);
				}
			}
        	return resultView;
		} catch (Exception e) {
    		// Any exception while binding returns the view as far as it was filled.
    		return resultView;
		}
    }

    private String getItemText(CallerItem item) {
		return item.getmTitle();
	}

    /**
     * Chooses top, bottom or middle artwork by position and full or default by selection; with
     * three items, positions 0, 1 and 2 map to top, middle and bottom. A single item gets top,
     * because position 0 is checked first.
     */
    private int getBackground(int position, boolean isActive) {
    	if (position == 0) {
    		if (isActive) {
    			return R.drawable.list_top_full;
    		} else {
    			return R.drawable.list_top_def;
    		}
    	} else
    		try {
    			if (position == mItems.size()-1) {
    				if (isActive) {
    					return R.drawable.list_bottom_full;
    				} else {
    					return R.drawable.list_bottom_def;
    				}
    			} else {
    				if (isActive) {
    					return R.drawable.list_middle_full;
    				} else {
    					return R.drawable.list_middle_def;
    				}
    			}
    		} catch (Exception e) {
    			return R.drawable.list_bottom_def;
    		}
    }

	/**
	 * Parsing runs off the UI thread, and every view, item and database update runs inside the
	 * runOnUiThread block. Any parse or update failure is dropped silently, and the row keeps its
	 * current text.
	 */
	private void parseNumberTask(CallerItem _item, TextView _textView) {
		final TextView _textView2 = _textView;
		final CallerItem _item2 = _item;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String didIso = _item2.getDidIso();
				final String phone = _item2.getmPhone();
				PhoneNumberUtil photoNumberUtil;
				final Phonenumber.PhoneNumber phoneNumber;

				try {
					photoNumberUtil = PhoneNumberUtil.getInstance();

					// The item's stored ISO code goes through App.iso3TOiso2 to give the region
					// used to read numbers written without an international prefix.
					phoneNumber = photoNumberUtil.parse(phone,
							App.iso3TOiso2(didIso));

					if (mActivity != null) {

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								try {
									PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

									// The display string is built by hand from the parsed parts;
									// country code 44 with national number 2071234567 gives "(+44)
									// 2071234567".
									String formattedNumber = "(+" + phoneNumber.getCountryCode() + ") " + phoneNumber.getNationalNumber();
									String alwaysText = mActivity.getString(R.string.call_item_always);
									// The space is added only when the prefix text is non-empty,
									// so an empty prefix leaves just the number.
									String space = alwaysText.isEmpty() ? "" : " ";
									// Storing the result on the item makes later binds take the
									// synchronous branch in getView and skip reparsing.
									_item2.setFormattedNumber(formattedNumber);

									// Reference comparison: if the view was recycled for another
									// item meanwhile, only the item and the database are updated,
									// not the text.
									if (_textView2.getTag() == _item2) {
										_textView2.setText(mSimpleMode ? formattedNumber : alwaysText + space + formattedNumber);

										if (getItemText(_item2) != null && !getItemText(_item2).equals("") && !getItemText(_item2).contains("null")) {
											_textView2.setText(getItemText(_item2));
										}
									}

									// The Package row whose id equals the item's pack id receives
									// the same formatted number and is saved.
									Package context = Select.from(Package.class).where("id=" + _item2.getPackId()).fetchSingle();
									if (context != null) {
										context.setFormattedDidNumber(formattedNumber);
										context.save();
									}
								} catch (Exception e) {
								}
							}
						});
					}
				} catch (Exception e) {
				}
			}
		});

		thread.start();
	}
}
