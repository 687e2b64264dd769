// Stands in for Facebook Login (LoginManager plus the Graph "me" request for id, name and e-mail): the identity is set for the run in the system properties tallerex.fb.id / tallerex.fb.email / tallerex.fb.name; without an id or e-mail the login is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LoginManager {

    public interface Callback {
        void onSuccess(String id, String email, String name);

        void onCancel();
    }

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * Answers on the main thread, after the caller returns, as the real login dialog does.
     */
    public void logIn(Activity activity, final Callback callback) {
        final String id = System.getProperty("tallerex.fb.id", "");
        final String email = System.getProperty("tallerex.fb.email", "");
        final String name = System.getProperty("tallerex.fb.name", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (id.isEmpty() || email.isEmpty()) callback.onCancel();
                else callback.onSuccess(id, email, name);
            }
        });
    }
}
