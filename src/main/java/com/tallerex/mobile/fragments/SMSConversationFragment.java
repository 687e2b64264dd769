/*
 * Shows one SMS thread between this package's DID and another number, and sends new messages
 * through the API. setPack fixes the DID, and onCreateView builds the views, then shows either the
 * recipient field (no buddy yet) or the buddy's title and price. While the fragment is resumed it
 * listens to SMSManager, reloads the thread from the SMSMessage table and requests a sync;
 * onSMSUpdated reloads again when that DID finishes. Sending checks number, text, length and
 * connection, turns a typed number into the buddy, and leaves the sent message to arrive with the
 * next sync.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.widgets.SMSMessagesAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One SMS conversation between the pack's DID and the buddy's number. Without a buddy it starts a
 * new one: the number is typed or picked from the contacts. setPack must be called before the view
 * is created.
 */
public class SMSConversationFragment extends SecondaryFragment implements SMSManager.SMSListener, View.OnClickListener {

    private Package pack;
    /**
     * Cached by setPack, so later reads need no product lookup.
     */
    private String did;
    /**
     * Null until a partner is set by setBuddy, or until the first send creates one from the typed
     * number.
     */
    private PhoneNumberItem buddy;
    /**
     * Shared with the adapter. It is cleared and refilled in place, so the adapter keeps seeing
     * the same list object.
     */
    private final List<SMSMessage> mMessages = new ArrayList<>();
    private SMSMessagesAdapter mAdapter;
    private ListView mListView;
    private TextView mTitle;
    private TextView mPrice;
    private TextView mCounter;
    private View mToContainer;
    private View mProgress;
    private EditText mToEdit;
    private EditText mMessageEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_sms_conversation, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mRootElement.findViewById(R.id.sendButton).setOnClickListener(this);
        mRootElement.findViewById(R.id.sms_contact_button).setOnClickListener(this);
        mTitle = (TextView) mRootElement.findViewById(R.id.sms_title_tv);
        mPrice = (TextView) mRootElement.findViewById(R.id.sms_price);
        mCounter = (TextView) mRootElement.findViewById(R.id.sms_counter);
        mToContainer = mRootElement.findViewById(R.id.sms_to_container);
        mProgress = mRootElement.findViewById(R.id.load_progress_sms);
        mToEdit = (EditText) mRootElement.findViewById(R.id.sms_to_edit);
        mMessageEdit = (EditText) mRootElement.findViewById(R.id.sms_message_edit);
        mListView = (ListView) mRootElement.findViewById(R.id.sms_messages_list);
        mAdapter = new SMSMessagesAdapter(getMainActivity(), mMessages);
        mListView.setAdapter(mAdapter);
        mMessageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recounts on every edit, so the counter tracks the text as it changes.
                updateCounter();
            }
        });
        // Fills the counter for the initial empty text before any edit happens.
        updateCounter();
        // Uses mToContainer, mTitle and mPrice, so it has to run after the lookups above.
        showBuddy();
        return mRootElement;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with removeSMSListener in onPause.
        SMSManager.addSMSListener(this);
        // Shows the stored messages at once; the sync requested next may bring newer rows, which
        // onSMSUpdated then reloads.
        loadMessages();
        SMSManager.getLatestSMSMessages(getDid(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        SMSManager.removeSMSListener(this);
        // the bubbles shown were marked read
        getMainActivity().refreshBadge();
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_messages);
    }

    /** A pack read alone from its table (as call details pass it) has no product list; its product row is looked up then. */
    public void setPack(Package p) {
        this.pack = p;
        // Takes the DID from the first attached product. Otherwise it queries Product by the
        // registration id that saveFullInfo stores on each product row.
        did = p.getProduct() != null && !p.getProduct().isEmpty() ? p.getProduct().get(0).getDID()
                : Select.from(Product.class).where("pack_reg_id=?", p.getPackageRegistrationID()).fetchSingle().getDID();
    }

    public void setBuddy(PhoneNumberItem other) {
        this.buddy = other;
    }

    private String getDid() {
        return did;
    }

    private String getBuddyPhone() {
        // Keeps digits only, without a plus; callers prepend + for display and contact lookup. For
        // example, "+44 20 7946" becomes "44207946".
        return buddy == null ? "" : buddy.getmPhone().replaceAll("[^0-9]", "");
    }

    private void showBuddy() {
        if (buddy == null) {
            mToContainer.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.sms_title_new);
            return;
        }
        mToContainer.setVisibility(View.GONE);
        // The contact lookup uses + and the digits. Without a match, the title shows the bare
        // +number.
        String name = PhoneUtils.getNameByPhone(getMainActivity(), "+" + getBuddyPhone());
        mTitle.setText(name == null ? "+" + getBuddyPhone() : name + " (+" + getBuddyPhone() + ")");
        // The price is fetched once a recipient is known; this also covers a new buddy created by
        // send.
        loadPrice();
    }

    /**
     * Both directions between the DID and the buddy, oldest first (ReceiveTime sorts as text).
     */
    private void loadMessages() {
        // Nothing is queried without a buddy, and mAdapter is null until onCreateView has run.
        if (buddy == null || mAdapter == null) return;
        String did = getDid();
        String other = getBuddyPhone();
        // Covers both directions, buddy to DID and DID to buddy, with the four placeholders bound
        // in that order.
        List<SMSMessage> list = Select.from(SMSMessage.class)
                .where("(FromN=? AND ToN=?) OR (FromN=? AND ToN=?)", other, did, did, other).fetch();
        Collections.sort(list, new Comparator<SMSMessage>() {
            @Override
            public int compare(SMSMessage m1, SMSMessage m2) {
                // Text order equals time order because ReceiveTime uses the fixed
                // yyyy-MM-dd'T'HH:mm:ss form.
                return m1.getReceiveTime().compareTo(m2.getReceiveTime());
            }
        });
        mMessages.clear();
        mMessages.addAll(list);
        mAdapter.notifyDataSetChanged();
        // Scrolls the list to its last, newest message.
        mListView.setSelection(mMessages.size() - 1);
    }

    private void loadPrice() {
        // Hidden while the request runs, so a price left from an earlier buddy is not shown.
        mPrice.setVisibility(View.GONE);
        getMainActivity().getApiClient().getSMSPrice(getBuddyPhone(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log(null, "Api", " Response success: GetSMSPriceByPrefix; response: " + content);
                try {
                    // Expects a JSON object with a Price field. A body that does not parse, or
                    // that lacks the field, hides the price instead.
                    mPrice.setText(getString(R.string.sms_price_pattern, new JSONObject(content).getString("Price")));
                    mPrice.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    mPrice.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // On failure the price simply stays hidden.
                TallerexLogger.log(null, "Api", " Response fail: GetSMSPriceByPrefix; response: " + content);
            }
        });
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char above 127 switches the whole text to the Unicode limits; one accented
            // letter is enough.
            if (text.charAt(i) > 127) return false;
        }
        return true;
    }

    /**
     * Parts as SMSManager counts them: one up to the single limit, else ceil(length / part size).
     */
    private static int countParts(int length, boolean ascii) {
        int single = ascii ? SMSManager.ASCII_SINGLE : SMSManager.UNICODE_SINGLE;
        int part = ascii ? SMSManager.ASCII_PART : SMSManager.UNICODE_PART;
        // Rounds up with integer division. With part size p, a length of 2p + 1 gives (2p + 1 + p
        // - 1) / p = 3, and an empty text counts as 1.
        return length <= single ? 1 : (length + part - 1) / part;
    }

    private void updateCounter() {
        String text = mMessageEdit.getText().toString();
        boolean ascii = isAscii(text);
        // Shows the length, the max for the detected encoding and the part count. Typing one
        // non-ASCII char flips both limits at once.
        mCounter.setText(getString(R.string.sms_counter_pattern, text.length(),
                ascii ? SMSManager.ASCII_MAX : SMSManager.UNICODE_MAX, countParts(text.length(), ascii)));
    }

    private void send() {
        final String text = mMessageEdit.getText().toString();
        // With a buddy the typed field is ignored. Otherwise only its digits are used, so a field
        // holding only symbols counts as empty.
        String to = buddy != null ? getBuddyPhone() : mToEdit.getText().toString().replaceAll("[^0-9]", "");
        boolean ascii = isAscii(text);
        int max = ascii ? SMSManager.ASCII_MAX : SMSManager.UNICODE_MAX;
        if (to.isEmpty()) {
            showSimplePopup(getString(R.string.error_empty_number));
            return;
        }
        // Whitespace-only text is refused, but any other text is sent untrimmed, and its full
        // length, spaces included, is checked against max.
        if (text.trim().isEmpty()) {
            showSimplePopup(getString(R.string.sms_error_empty));
            return;
        }
        if (text.length() > max) {
            showSimplePopup(getString(R.string.sms_error_too_long, max));
            return;
        }
        // The connection is checked after local validation, so input errors are reported even when
        // offline.
        if (!getMainActivity().checkConnection()) {
            showSimplePopup(getNetworkWarningText());
            return;
        }
        // The first send of a new conversation turns the typed number into the buddy. showBuddy
        // then hides the recipient field and loads the price, and loadMessages now has a number to
        // query.
        if (buddy == null) {
            buddy = new PhoneNumberItem();
            buddy.setmPhone(to);
            buddy.setmType("SMS");
            showBuddy();
        }
        // Blocks input until one of the two handlers below hides it again.
        getMainActivity().showTransparrentDialog();
        // The encoding flag and part count are computed exactly as in the counter the user sees.
        getMainActivity().getApiClient().sendSMS(getDid(), to, text, ascii, countParts(text.length(), ascii), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log(null, "Api", " Response success: SendSMS; response: " + content);
                // Both outcomes reset the client timeout and hide the dialog.
                getMainActivity().getApiClient().resetTimeout();
                getMainActivity().hideTransparrentDialog();
                // Clearing the field also resets the counter through the TextWatcher.
                mMessageEdit.setText("");
                // The server keeps the sent message; it comes back with the next sync.
                SMSManager.getLatestSMSMessages(getDid(), null);
                getMainActivity().refreshBalance();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", " Response fail: SendSMS; response: " + content);
                getMainActivity().getApiClient().resetTimeout();
                getMainActivity().hideTransparrentDialog();
                // The text stays in the field, so the user can send it again.
                showSimplePopup(getString(R.string.sms_send_failed));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
            case R.id.sendButton:
                send();
                break;
            case R.id.sms_contact_button:
                // The result reaches MainActivity, which hands it to catchContact.
                getMainActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), MainActivity.PICK_CONTACT);
                break;
        }
    }

    /**
     * Puts the picked contact's number into the recipient field, asking which one when the
     * contact has several. Numbers without a country code get the SIM country's.
     */
    public void catchContact(boolean ok, Intent data) {
        // Returns early on a cancelled or empty pick, or when the view has not been built yet.
        if (mToEdit == null || !ok || data == null || data.getData() == null) return;
        List<String> numbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads the phone rows for the contact id, taken as the last segment of the picked
            // URI.
            cursor = getMainActivity().getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + "=?", new String[]{data.getData().getLastPathSegment()}, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = toInternational(cursor.getString(0));
                // Normalising first means one number stored in two formats appears only once, as
                // long as both parse to the same result.
                if (!number.isEmpty() && !numbers.contains(number)) numbers.add(number);
            }
        } catch (Exception e) {
            // A failed query keeps the numbers read so far, and the finally block closes the
            // cursor either way.
            TallerexLogger.log(null, "SMS", "contact read failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // With no numbers found, the field is left unchanged.
        if (numbers.size() == 1) {
            mToEdit.setText(numbers.get(0));
        } else if (numbers.size() > 1) {
            final String[] items = numbers.toArray(new String[0]);
            new AlertDialog.Builder(getMainActivity()).setTitle(R.string.alert_choose_phone_number)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mToEdit.setText(items[which]);
                        }
                    }).show();
        }
    }

    private String toInternational(String number) {
        try {
            // The stored SIM country is used first; the device lookup applies only when none was
            // saved.
            String region = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE", "");
            if (region.isEmpty()) region = PhoneUtils.getCountryISO(getMainActivity());
            Phonenumber.PhoneNumber p = PhoneNumberUtil.getInstance().parse(number, region.toUpperCase());
            // Returns the country code followed by the national number with no plus, the same
            // digit-only form used elsewhere on this screen. For example, "020 7946 0000" with
            // region GB becomes "442079460000".
            return p.getCountryCode() + PhoneNumberUtil.getInstance().getNationalSignificantNumber(p);
        } catch (Exception e) {
            // A number that does not parse falls back to its digits. An input with no digits
            // becomes empty, and catchContact drops it.
            return number.replaceAll("[^0-9]", "");
        }
    }

    @Override
    public void onSMSStartedUpdating(String did) {
        // Events for other DIDs are ignored, and a null mProgress means the view does not exist
        // yet.
        if (mProgress != null && did.equalsIgnoreCase(getDid())) mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSMSUpdated(String did) {
        if (mProgress != null && did.equalsIgnoreCase(getDid())) {
            mProgress.setVisibility(View.GONE);
            // Only a finished sync for this DID reloads the thread.
            loadMessages();
        }
    }
}
