/*
 * Builds a support screen that shows a report from the activity's support info manager. Two
 * checkboxes are bound to Prefs flags for resolving photos and names, both defaulting to true.
 * Buttons go back, open the logs through DebugManager, or ask for confirmation before deleting
 * local rows. From this fragment the delete dialog is only ever opened for the SMSMessage table.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.reactiveandroid.query.Delete;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.DebugManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.PriceLevel;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.data.models.userinfo.VoiceMailFeature;

public class SupportInfoFragment extends SecondaryFragment implements View.OnClickListener {
	
	/**
	 * Holds the full support report, set once in onCreateView.
	 */
	private TextView mTxtvInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_support_info, null);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_send_logs).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_flush_sms).setOnClickListener(this);
		mTxtvInfo = (TextView) mRootElement.findViewById(R.id.txtv_info);
		
		((CheckBox) mRootElement.findViewById(R.id.photos_checkbox)).
			setChecked(Prefs.getBoolean("PREFS_RESOLVE_PHOTOS", true));
		((CheckBox) mRootElement.findViewById(R.id.photos_checkbox)).
			setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written to Prefs at once; the initial state uses the same key
				// with a default of true, so an unset flag shows as checked.
				Prefs.save("PREFS_RESOLVE_PHOTOS", isChecked);
				
			}
		});
		((CheckBox) mRootElement.findViewById(R.id.names_checkbox)).
			setChecked(Prefs.getBoolean("PREFS_RESOLVE_NAMES", true));
		((CheckBox) mRootElement.findViewById(R.id.names_checkbox)).
			setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.save("PREFS_RESOLVE_NAMES", isChecked);
				
			}
		});
		
		getMainActivity().getAnaliticsManager().trackEvent("Support Information");

		// The report is loaded before getFullReport is read, so the text shows data from this
		// load.
		getMainActivity().getSupportInfoManager().load(getMainActivity(), true);
		mTxtvInfo.setText(getMainActivity().getSupportInfoManager().getFullReport());
		return mRootElement;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().popFragments();
			break;
			
		case R.id.btn_send_logs:
			DebugManager.openLogs(getMainActivity());
			break;
			
		case R.id.btn_flush_sms:
			// This is the only call to showDeletePopup here, so the all-tables branch is not
			// reached from this screen.
			showDeletePopup(SMSMessage.class);
			break;	
		}
	}
	
	// A null class clears every local table and recreates the activity.
	private void showDeletePopup(final Class what) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(what==null){
					// Seven model tables are emptied one after another, then the activity is
					// recreated so its screens are rebuilt without the deleted data.
					Delete.from(UserInfo.class).execute();
					Delete.from(Product.class).execute();
					Delete.from(Package.class).execute();
					Delete.from(PriceLevel.class).execute();
					Delete.from(VoiceMailFeature.class).execute();
					Delete.from(Call.class).execute();
					Delete.from(SMSMessage.class).execute();
					getMainActivity().recreate();
				}else{
					try {
						// With a single class, only that table is cleared and the activity is left
						// as it is.
						Delete.from(what).execute();
					}catch(Exception e){
					}
				}
				
			}

			      
		});
		builder.setTitle("ATTENTION!");
		// A null listener means Cancel just dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		// The wording follows the same null test as the delete: for SMSMessage the question ends
		// with "all SMSMessage data?", while null asks about the whole local database.
		builder.setMessage("Are you sure you want to clear " + 
				(what==null?"the local Telvora database?":("all "+what.getSimpleName() + " data?"))
				+" This will not delete the data in our servers.");
		builder.show();
	}

	@Override
	public String getTitle() {
		return getString(R.string.support_info_title);
	}
}
