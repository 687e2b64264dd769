/*
 * Shows the auto-attendant setup for one package: resuming loads the attendant feature from the
 * API, stores it on the package and ticks the checkbox, then loads the extensions and paints each
 * keypad cell with its description, divert target and active state. buttonsMap turns an extension
 * number into a cell's view id and is filled in onCreateView before anything reads it. Changing
 * the checkbox asks the server to switch the attendant on or off, then runs a diagonal fade over
 * the cells, and onWaveEnded hides them when it is off. needEnableRemote decides whether a
 * checkbox change is sent to the server. Tapping a cell or its plus control opens
 * ExtensionFragment for that number.
 */
package com.tallerex.mobile.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.Extension;
import com.tallerex.mobile.data.models.userinfo.AAMFeature;
import com.tallerex.mobile.interfaces.ExtensionPlusClickListener;
import com.tallerex.mobile.interfaces.WaveAware;
import com.tallerex.mobile.views.AutofadingRelativeLayout;
import com.tallerex.mobile.views.ExtensionView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "SetTextI18n", "InflateParams" })
public class AttendantFragment extends SecondaryFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WaveAware, ExtensionPlusClickListener {

	private CheckBox							useAttendantBox;
	// Filled by initButtonMap; onClick matches a tapped view against its values, and
	// initCellStates and onPlusClicked look up cells by its keys.
	private Map <Integer, Integer>				buttonsMap = new HashMap<Integer, Integer>();
	// Cache of loaded extensions keyed by extension number; a reload updates an existing entry in
	// place instead of replacing it.
	private Map <Integer, Extension>			extensions = new HashMap<Integer, Extension>();
	private com.tallerex.mobile.data.models.userinfo.Package 	pack;
	private View								attContainer;
	private Button								recordButton;
	// Stays false until the feature state is loaded, so setting the checkbox from the server does
	// not echo back as an enable request; it is also false while a request is running, so the
	// revert in onFailure is applied only on screen.
	private boolean								needEnableRemote = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mRootElement =  inflater.inflate(R.layout.frgm_attendant, null);
		
		// Must run before the loop below, which walks the map's keys.
		initButtonMap();
		
		for(Integer i : buttonsMap.keySet()) {

			ExtensionView ab = (ExtensionView)mRootElement.findViewById(buttonsMap.get(i));
			ab.setOnClickListener(this);
			ab.setPlusListener(this);

		}
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		
		attContainer = mRootElement.findViewById(R.id.attendant_container);
		useAttendantBox = (CheckBox)(mRootElement.findViewById(R.id.use_attendant_box));
		useAttendantBox.setOnCheckedChangeListener(this);
		
		
		
		recordButton = (Button)mRootElement.findViewById(R.id.create_menu_button);
		recordButton.setOnClickListener(this);
		
		AutofadingRelativeLayout defView = (AutofadingRelativeLayout)mRootElement.findViewById(R.id.btn_def);
		
		// Only the default cell reports the end of the wave; in fadeWave it has the largest delay,
		// (2+3)*100 = 500 ms, so it starts last.
		defView.setWaveListener(this);
		
		return mRootElement;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// pack must be set through setPack before the fragment resumes; otherwise nothing is
		// loaded and the cells keep their layout state.
		if(pack != null) {
			
			( (TextView)mRootElement.findViewById(R.id.title_tv) )
				.setText("+" + pack.getProduct().get(0).getDID());
			
			
			mRootElement.findViewById(R.id.attendant_inner_progbar).setVisibility(View.VISIBLE);
			
			// The extensions are requested only after this response parses, so their cells are
			// painted after the checkbox state is known.
			getMainActivity().getApiClient().getExtensionsFeature(pack.getPackageRegistrationID(), new AsyncHttpResponseHandler() {

				public void onSuccess(int urlId, String content) {
					super.onSuccess(urlId, content);

					mRootElement.findViewById(R.id.attendant_inner_progbar).setVisibility(View.GONE);
					
					try {
						
						// Each key is required: if one is missing, getString or getBoolean throws,
						// the catch logs it, and the extensions are never loaded.
						AAMFeature aam = new AAMFeature();
						JSONObject jobj = new JSONObject(content);
						
						aam.setAutoAttendantMenuPath(jobj.getString("AutoAttendantMenuPath"));
						aam.setFeatureName(jobj.getString("FeatureName"));
						aam.setIsEnabled(jobj.getBoolean("IsEnabled"));
						
						pack.setAamFeature(aam);
						pack.save();
						
						// Done while needEnableRemote is still false, so the resulting
						// onCheckedChanged only shows or hides cells and sends nothing.
						useAttendantBox.setChecked(aam.getIsEnabled());
						
						needEnableRemote = true;
						
						getExtensions();
						
					} catch(Exception e) {
						Log.i("GETEXTENSIONFEATURE", "failed parsing: " + content);
					}
					
				}
				
				

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					mRootElement.findViewById(R.id.attendant_inner_progbar).setVisibility(View.GONE);
				}
				
			});
		}
		
	}
	
	private void getExtensions() {
		
		
			// Each array item is parsed in its own try block, so one bad entry is skipped and the
			// others are still stored.
			getMainActivity().getApiClient().getExtensions(pack.getPackageRegistrationID(), new AsyncHttpResponseHandler() {
				public void onSuccess(int urlId, String content) {
					super.onSuccess(urlId, content);
					Log.i("GETEXT", "content: " + content);
					try {
						
						JSONArray jarr = new JSONArray(content);
						
						for(int i = 0; i < jarr.length(); i++) {
							
							try {
								JSONObject jobj = jarr.getJSONObject(i);
								Integer number = jobj.getInt("Number");
								if(number != null) {
									Extension ext = extensions.get(number);
									// Keeps an existing object so that a reload overwrites its
									// fields.
									if(ext == null)
										ext = new Extension();
									
									ext.setNumber(number);
									ext.setPackRegId(pack.getPackageRegistrationID());
									
									ext.setActive(jobj.getInt("Active"));
									ext.setDescription(jobj.getString("Description"));
									ext.setDidPoolId(jobj.getString("DidPoolId"));
									ext.setDirectToVM(jobj.getInt("DirectToVM"));
									ext.setDivert(jobj.getString("Divert"));
									
									extensions.put(number, ext);
								
								}
							} catch(Exception e) {
								Log.i("GETEXT", "parsing error content: " + content);
								
							}
						}
						
						initCellStates();
					} catch (Exception e) {
						// Runs even when the whole array fails to parse, so the cells show
						// whatever was cached from an earlier load.
						initCellStates();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Log.i("GETEXT", "failure content: " + content);
				}
			});
		
	}
	
	private void initCellStates() {
		
		// Key -1 is the default cell; it is always turned on, and its number shows the first
		// product's divert.
		AutofadingRelativeLayout defAB = (AutofadingRelativeLayout)mRootElement.findViewById(buttonsMap.get(-1));
		
		if(defAB != null) {
			if(!defAB.isEnabledExtension())
				defAB.startBgFade(true);
			
			TextView nameTv = ( (TextView)defAB.findViewById(R.id.number_ext) );
			
			nameTv.setText("+" + pack.getProduct().get(0).getDivert());
		}
		
		
		
		
		if (extensions != null && !extensions.isEmpty()) {
			for(Integer i :  extensions.keySet()) {
				Extension ext = extensions.get(i);
				
				AutofadingRelativeLayout ab = (AutofadingRelativeLayout)mRootElement.findViewById(buttonsMap.get(ext.getNumber()));
				
				TextView nameTv = ( (TextView)ab.findViewById(R.id.name_ext) );
				nameTv.setText(ext.getDescription());
	
				TextView divert = ( (TextView)ab.findViewById(R.id.number_ext) );
				// A DirectToVM value of 1 shows the voicemail label in place of the divert number.
				divert.setText( (ext.getDirectToVM() == 1) ? getString(R.string.title_voicemail) : "+" + ext.getDivert() );


				
				// startBgFade is called only when the cell's state differs from Active, so cells
				// that already match are not animated again.
				if(ext.getActive() == 1) {
					if(!ab.isEnabledExtension())
						ab.startBgFade(true);
				} else if(ab.isEnabledExtension()) 
					ab.startBgFade(false);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {	
		super.onPause();
	}

	private void fadeWave(final boolean is) {
		
	    // Three columns of four cells; the delay (i+j)*100 ms makes a diagonal wave, so btn_1
	    // starts at 0 ms, btn_5 at 200 ms and btn_def at 500 ms.
	    int[][] allIds = {{R.id.btn_1, R.id.btn_4, R.id.btn_7, R.id.btn_empty}, {R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_0}, {R.id.btn_3, R.id.btn_6, R.id.btn_9, R.id.btn_def}};

	    final int pause = 100; 
	    
	    for(int i = 0; i < 3; ++i)
	        for(int j = 0; j < 4; ++j) {
	        	final View v = mRootElement.findViewById(allIds[i][j]);

	            // Cells that are not an AutofadingRelativeLayout, such as a plain filler cell, are
	            // skipped.
	            if(v instanceof AutofadingRelativeLayout) {
	                v.postDelayed(new Runnable() {
	                    public void run () {
	                        ((AutofadingRelativeLayout)v).fade(is);
	                    }
	                }, (i+j)*pause);
	            }
	        }
	}
	
	@Override
	public String getTitle() {
		return getActivity().getResources().getString(R.string.attendant_title);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
			case R.id.back_view:
				getMainActivity().popFragments();
			break;
			
			case R.id.create_menu_button:
				RecordAAMFragment ff = new RecordAAMFragment();
				ff.setPack(pack);
				getMainActivity().openFragment(ff);
			break;
			
			default:
				// Any other view whose id is a cell id in buttonsMap opens that extension's
				// settings.
				if(buttonsMap != null) {
					if(!buttonsMap.isEmpty() && buttonsMap.containsValue(v.getId())) {
						
						openExtensionFragment( (ExtensionView) v);
					}
				}
			break;
		
		
		}
	}
	
	private void openExtensionFragment(ExtensionView v) {
		
		ExtensionFragment ff = new ExtensionFragment();
		
		ff.setNumber(v.getNumber());
		// The extension can be null if the list has not loaded yet or has no entry for this
		// number.
		ff.setExtension(extensions.get(v.getNumber()));
		ff.setPack(pack);
		// Only the default cell, number -1, has a negative number.
		ff.setIsDefault(v.getNumber() < 0);
		
		getMainActivity().openFragment(ff);
		
	}
	
	private void toggleExtensionView(final ExtensionView v, String title, String number, boolean isOn, boolean same) {
		
		final Extension ext = extensions.get(v.getNumber());

		if(!same && ext != null) {
			
			ext.setActive(0);
			
			v.startWaiting();
			
			getMainActivity().getApiClient().updateExtension(ext, new AsyncHttpResponseHandler() {
				
				public void onSuccess(int urlId, String content) {
					super.onSuccess(urlId, content);
					
					Log.i("INSERTEXT", "content: " + content);
					
					getMainActivity().getApiClient().resetTimeout();
					
					v.startBgFade(false);

					v.stopWaiting();

				}
				
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					
					Log.i("INSERTEXT", "content: " + content);
					getMainActivity().getApiClient().resetTimeout();
					
					v.stopWaiting();
				}
			});
			
		}
		
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	
	/*
	 * Set visibility attendant button by state 'use_attendant_box'
	 */
	@Override
	public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
		
		if(v.getId() == R.id.use_attendant_box) {
			
			if(needEnableRemote)
			{
				// Cleared before the request, so the setChecked call in onFailure takes the local
				// branch below instead of sending a second request.
				needEnableRemote = false;
				getMainActivity().showTransparrentDialog();
				getMainActivity().getApiClient().enableAAM(pack.getPackageRegistrationID(), isChecked, new AsyncHttpResponseHandler() {
					
					public void onSuccess(int urlId, String content) {
						super.onSuccess(urlId, content);
						getMainActivity().hideTransparrentDialog();
						
						if(isChecked) {
							attContainer.setVisibility(View.VISIBLE);
							recordButton.setVisibility(View.VISIBLE);
							
							// Cells are set to transparent first, so the wave fades them in from
							// nothing.
							for(Integer i : buttonsMap.keySet())
								mRootElement.findViewById(buttonsMap.get(i)).setAlpha(0);
							
							fadeWave(true);
						} else {
							fadeWave(false);
						}
						
						needEnableRemote = true;
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						getMainActivity().hideTransparrentDialog();
						// Puts the checkbox back to its state before the failed change.
						useAttendantBox.setChecked(!isChecked);
						
						needEnableRemote = true;
					}
				});
			} else {
				
				// A change made while no request is running only updates the cells on screen.
				needEnableRemote = true;
				
				if(isChecked) {
					attContainer.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.VISIBLE);
					
					for(Integer i : buttonsMap.keySet())
						mRootElement.findViewById(buttonsMap.get(i)).setAlpha(0);
					
					fadeWave(true);
				} else {
					fadeWave(false);
				}
			}

		}
	}
	
	/*
	 * Finish wave animation and hide attendant buttons if need
	 * 
	 */
	@Override
	public void onWaveEnded() {
		// Runs after the last cell has finished fading; cells are hidden only if the box is still
		// unchecked, so ticking it again during the wave keeps them shown.
		if(!useAttendantBox.isChecked()) {
			attContainer.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
		}
	}
	
	private void initButtonMap() {
		
		buttonsMap.clear();
		
		// The order sets the keys: index i+1 maps btn_def to -1, btn_0 to 0 and btn_9 to 9.
		final Integer[] allIds = new Integer[]{R.id.btn_def, R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
	    
	    // key -1 is the default button, keys 0..9 the digit buttons
	    for(int i = -1; i < allIds.length - 1; ++i)
	    	buttonsMap.put(i, allIds[i + 1]);
	}

	public com.tallerex.mobile.data.models.userinfo.Package getPack() {
		return pack;
	}

	public void setPack(com.tallerex.mobile.data.models.userinfo.Package pack) {
		this.pack = pack;
	}

	@Override
	public void onPlusClicked(Integer number) {
		// number is an extension number from -1 to 9, which buttonsMap turns into the cell's view
		// id.
		openExtensionFragment( (ExtensionView)(mRootElement.findViewById(buttonsMap.get(number))) );
	}

}
