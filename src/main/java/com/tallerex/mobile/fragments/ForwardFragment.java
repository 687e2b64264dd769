/*
 * Shows and edits call forwarding for one package: its own number, where calls divert to, the line
 * name, incoming SMS and voicemail state, and the minute balance. fillGui picks the package from a
 * temporary package-id preference or the activity's active pack, fills the views and records their
 * starting values. hasChanged compares the widgets with those values, and the back and OK paths
 * lead to alertSave. alertSave's Yes button promotes any temporary package, then sends divert,
 * line-name and SMS requests. Each successful request writes its result into the activity's active
 * pack and saves it. Registered SMSPackRefresher listeners are told when the SMS setting changes.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.interfaces.SMSPackRefresher;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single onClick handles the back, OK, attendant, add and voicemail taps. The SecondaryFragment
 * hooks handle back presses and connectivity changes.
 */
public class ForwardFragment extends SecondaryFragment implements View.OnClickListener
{
	static final private String TAG = "ForwardFragment";
	private TextView txtv_your_tallerex_number;
	private TextView txtv_your_tallerex_number_title;
	private TextView txtv_forward_balance;
	private PhoneNumberView numEt;
	private EditText mEdtxPhoneName;
    /**
     * The first product's divert number as loaded by fillGui, written into numEt once the view is
     * laid out.
     */
    private String mCurrentPhone;

    private Button okButton;
    private TextView txtv_forward_price;
	/**
	 * Country used to parse the entered number when numEt has no country selected. It comes from
	 * PREFS_TEMP_ISO, but the divert location ISO replaces it when PREFS_TEMP_COUNTRY is empty.
	 */
	private String mCurrentISO;
    private String mCurrentInternetionalCode;

    /**
     * Package whose settings are shown; it stays null when a temporary package id matches none of
     * the user's packages.
     */
    private Package pack;
    private View mBtnAdd;
    
    /**
     * Listeners told of the new SMS state after setSMSEnabled succeeds; duplicates are kept and
     * each entry is called.
     */
    private List<SMSPackRefresher> refreshers = new ArrayList<SMSPackRefresher>();

    /**
     * Starting widget values compared by hasChanged. startAll is always false, so ticking
     * forward-all counts as a change.
     */
    private String startName;
    private String startNum;
    private boolean startAll;
    private boolean startSms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootElement = inflater.inflate(R.layout.frgm_forward, null);

		txtv_your_tallerex_number_title = (TextView) mRootElement.findViewById(R.id.txtv_your_tallerex_number_title);
		txtv_your_tallerex_number = (TextView) mRootElement.findViewById(R.id.txtv_your_tallerex_number);
		TextView txtv_forward_to_title=(TextView)mRootElement.findViewById(R.id.txtv_forward_to_title);
		txtv_forward_balance = (TextView) mRootElement.findViewById(R.id.txtv_forward_balance);
		numEt = (PhoneNumberView) mRootElement.findViewById(R.id.phoneNumberLayout);
		numEt.setCountryCodeSelectionListener(this);
		numEt.setHint(R.string.forward_hint_sim);
		txtv_forward_price = (TextView) mRootElement.findViewById(R.id.txtv_forward_price);
		okButton = (Button) mRootElement.findViewById(R.id.okButton);
		mEdtxPhoneName = (EditText) mRootElement.findViewById(R.id.edtxLineName);

		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mRootElement.findViewById(R.id.attendantButton).setOnClickListener(this);
        mBtnAdd = mRootElement.findViewById(R.id.btn_add);
        mBtnAdd.setOnClickListener(this);
        okButton.setOnClickListener(this);
		
		Typeface tf = getMainActivity().getGotic3RegTypeFace();

		txtv_your_tallerex_number_title.setTypeface(tf);
		txtv_your_tallerex_number.setTypeface(tf);
		txtv_forward_to_title.setTypeface(tf);
		okButton.setTypeface(tf);
		txtv_forward_price.setTypeface(tf);
		txtv_forward_balance.setTypeface(tf);

		// Fields used by the connection checks and the click handlers are assigned above, so
		// fillGui has to run after them.
		fillGui();
        getMainActivity().getAnaliticsManager().trackEvent("Subscription: Forward Calls");
        // Inputs start disabled when offline; onReconnected and onDisconnected toggle the same
        // three views later.
        boolean isConnected = getMainActivity().checkConnection();
        numEt.setEnabled(isConnected);
        mEdtxPhoneName.setEnabled(isConnected);
        okButton.setEnabled(isConnected);
		return mRootElement;
	}

	/**
	 * The || short-circuits, so a toggled checkbox returns true before the strings are read. Any
	 * exception yields false, so back then exits without a prompt. For example, startNum is still
	 * null until the posted runnable in fillGui runs. Both start strings stay null when fillGui
	 * returned early.
	 */
	private boolean hasChanged() {
        boolean changed = true;
        try {
            changed = (startAll != ((CheckBox) mRootElement.findViewById(R.id.checkbox_forward_all)).isChecked())
                    || (startSms != ((CheckBox) mRootElement.findViewById(R.id.sms_checkbox)).isChecked())
                    || (!startNum.equals(numEt.getText()))
                    || (!startName.equals(mEdtxPhoneName.getText().toString()));
        }catch (Exception ex){
            TallerexLogger.log(TAG, TAG, "failed hasChanged: " + ex.getMessage());
            changed = false;
        }

        return changed;
    }
	
	private void fillGui()
	{
		getMainActivity().setActivePack(null);

        pack = null;
        // A non-empty temporary id selects the package with that registration id from the user's
        // list instead of the active pack.
        String tmpPackId = Prefs.getString("PREFS_TEMP_ACTIVE_PACKAGE_ID");
        if(!tmpPackId.equals("")) {

            for(Package p: getMainActivity().getUserInfo().getPackages())
                if(p.getPackageRegistrationID().equals(tmpPackId)) {
                    pack = p;
                    break;
                }

        }
        else
            pack = getMainActivity().getActivePack();

        // With no package, none of the views below are filled and the start strings stay null.
        if(pack == null) return;

        CheckBox smsCheckbox = (CheckBox) mRootElement.findViewById(R.id.sms_checkbox);
        // SMS is offered only when the package supports it and reports an enabled flag. A hidden
        // checkbox also stops alertSave from sending any SMS request.
        if(!pack.getIsSmsSupported() || pack.getIncomingSMSFeature() == null || pack.getIncomingSMSFeature().getIsEnabled() == null) {
            smsCheckbox.setEnabled(false);
            smsCheckbox.setChecked(false);
            smsCheckbox.setVisibility(View.GONE);
        } else {
            smsCheckbox.setEnabled(true);
            // The null flag was excluded above, so unboxing it here cannot fail.
            smsCheckbox.setChecked(pack.getIncomingSMSFeature().getIsEnabled());
        }
        // Snapshot taken after the checkbox is set, so hasChanged sees only user edits.
        startSms = smsCheckbox.isChecked();
        startAll = false;

        View voicemailCheckbox = mRootElement.findViewById(R.id.voicemail_checkbox);

        if (pack.getVoiceMailFeature() == null) voicemailCheckbox.setVisibility(View.GONE);
        else {
            voicemailCheckbox.setVisibility(View.VISIBLE);
            // Any non-zero options value shows the ticked image; the view itself only opens the
            // voicemail screen when tapped.
            if(pack.getVoiceMailFeature().getOptions() != 0) {
                mRootElement.findViewById(R.id.voicemail_checkedbox).setVisibility(View.VISIBLE);
                mRootElement.findViewById(R.id.voicemail_uncheckedbox).setVisibility(View.GONE);
            }
            else {
                mRootElement.findViewById(R.id.voicemail_checkedbox).setVisibility(View.GONE);
                mRootElement.findViewById(R.id.voicemail_uncheckedbox).setVisibility(View.VISIBLE);
            }
        }

        voicemailCheckbox.setOnClickListener(this);

		// An empty product list or missing text leaves the name blank.
		try {
			mEdtxPhoneName.setText(pack.getProduct().get(0).getFreetext());
		} catch(Exception ez) {
			mEdtxPhoneName.setText("");
		}
		
		// Captured after the fallback, so a missing name compares as an empty string.
		startName = mEdtxPhoneName.getText().toString();

        try {
            // The own number is filled in later by the background parse; failures here only leave
            // the title and number text as they were.
            parseDidNumber(pack.getProduct().get(0).getDID(), pack.getProduct().get(0).getDIDLocationISO());
            String str = String.format(getMainActivity().getString(R.string.subscribtion_your_tallerex_number_title_one),pack.getProduct().get(0).getDIDLocation());

            txtv_your_tallerex_number_title.setText(str);
        } catch (Exception exd){
            Log.i("FORWARD_FILL_GUI","error");
        }

		// tempIso is the stored country, not the ISO: when no country was stored, mCurrentISO
		// falls back to the product's divert location even if PREFS_TEMP_ISO holds a value.
		mCurrentISO = Prefs.getString("PREFS_TEMP_ISO");
		String tempIso = Prefs.getString("PREFS_TEMP_COUNTRY");
		final String LocationISO = pack.getProduct().get(0).getDivertLocationISO();
        // The additional-minute price is inserted as text, unchanged, into the price pattern.
        String excecedPriceStr = String.format("%s",pack.getProduct().get(0).getAdditionalMinutePrice());
		String outScore = String.format(getMainActivity().getString(R.string.package_price_pattern),excecedPriceStr);
        txtv_forward_price.setText(outScore);

		if (tempIso.equals("")) {
            mCurrentISO = LocationISO;
		}

        mCurrentPhone = pack.getProduct().get(0).getDivert();

        // The number view is filled after layout; the initial value is captured for change detection
        numEt.post(new Runnable()
        { @Override public void run() {
            numEt.setText(mCurrentPhone);
            startNum = numEt.getText();
        }
        });


        int remainingMin = 0;
        try {

            try {
                // The remaining minutes are parsed as a double and truncated; a parse failure
                // leaves 0, which selects the no-package pattern below.
                remainingMin = Double.valueOf(pack.getProduct().get(0).getRemainingMinutes()).intValue();
            } catch (Exception exz) {
                Log.i("FORWARD_FILL_GUI", "error");
            }

            String spaidMinutesFormat = pack.getProduct().get(0).getAdditionalMinutePrice();
            double spaidMinutes = Double.parseDouble(spaidMinutesFormat);
            // Paid minutes are the balance divided by the per-minute price, truncated: a balance
            // of 10.0 at price 0.25 gives 40. A non-numeric price throws and leaves the balance
            // text unset.
            int paidMinuates = (int) (getMainActivity().getUserInfo().getCurrentBalance() / spaidMinutes);
            if (remainingMin > 0) {
                txtv_forward_balance.setText(String.format(getMainActivity().getString(R.string.package_balance_pattern),
                        remainingMin, paidMinuates, getMainActivity().getUserInfo().getCurrentBalance()));
            } else {
                txtv_forward_balance.setText(String.format(getMainActivity().getString(R.string.package_balance_pattern_nopackage),
                        paidMinuates, getMainActivity().getUserInfo().getCurrentBalance()));
            }
        } catch (Exception ex) {
            Log.i("FORWARD_FILL_GUI", "error");
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if(getMainActivity().isNumberLimit()) mBtnAdd.setVisibility(View.INVISIBLE);
        else mBtnAdd.setVisibility(View.VISIBLE);
	}

	/**
	 * When needNew is false the caller has already checked the connection and shown progress;
	 * updateDivertNumber chains here that way. On success the name goes into the activity's active
	 * pack, and the screen closes only if still resumed. On failure only the progress is hidden
	 * and an error shown, so the user stays on the screen.
	 */
	private void updateLineName(final String _packId, final String _lineName, boolean needNew)
	{
        if(needNew) {

            boolean isConnected = getMainActivity().checkConnection();

            TallerexLogger.log("Forward Calls", "Api", "Internet connection: " + isConnected + " Before PostLineName");

            if (!isConnected)
                return;

            getMainActivity().showProgress(R.string.alert_proccessing);
        }


        getMainActivity().getApiClient().setLineName(_packId, _lineName, new AsyncHttpResponseHandler() {
			@Override
			        public void onSuccess(int statusCode, String success)
			        {
				super.onSuccess(statusCode, success);
				TallerexLogger.log("Forward Calls", "Api", "PostLineName Response success: " + success);
				getMainActivity().hideProgress();
				Toast.makeText(getMainActivity(), R.string.alert_success, Toast.LENGTH_SHORT).show();
                getMainActivity().getActivePack().getProduct().get(0).setFreetext(_lineName);
                getMainActivity().getActivePack().getProduct().get(0).save();
				if (isResumed())
				    getMainActivity().popFragments();
			}

			@Override
			        public void onFailure(Throwable error, String content)
			        {
				super.onFailure(error, content);
				TallerexLogger.log("Forward Calls", "Api", "PostLineName Response fail: " + content);
				getMainActivity().hideProgress();
				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		});
	}

    /**
     * Parsing runs off the UI thread with the ISO3 code converted to ISO2 as the region. The
     * result is shown as "+", the country code and the national number with no separators: code 1
     * and national 5550100 give "+15550100". The national number is a long, so any leading zero is
     * dropped. If parsing fails, the raw number is shown.
     */
    private void parseDidNumber(final String _number, final String _iso2) {
        new AsyncTask<Void, Void, PhoneNumber>() {

            @Override
            protected PhoneNumber doInBackground(Void... params) {
                PhoneNumber result = null;
                try {
                    result = PhoneNumberUtil.getInstance().parse(_number, App.iso3TOiso2(_iso2));
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(PhoneNumber _phone) {
                super.onPostExecute(_phone);
                if (_phone != null) {
                    String natNum = PhoneNumberUtil.getInstance().format(_phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    String natNumber = _phone.getNationalNumber() + "";
                    String formatNumber = "+" + _phone.getCountryCode() + natNumber;
                    txtv_your_tallerex_number.setText(formatNumber);
                } else {
                    txtv_your_tallerex_number.setText(_number);
                }
            }
        }.execute();
    }

	/**
	 * Stores the new divert and mCurrentISO in the active pack's first product. On success,
	 * hideProgress is reached only through the chained updateLineName when setName is true.
	 */
	private void updateDivertNumber(final String _packId, final String _productId, final String _phone, final boolean setName)
	{
        boolean isConnected = getMainActivity().checkConnection();

        TallerexLogger.log("Forward Calls", "Api", "Internet connection: " + isConnected + " Before SetDivertNumber");

        if (!isConnected)
            return;

        getMainActivity().showProgress(R.string.alert_proccessing);

        getMainActivity().getApiClient().setDivertNumber(_packId, _productId, _phone, new AsyncHttpResponseHandler() {
			@Override
			        public void onSuccess(int statusCode, String success)
			        {
				super.onSuccess(statusCode, success);
				TallerexLogger.log("Forward Calls", "Api", "SetDivertNumber Response success: " + success);

                getMainActivity().getActivePack().getProduct().get(0).setDivert(_phone);
                getMainActivity().getActivePack().getProduct().get(0).setDivertLocationISO(mCurrentISO);
                getMainActivity().getActivePack().getProduct().get(0).save();

                if(setName) updateLineName(_packId, mEdtxPhoneName.getText().toString(), false);

			}

			@Override
			        public void onFailure(Throwable error, String content)
			        {
				super.onFailure(error, content);
				TallerexLogger.log("Forward Calls", "Api", "SetDivertNumber Response fail: " + content);
				getMainActivity().hideProgress();

				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		});
	}

    /**
     * On success the active pack's SMS flag is updated and saved before the refreshers are
     * notified. A failure shows the activity's generic fail alert.
     */
    private void setSMSEnabled(final String packId, final boolean isEnabled) {

        boolean isConnected = getMainActivity().checkConnection();

        TallerexLogger.log("Forward Calls", "Api", "Internet connection: " + isConnected + " Before SetSMSOptions");

        if (!isConnected)
            return;

        getMainActivity().showProgress(R.string.alert_proccessing);
        getMainActivity().getApiClient().setSMSEnabled(packId, isEnabled, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String success) {
                super.onSuccess(statusCode, success);
                getMainActivity().getActivePack().getIncomingSMSFeature().setIsEnabled(isEnabled);
                getMainActivity().getActivePack().save();
                if(refreshers != null && !refreshers.isEmpty())
                    for(SMSPackRefresher r: refreshers) r.setSMSEnabled(isEnabled);
                getMainActivity().hideProgress();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                getMainActivity().hideProgress();
                getMainActivity().showFailAlert(null);
            }


        });
    }
	
	private void alertSave()
	{
        // An international code, when set, is prefixed before parsing.
        String fullPhone = numEt.getText().toString();
        if(mCurrentInternetionalCode != null) {
            fullPhone = mCurrentInternetionalCode + numEt.getText().toString();
        }
		// A country chosen in numEt wins over mCurrentISO; the chosen code is converted to ISO2
		// for PhoneUtils.
		final PhoneStruct phoneStruct = PhoneUtils.parseNumber(App.iso3TOiso2(((numEt.getCurrentISO() == null) ? mCurrentISO : numEt.getCurrentISO())), fullPhone);
        // Checkbox states are read when the dialog is built, not when Yes is pressed.
        final boolean all = ((CheckBox) mRootElement.findViewById(R.id.checkbox_forward_all)).isChecked();
        final boolean sms = ((CheckBox) mRootElement.findViewById(R.id.sms_checkbox)).isChecked();

		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
			        {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
                            TallerexFacebookLogger.fbLogCustom("editNumber", null);
                            // A pending temporary package becomes the active one. The previous
                            // active id is kept under PREFS_PREF_PACKAGE and the temporary id is
                            // cleared, so packId below names the promoted package.
                            String tmpPackId = Prefs.getString("PREFS_TEMP_ACTIVE_PACKAGE_ID");
                            if(!tmpPackId.equals("")) {
                                Prefs.save("PREFS_PREF_PACKAGE", Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
                                Prefs.save("PREFS_ACTIVE_PACKAGE_ID", tmpPackId);
                                Prefs.save("PREFS_TEMP_ACTIVE_PACKAGE_ID", "");
                            }
                            getMainActivity().setActivePack(null);

                            String packId = getMainActivity().getActivePack().getPackageRegistrationID();

                            // Forward-all sends the same number to every package. Only the request
                            // for the active package also saves the line name, which hides
                            // progress and closes the screen.
                            if(all)
                                for(Package p: getMainActivity().getUserInfo().getPackages())
                                    updateDivertNumber(p.getPackageRegistrationID(), p.getProduct().get(0).getProductID(), phoneStruct.getOriginalPhone(), packId.equals(p.getPackageRegistrationID()));
                            else {
                                String productId = getMainActivity().getActivePack().getProduct().get(0).getProductID();
                                try {
                                    // The country name is only for analytics, so any failure
                                    // building it is ignored.
                                    Locale locale = new Locale("", mCurrentISO);
                                    getMainActivity().getAnaliticsManager().trackEvent("Forward Calls - destination changes", locale.getDisplayCountry(), "");
                                }
                                catch (Exception ex){

                                }
                                updateDivertNumber(packId, productId, phoneStruct.getOriginalPhone(), true);
                            }
                            // The SMS request runs alongside the divert requests rather than after
                            // them.
                            if(mRootElement.findViewById(R.id.sms_checkbox).getVisibility() == View.VISIBLE) setSMSEnabled(packId, sms);
				        }
			        });
		builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener()
			        {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
                            // Declining drops the pending temporary package and closes without
                            // sending anything.
                            Prefs.save("PREFS_TEMP_ACTIVE_PACKAGE_ID","");
				            getMainActivity().popFragments();
				        }
			        });
		builder.setMessage(getMainActivity().getString(R.string.save_changes));
		builder.show();
	}
	
	/**
	 * Clears the temporary country and ISO that fillGui reads, so the next visit starts from the
	 * product's divert location.
	 */
	private void prepareToExit()
	{
		try {
			UiUtils.hideKeyboard(getMainActivity(), numEt.getEditText());
		}
		catch(Exception ez) {
		}

		Prefs.save("PREFS_TEMP_ISO", "");
        Prefs.save("PREFS_TEMP_COUNTRY", "");
	}

	@Override
	public void onDestroy()
	{
		getMainActivity().kickDialer();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.back_view:
			    // Unsaved edits raise the save dialog; otherwise the temporary prefs are cleared
			    // and the screen closes.
			    if(hasChanged()) alertSave();
                else {
                    prepareToExit();
                    getMainActivity().popFragments();
                }
                break;
			        case R.id.okButton:
				try {
					UiUtils.hideKeyboard(getMainActivity(), numEt.getEditText());
				}
				catch(Exception ez) {
				}

				// An empty number stops here, before PREFS_NEED_REFRESH_CLI is set.
				if (numEt.getText().equals("")) {
					Toast.makeText(getMainActivity(), R.string.NoNumber, Toast.LENGTH_SHORT).show();
					return;
				}

			        // A pending temporary package always goes through the dialog, since only its
			        // Yes button promotes it to active.
			        if (Prefs.getString("PREFS_TEMP_ACTIVE_PACKAGE_ID").equals("") && !hasChanged())
			            getMainActivity().popFragments();
			        else alertSave();
			        
	            // Set whenever the number is non-empty, even if the dialog is then declined.
	            Prefs.save("PREFS_NEED_REFRESH_CLI", true);
	            break;
			        case R.id.attendantButton:

				        AttendantFragment frm = new AttendantFragment();
				        // The attendant screen gets the activity's active pack, which can differ
				        // from a temporary package shown here.
				        frm.setPack(getMainActivity().getActivePack());

				        getMainActivity().openFragment(frm);

				        break;
			case R.id.btn_add:
                // Opens the details for the package shown here, using its first product's number
                // and location.
                getMainActivity().pushFragments(SubscriptionDetailsFragment.createInstanse(
                        pack.getPackageRegistrationID(),
                        pack.getExpirationDate(),
                        pack.getPackagePrice() + "",
                        pack.getProduct().get(0).getDID(),
                        pack.getProduct().get(0).getDIDLocation(),
                        pack.getProduct().get(0).getDIDLocationISO()
                ), true, true);
                break;
			case R.id.voicemail_checkbox:
                getMainActivity().openFragment(Constants.MENU_VOICEMAIL);
                break;
		}
	}

	@Override
	public boolean onBackPressed()
    {
        if(hasChanged()) {
            alertSave();
            return true;
        }
        else
            return false;
	}
	
	@Override
	public String getTitle()
	{
		return getString(R.string.title_forward_numbers);
	}

    /**
     * Null is ignored; adding the same listener twice makes it fire twice.
     */
    public void addRefresher(SMSPackRefresher ref) {
        if(ref != null) refreshers.add(ref);
    }

    /**
     * Removes one registration of the listener; nulls are ignored.
     */
    public void removeRefresher(SMSPackRefresher ref) {
        if(ref != null) refreshers.remove(ref);
    }

    /**
     * Re-enables the same inputs that onCreateView disables when offline.
     */
    @Override
    public void onReconnected() {
        super.onReconnected();
        numEt.setEnabled(true);
        mEdtxPhoneName.setEnabled(true);
        okButton.setEnabled(true);
    }

    /**
     * Blocks edits and saving while offline, matching the check in onCreateView.
     */
    @Override
    public void onDisconnected() {
        super.onDisconnected();
        numEt.setEnabled(false);
        mEdtxPhoneName.setEnabled(false);
        okButton.setEnabled(false);
    }
}
