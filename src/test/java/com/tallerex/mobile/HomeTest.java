package com.tallerex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.mobile.activities.MainActivity;

import org.junit.Test;

public class HomeTest extends AppTestSupport {

    @Test
    public void probe() throws Exception {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf(tm).setLine1Number("+12025550123");
        MainActivity main = signIn("probe@example.com", "secret1");
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        EditText phone = main.findViewById(R.id.phoneNumberEditText);
        System.out.println("PHONE [" + phone.getText() + "]");
        for (char ch : "447700900123".toCharArray()) main.findViewById(main.getResources().getIdentifier("btn_" + ch, "id", main.getPackageName())).performClick();
        idle(1500);
        System.out.println("PRICE [" + ((TextView) main.findViewById(R.id.txtv_out_price)).getText() + "]");
        main.findViewById(R.id.btn_call).performClick();
        idle(2000);
        Intent i;
        while ((i = nextStarted()) != null) System.out.println("STARTED " + i + " " + i.getData());
        System.out.println("REQ " + server.state.callRequests.size());
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + (d == null ? null : shadowOf(d).getMessage()));
        System.out.println("PRICE [" + ((TextView) main.findViewById(R.id.txtv_out_price)).getText() + "]");
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
