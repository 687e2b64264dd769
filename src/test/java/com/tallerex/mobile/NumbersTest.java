package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 manage numbers, J13 forwarding, J14 auto-attendant, J15 voicemail. */
public class NumbersTest extends AppTestSupport {

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.secondary_container);
    }

    private static MainActivity owner(String email) throws Exception {
        MainActivity main = signIn(email, "secret1");
        server.grantNumber(email, "USA");
        main.refreshBalance();
        waitFor(() -> !main.isRetrievingUserData());
        idle(300);
        return main;
    }

    @Test
    public void probe() throws Exception {
        MainActivity main = owner("n12@example.com");
        State.Pkg p = server.state.packagesOf(server.state.account("n12@example.com")).get(0);
        main.openFragment(2000);
        idle(500);
        System.out.println("PROBE top=" + top(main));
        ListView list = top(main).getView().findViewById(R.id.subscription_list_view);
        System.out.println("PROBE count=" + list.getAdapter().getCount() + " children=" + list.getChildCount());
        list.getChildAt(0).findViewById(R.id.btn_details).performClick();
        idle(500);
        System.out.println("PROBE top=" + top(main));
        View v = top(main).getView();
        System.out.println("PROBE unsubs vis=" + v.findViewById(R.id.btn_unsubs).getVisibility() + " info=" + ((TextView) v.findViewById(R.id.txtv_pay_info)).getText());
        v.findViewById(R.id.btn_unsubs).performClick();
        idle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1500);
        System.out.println("PROBE final=" + p.finalDate + " exp=" + p.expiration);
        System.out.println("PROBE dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " toast=" + ShadowToast.getTextOfLatestToast());
    }
}
