/*
 * Shows the conversations of one package's DID number, with one row per counterpart number and the
 * newest first. setPack must run before the view is created, because onCreateView reads pack to
 * build the title. onCreateView shows a transparent loading dialog. onResume asks SMSManager for
 * the DID's latest messages and registers this fragment as a listener; onSMSUpdated for that DID
 * then hides the dialog and rebuilds the list from stored SMSMessage rows. onPause unregisters the
 * listener, and a pending package refresh goes through refreshPackages, which also rebuilds the
 * list.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.interfaces.ListLoadAware;
import com.tallerex.mobile.widgets.SMSConversationsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SMSConversationsListFragment extends SecondaryFragment implements View.OnClickListener, SMSManager.SMSListener, ListLoadAware {

    private ListView mListView;
    /**
     * Package whose first product's DID is the number shown; setPack supplies it before display.
     */
    private com.tallerex.mobile.data.models.userinfo.Package pack;
    private SMSConversationsAdapter mAdapter;
    /**
     * Holds one entry per counterpart number, each with the newest receive time kept in mType;
     * positions match adapter rows and click tags.
     */
    private List<PhoneNumberItem> mItems;
    private View composeButton;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_sms_my_nums_list, null);
        mListView = (ListView) mRootElement.findViewById(R.id.subscription_list_view);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        composeButton = mRootElement.findViewById(R.id.compose_button);
        composeButton.setOnClickListener(this);
        // Compose starts dimmed and disabled while offline; onReconnected enables it again.
        if (!getMainActivity().checkConnection()){
            composeButton.setEnabled(false);
            composeButton.setAlpha(0.5f);
        }

        TextView titleTv = (TextView)mRootElement.findViewById(R.id.sms_title_tv);
        String freeText = pack.getProduct().get(0).getFreetext();
        // With no free-text label, the title is built from the DID. The DID is parsed with the
        // region code that App.iso3TOiso2 returns for the DID location and shown as "(+", the
        // country code, ") " and the national number; for example, country code 1 and national
        // number 5550100 give "(+1) 5550100".
        if(freeText == null || freeText.isEmpty()) {
            try {
                Phonenumber.PhoneNumber phone = PhoneNumberUtil.getInstance().parse(pack.getProduct().get(0).getDID(), App.iso3TOiso2(pack.getProduct().get(0).getDIDLocationISO()));
                String number = PhoneNumberUtil.getInstance().format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                number = phone.getNationalNumber() + "";
                freeText = "(+" + phone.getCountryCode() + ") " + number;
            }catch (Exception e){
                freeText = pack.getProduct().get(0).getDID();
            }
        }
        titleTv.setText(freeText);



        // The dialog stays up until onSMSUpdated or the refresh callback hides it.
        getMainActivity().showTransparrentDialog();

        getMainActivity().getAnaliticsManager().trackEvent("Subscriptions List");
        return mRootElement;
    }

    /**
     * Rebuilds mItems and a new adapter from the local database; returns early when no pack is
     * set.
     */
    private void initConversationsAdapter(){
        if (pack == null)
            return;

        mItems = new ArrayList<>();
        // Rows with Direction 0 addressed to this DID; the counterpart is the sender, FromN.
        List<SMSMessage> continuosMessages = Select.from(SMSMessage.class).where("Direction=" + 0 + " AND ToN=" + pack.getProduct().get(0).getDID()).fetch();

        for(SMSMessage msg : continuosMessages){
            PhoneNumberItem item = new PhoneNumberItem();
            item.setmPhone(msg.getFromN());
            // contains and indexOf rely on PhoneNumberItem equality, so merging repeated numbers
            // into one row depends on how it compares items; for a number seen at time t1 and
            // later at t2, the row keeps t2.
            if(!mItems.contains(item)){
                item.setmType(msg.getReceiveTime());
                mItems.add(item);
            } else {
                int index = mItems.indexOf(item);
                if(mItems.get(index).getmType().compareTo(msg.getReceiveTime()) < 0)
                    mItems.get(index).setmType(msg.getReceiveTime());
            }
        }
        // Rows with Direction 1 sent from this DID; the counterpart is the recipient, ToN, and
        // these merge into the same rows as above.
        List<SMSMessage> incomingMessages = Select.from(SMSMessage.class).where("Direction=" + 1 + " AND FromN=" + pack.getProduct().get(0).getDID()).fetch();
        for(SMSMessage msg : incomingMessages){
            PhoneNumberItem item = new PhoneNumberItem();
            item.setmPhone(msg.getToN());
            if(!mItems.contains(item)){
                item.setmType(msg.getReceiveTime());
                mItems.add(item);
            } else {
                int index = mItems.indexOf(item);
                if(mItems.get(index).getmType().compareTo(msg.getReceiveTime()) < 0)
                    mItems.get(index).setmType(msg.getReceiveTime());
            }
        }
        Collections.sort(mItems, new ConversationComparator());

        // The adapter gets this fragment as its ListLoadAware only when rows exist; an empty list
        // instead shows the compose showcase once, guarded by the preference flag.
        if (mItems.size() > 0) {
            mAdapter = new SMSConversationsAdapter(getMainActivity(), mItems, pack, this);
        } else {
            mAdapter = new SMSConversationsAdapter(getMainActivity(), mItems, pack, null);
            //init showcase
            if (Prefs.getBoolean("SHOWCASE_SMS_NEW_UNSEEN", true)){
                getMainActivity().showSingle(R.string.showcase_sms_new, mRootElement.findViewById(R.id.compose_button), true, false);
                Prefs.save("SHOWCASE_SMS_NEW_UNSEEN", false);
            }
        }
        mListView.setAdapter(mAdapter);
        mAdapter.setGeneralClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row view carries its position as its tag, which indexes mItems.
                int position = (Integer) view.getTag();



                SMSConversationFragment f = new SMSConversationFragment();
                f.setPack(pack);
                f.setBuddy(mItems.get(position));
                getMainActivity().openFragment(f);
            }
        });
    }

    @Override
    public void onViewPushed(final View v) {
        final View vcompose = mRootElement.findViewById(R.id.compose_button);
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (Prefs.getBoolean("SHOWCASE_SMS_NEW_UNSEEN", true)) {
                        if (vcompose.getVisibility() == View.VISIBLE) {
                            getMainActivity().addTour(R.string.showcase_sms_new, vcompose, true, false);
                            getMainActivity().addTour(R.string.showcase_sms_conv, v, false, false);
                            getMainActivity().showShow();
                        } else {
                            getMainActivity().showSingle(R.string.showcase_sms_conv, v, false, false);
                        }
                        Prefs.save("SHOWCASE_SMS_NEW_UNSEEN", false);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending package refresh rebuilds the list when the balance reload finishes.
        if (Prefs.getBoolean("PREFS_NEED_REFRESH_PACKAGES", false)){
            refreshPackages();
        }
        // The null second argument passes no callback; results arrive through onSMSUpdated, which
        // is registered right after.
        SMSManager.getLatestSMSMessages(pack.getProduct().get(0).getDID(), null);
        SMSManager.addSMSListener(this);
    }

    private void refreshPackages(){
        getMainActivity().getBalanceDelegate().refreshBalance(new Runnable() {
            @Override
            public void run() {
                Prefs.save("PREFS_NEED_REFRESH_PACKAGES", false);
                getMainActivity().hideTransparrentDialog();
                initConversationsAdapter();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.compose_button:
                SMSConversationFragment f = new SMSConversationFragment();
                f.setPack(pack);
                getMainActivity().openFragment(f);
                break;
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addSMSListener in onResume, so updates stop reaching the fragment while it is
        // paused.
        SMSManager.removeSMSListener(this);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_subs_list);
    }

    public void setPack(com.tallerex.mobile.data.models.userinfo.Package pack) {
        this.pack = pack;
    }

    @Override
    public void onSMSUpdated(String number) {
        // Updates for other numbers are ignored, and the match is case-insensitive.
        if (number.equalsIgnoreCase(pack.getProduct().get(0).getDID())) {
            getMainActivity().hideTransparrentDialog();
            initConversationsAdapter();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSMSStartedUpdating(String number) {
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        composeButton.setEnabled(false);
        composeButton.setAlpha(0.5f);
    }

    @Override
    public void onReconnected() {
        super.onReconnected();
        composeButton.setEnabled(true);
        composeButton.setAlpha(1.0f);
    }

    /**
     * Orders rows newest first by comparing pn2 to pn1; if the comparison throws, for example on a
     * missing time, the pair counts as equal.
     */
    private class ConversationComparator implements Comparator<PhoneNumberItem>{

        @Override
        public int compare(PhoneNumberItem pn1, PhoneNumberItem pn2) {
            try {
                return pn2.getmType().compareTo(pn1.getmType());
            }
            catch (Exception e){
                e.printStackTrace();
                return 0;
            }
        }
    }
}
