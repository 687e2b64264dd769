/*
 * Lists the user's packages that can show SMS and opens SMSConversationsListFragment for the
 * tapped one. initPackageAdapter filters and sorts a copy of the user's packages and builds the
 * adapter. It also shows the compose button, used here as a mark-all-read action, only when unread
 * rows exist. It runs on view creation, after a package refresh, after marking all as read, and on
 * every onSMSUpdated between onResume and onPause, the span in which the fragment listens to
 * SMSManager.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.interfaces.ListLoadAware;
import com.tallerex.mobile.widgets.SMSPackagesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SMSMyNumbersListFragment extends SecondaryFragment implements View.OnClickListener, SMSManager.SMSListener, ListLoadAware {

    private ListView mListView;
    private SMSPackagesAdapter mAdapter;
    /**
     * Filtered copy of the user's packages; positions match adapter rows and click tags.
     */
    private List<com.tallerex.mobile.data.models.userinfo.Package> mItems;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_sms_my_nums_list, null);
        mListView = (ListView) mRootElement.findViewById(R.id.subscription_list_view);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        ((ImageButton)mRootElement.findViewById(R.id.compose_button)).setImageResource(R.drawable.ic_messages_read_new);
        mRootElement.findViewById(R.id.compose_button).setOnClickListener(this);

        initPackageAdapter();

        getMainActivity().getAnaliticsManager().trackEvent("Subscriptions List");
        return mRootElement;
    }

    private void initPackageAdapter(){
        // Copying into a new ArrayList keeps removals off the user info's own list.
        mItems = new ArrayList<>(getMainActivity().getUserInfo().getPackages());
        List<com.tallerex.mobile.data.models.userinfo.Package> toRemove = new ArrayList<>();
        // Removals are collected and applied after the loop, because removing from mItems while
        // iterating over it would throw ConcurrentModificationException.
        for(com.tallerex.mobile.data.models.userinfo.Package pack : mItems){
            if(pack.getProduct().get(0).getDID() == null || pack.getProduct().get(0).getDID().isEmpty()){
                toRemove.add(pack);
            }else {
                // A package without SMS support or an enabled incoming SMS feature is still kept
                // if any stored message has its DID as sender or recipient; an unsupported package
                // with two old messages stays listed, while one with none is dropped.
                if ((!pack.getIsSmsSupported() || pack.getIncomingSMSFeature() == null || !pack.getIncomingSMSFeature().getIsEnabled()) && Select.from(SMSMessage.class).where("FromN=" + pack.getProduct().get(0).getDID() + " OR ToN=" + pack.getProduct().get(0).getDID()).count() == 0) {
                    toRemove.add(pack);
                }
            }
        }
        mItems.removeAll(toRemove);
        Collections.sort(mItems, new PackageComparator());
        mAdapter = new SMSPackagesAdapter(getMainActivity(), mItems, this);
        mListView.setAdapter(mAdapter);
        mAdapter.setGeneralClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();

                SMSConversationsListFragment f = new SMSConversationsListFragment();
                // Hands over the tapped package, which the next screen reads when its view is
                // created.
                f.setPack(mItems.get(position));
                getMainActivity().openFragment(f);
            }
        });
        // Counts Direction 0 rows not yet read; the button is hidden when there are none.
        if (Select.from(SMSMessage.class).where("Direction='0' AND IsRead='false'").count() > 0){//if there are unread SMSs
            mRootElement.findViewById(R.id.compose_button).setVisibility(View.VISIBLE);

        }else{
            mRootElement.findViewById(R.id.compose_button).setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewPushed(View v) {
        final View vcompose = mRootElement.findViewById(R.id.compose_button);
        View vfirst = v;

        //init showcase
        if (Prefs.getBoolean("SHOWCASE_SMS_READ_UNSEEN", true)){
            if (vcompose.getVisibility() == View.VISIBLE) {
                getMainActivity().addTour(R.string.showcase_sms_read, vcompose, true, false);
                getMainActivity().addTour(R.string.showcase_sms_pack, vfirst, false, false);
                getMainActivity().showShow();
            }else{
                getMainActivity().showSingle(R.string.showcase_sms_pack, vfirst, false, false);
            }
            Prefs.save("SHOWCASE_SMS_READ_UNSEEN", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Prefs.getBoolean("PREFS_NEED_REFRESH_PACKAGES", false)){
            refreshPackages();
        }
        SMSManager.addSMSListener(this);
    }
    private void refreshPackages(){
        // This screen shows the loading dialog itself, and the refresh callback hides it again.
        getMainActivity().showTransparrentDialog();
        getMainActivity().getBalanceDelegate().refreshBalance(new Runnable() {
            @Override
            public void run() {
                Prefs.save("PREFS_NEED_REFRESH_PACKAGES", false);
                getMainActivity().hideTransparrentDialog();
                initPackageAdapter();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        SMSManager.removeSMSListener(this);

    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.compose_button:
                //mark read
                showMarkReadAlert( );
                break;
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
        }
    }

    private void showMarkReadAlert( ){
        AlertDialog.Builder alert = new AlertDialog.Builder(getMainActivity());
        alert.setMessage(R.string.sms_mark_as_read_alert);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().showTransparrentDialog();
                // After SMSManager finishes, the list is rebuilt so the button's visibility and
                // the order update, and the badge is refreshed.
                SMSManager.markAllAsRead(new Runnable() {
                    @Override
                    public void run() {
                        initPackageAdapter();
                        mAdapter.notifyDataSetChanged();
                        getMainActivity().refreshBadge();
                        getMainActivity().hideTransparrentDialog();
                    }
                });
            }
        });
        // With a null listener, Cancel only dismisses the dialog.
        alert.setNegativeButton(R.string.cancel_lower, null);
        alert.show();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_subs_list);
    }

    @Override
    public void onSMSUpdated(String number) {
        // Rebuilds on an update for any number, since a change may affect filtering, order or the
        // unread button.
        initPackageAdapter();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSMSStartedUpdating(String number) {
    }

    /**
     * Orders packages by the last SMS time stored in Prefs under "PREFS_LAST_SMS_TIME" plus the
     * DID, latest first. The strings compare lexically, and any exception, such as a package with
     * no product, makes the pair equal.
     */
    private class PackageComparator implements Comparator<com.tallerex.mobile.data.models.userinfo.Package>{

        @Override
        public int compare(com.tallerex.mobile.data.models.userinfo.Package pack1,
                           com.tallerex.mobile.data.models.userinfo.Package pack2) {
            try {
                String lastDate2 = Prefs.getString("PREFS_LAST_SMS_TIME" + pack2.getProduct().get(0).getDID(), "");
                String lastDate1 = Prefs.getString("PREFS_LAST_SMS_TIME" + pack1.getProduct().get(0).getDID(), "");
                return lastDate2.compareTo(lastDate1);
            }
            catch (Exception e){
                e.printStackTrace();
                return 0;
            }
        }
    }
}
