/*
 * Crash handler that opens ErrorActivity in a new task, then passes the exception on to the
 * previous default handler so normal crash handling still runs.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.content.Intent;

import com.tallerex.mobile.activities.ErrorActivity;

public class DefExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context mContext;

	public DefExceptionHandler(Context ctx) {
		mContext = ctx;
        // The default handler present at construction is the one chained to.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		if(mContext == null)
			return;

		Intent intent = new Intent(mContext, ErrorActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

		defaultUEH.uncaughtException(thread, ex);
	}

}
