/*
 * Tracks connectivity from system broadcasts in one static flag and tells registered
 * `NetworkAware` listeners only when it changes. A listener added later is told the current state
 * at once, if a state is known. Listeners that are not resumed and alive are skipped.
 */
package com.tallerex.mobile.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallerex.mobile.interfaces.NetworkAware;
import com.tallerex.mobile.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class TallerexNetworkStateReceiver extends BroadcastReceiver {
    
	/**
	 * Null until the first broadcast, meaning the state is not known yet.
	 */
	private static Boolean connected;
	private static List<NetworkAware> listeners = new ArrayList<NetworkAware>();
	
	@Override
    public void onReceive(final Context context, final Intent intent) {
  
		Boolean con = NetUtils.isNetworkAvailable(context);
		// Notifies only on a change; the first broadcast always counts as one, since the stored
		// state starts null.
		if (connected != con) {
			connected = con;
			notifyStateToAll();
		}
    }
    
    private void notifyStateToAll() {
        for (NetworkAware listener : listeners)
            notifyState(listener);
    }
    
    private static void notifyState(NetworkAware listener) {
        if (connected == null || listener == null)
            return;

        // A listener paused during a change misses it and is not told again later.
        if (listener.isResumedAndAlive())
        	listener.networkAvailableChanged(connected);
    }

    public static void addListener(NetworkAware l) {
        // No duplicate check, so a listener added twice is notified twice.
        listeners.add(l);
        notifyState(l);
    }

    public static void removeListener(NetworkAware l) {
    	try {
            listeners.remove(l);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
