package com.tallerex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.secondary_container);
    }

    @Test
    public void probe() throws Exception {
        MainActivity main = signIn("cid@example.com", "secret1");
        String did = server.state.packages.isEmpty() ? null : null;
        String id = server.grantNumber("cid@example.com", "USA");
        did = server.state.pkg(id).did;
        System.out.println("PROBE did=" + did);
        main.openFragment(1030);
        idle(1500);
        Fragment f = top(main);
        System.out.println("PROBE top=" + f);
        ListView list = f.getView().findViewById(R.id.callers_list_view);
        System.out.println("PROBE count=" + list.getAdapter().getCount() + " children=" + list.getChildCount());
        list.getChildAt(1).findViewById(R.id.row_container).performClick();
        idle(1500);
        System.out.println("PROBE override=" + server.state.account("cid@example.com").callerIdOverride + " pref=" + Prefs.getString("PREFS_DEFAULT_CALLER_ID"));
        System.out.println("PROBE dialog=" + ShadowAlertDialog.getLatestAlertDialog());
    }
}
