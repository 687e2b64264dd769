/*
 * Geocodes city names from six buttons and shows a pair of them on two side-by-side maps. Each
 * button's tag is a city name; a tap resolves it on a background task and adds the result to list.
 * When two addresses are collected, the first is marked on the left map and the second on the
 * right, and the info text reads "first to second". A tap while a pair is already present clears
 * the maps, the text and the list, then starts a new pair. The maps arrive asynchronously in
 * onResume, and camera changes show an arrow once a pair exists.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallerex.mobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity{
	GoogleMap map1;
	GoogleMap map2;

	Geocoder coder;

	Button bt1,bt2,bt3,bt4,bt5,bt6;
	View arrow;
	
	MapFragment mapFragment1;
	MapFragment mapFragment2;
	
	/**
	 * Example: tap A gives [A] and the text "A to "; tap B gives [A, B], both maps animate and the
	 * text reads "A to B"; tap C clears everything first, giving [C]. The tag must be a String.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(list.size()>=2) clearList();
			new KickTask().execute((String)v.getTag());
		}
	};
	
	/**
	 * Shared by both maps, so the arrow appears after either camera moves, including the moves
	 * started by animateCamera in kick, but only once the pair is complete.
	 */
	GoogleMap.OnCameraChangeListener camlistener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			if(list.size()>=2) showArrow();
		}
	};
	
	/**
	 * Geocoded addresses for the current pair, in tap order; index 0 goes to map1 and index 1 to
	 * map2.
	 */
	List<Address> list = new ArrayList<Address>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_test);
		
		coder = new Geocoder(this);	
		
		arrow = findViewById(R.id.arrow);
		bt1 = (Button) findViewById(R.id.button1);	
		bt2 = (Button) findViewById(R.id.button2);
		bt3 = (Button) findViewById(R.id.button3);
		bt4 = (Button) findViewById(R.id.button4);
		bt5 = (Button) findViewById(R.id.button5);
		bt6 = (Button) findViewById(R.id.button6);
		
		bt1.setOnClickListener(ocl);
		bt2.setOnClickListener(ocl);
		bt3.setOnClickListener(ocl);
		bt4.setOnClickListener(ocl);
		bt5.setOnClickListener(ocl);
		bt6.setOnClickListener(ocl);
		
		mapFragment1 = new MapFragment();
		mapFragment2 = new MapFragment();
		
		getFragmentManager().beginTransaction().add(R.id.map_container1, mapFragment1).commit();
		getFragmentManager().beginTransaction().add(R.id.map_container2, mapFragment2).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// map1's right padding of 120 and map2's left padding of 120 move each map's visible
		// centre away from the inner edge, and the top padding of 170 moves both down.
		mapFragment1.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap readyMap) {
				map1 = readyMap;
				map1.getUiSettings().setZoomControlsEnabled(false);
				map1.setOnCameraChangeListener(camlistener);
				map1.setPadding(0, 170, 120, 0);
			}
			
		});

		mapFragment2.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap readyMap) {
				map2 = readyMap;
				map2.getUiSettings().setZoomControlsEnabled(false);
				map2.setOnCameraChangeListener(camlistener);
				map2.setPadding(120, 170, 0, 0);
			}

		});
	}
	/**
	 * Returns without effect when the map is not ready yet, so the pair can show on one map only.
	 * The zoom is fixed at 3.5.
	 */
	private void kick(GoogleMap map, Address add) {
		if(map==null) return;
		LatLng ll = new LatLng(add.getLatitude(), add.getLongitude());
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ll, 3.5f);
		// The marker style depends on which map is used: the first city gets marker_tallerex and the
		// second gets marker_person.
		if(map.equals(map1)) map.addMarker(new MarkerOptions().position(ll).title(add.getFeatureName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_tallerex)));
		else map.addMarker(new MarkerOptions().position(ll).title(add.getFeatureName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_person)));
		map.animateCamera(cu);
	}
	
	/**
	 * Resets every piece of pair state: the info text, the arrow, the markers on both maps and the
	 * collected addresses.
	 */
	private void clearList() {
		((TextView)findViewById(R.id.infotv)).setText("");
		hideArrow();
		
		if(map1!=null) map1.clear();
		if(map2!=null) map2.clear();
		list.clear();
	}
	
	private void hideArrow() {
		Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeAnim.setDuration(200);
		arrow.setVisibility(View.INVISIBLE);
		arrow.startAnimation(fadeAnim);
	}
	
	private void showArrow() {
		Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeAnim.setDuration(400);
		arrow.setVisibility(View.VISIBLE);
		arrow.startAnimation(fadeAnim);
	}
	
	/**
	 * A null address means the lookup failed or found nothing; this also throws away a first city
	 * already collected, so the user must pick both again.
	 */
	private void addAddress(Address address) {
		if(address==null) {toggleProgbar(View.INVISIBLE);clearList();return;}
		list.add(address);
		String s = list.get(0).getFeatureName() + " to ";
		if(list.size()>=2) {
			toggleProgbar(View.INVISIBLE);
			kick(map1, list.get(0));
			kick(map2, list.get(1));
			s += list.get(1).getFeatureName();
		}
		((TextView)findViewById(R.id.infotv)).setText(s);
	}
	
	/**
	 * Posts to the UI thread because doInBackground calls it from a worker thread.
	 */
	private void toggleProgbar(final int visi) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.progbar).setVisibility(visi);
			}
		});
	}
	
	/**
	 * Asks the geocoder for at most one match and returns null when there is none. The feature
	 * name is overwritten with the query text, so markers and the info text show the tapped name.
	 */
	private Address resolve(String city) throws IOException {
		List<Address> addresses = coder.getFromLocationName(city, 1); // Only retrieve 1 address.   
		if(addresses==null || addresses.isEmpty()) return null;
		Address address = addresses.get(0);
		address.setFeatureName(city);
		Log.i("ADDRESS", address.getLatitude()+" " + address.getLongitude());
		return address;
	}
	
	/**
	 * Runs resolve off the main thread and hands the result to addAddress on the main thread; an
	 * IOException becomes null, which takes the reset path.
	 */
	class KickTask extends AsyncTask<String, Void, Address> {
		
		@Override
		protected Address doInBackground(String... city) {
			toggleProgbar(View.VISIBLE);
			try {
				return resolve(city[0]);
			} catch (IOException e) {e.printStackTrace();}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Address address) {
			super.onPostExecute(address);
			addAddress(address);
		}	
	}
}
