/*
 * Contact form that sends a subject, a message and a phone number through the API client. The name
 * comes from user info, and the phone field is prefilled with "+" and the auth number. Subject and
 * message drafts are saved to Prefs in onPause and restored in onResume, so the text survives
 * leaving the screen. A successful send clears both fields and the stored drafts, while a failure
 * keeps them.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;

public class SendEmailFragment extends SecondaryFragment implements View.OnClickListener {

    private TextView nameTv;
    private EditText phoneEt, subjEt, messageEt;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_send_email, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mRootElement.findViewById(R.id.sendButton).setOnClickListener(this);

        nameTv = (TextView) mRootElement.findViewById(R.id.nameTv);
        phoneEt = (EditText) mRootElement.findViewById(R.id.phoneEt);
        subjEt = (EditText) mRootElement.findViewById(R.id.subjectEt);
        messageEt = (EditText) mRootElement.findViewById(R.id.messageEt);

        nameTv.setText(getMainActivity().getUserInfo().getFirstName() + " " + getMainActivity().getUserInfo().getLastName());

        return mRootElement;
    }

    @Override
    public void onResume() {
        super.onResume();
        fillFields();
    }

    private void fillFields(){
        // Only a non-empty auth number is filled in, with a leading plus.
        String phone = AuthNumberManager.getAuthNumber();
        if (phone != null && !phone.isEmpty()){
            phoneEt.setText("+" + phone);
        }
        String subj = Prefs.getString("PREFS_SENDMAIL_SUBJ", "");
        String msg = Prefs.getString("PREFS_SENDMAIL_MESSAGE", "");
        // Empty drafts leave the fields as they are rather than clearing them.
        if (!subj.isEmpty()){
            subjEt.setText(subj);
        }
        if (!msg.isEmpty()){
            messageEt.setText(msg);
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.contact_us);
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;

            case R.id.sendButton:
                // When checkConnection returns false, the click does nothing here.
                if (getMainActivity().checkConnection()) {
                    // The subject needs at least two characters and the message at least six; "Hi"
                    // passes as a subject, while a five-character message such as "Hello" shows
                    // the too-short toast.
                    if (subjEt.getText().length() > 1 && messageEt.getText().length() > 5) {
                        sendMessage();
                    } else {
                        Toast.makeText(getMainActivity(), getString(R.string.contactus_too_short), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drafts are saved on every pause, so whatever is typed is restored by fillFields on the
        // next resume.
        Prefs.save("PREFS_SENDMAIL_SUBJ", subjEt.getText().toString());
        Prefs.save("PREFS_SENDMAIL_MESSAGE", messageEt.getText().toString());
    }



    private void sendMessage(){
        getMainActivity().showTransparrentDialog();
        // The phone sent is whatever the editable field holds, which may differ from the prefilled
        // number.
        getMainActivity().getApiClient().sendContactUsMessage(subjEt.getText().toString(), messageEt.getText().toString(), phoneEt.getText().toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                subjEt.setText("");
                messageEt.setText("");
                getMainActivity().hideTransparrentDialog();
                Prefs.save("PREFS_SENDMAIL_SUBJ", "");
                Prefs.save("PREFS_SENDMAIL_MESSAGE", "");
                Prefs.save("PREFS_SENDMAIL_PHONE", "");
                getMainActivity().showAlert(getString(R.string.contactus_success));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                getMainActivity().hideTransparrentDialog();
                getMainActivity().showFailAlert(null);
            }
        });

    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // Sending is disabled while offline, and onReconnected enables it again.
        mRootElement.findViewById(R.id.sendButton).setEnabled(false);
    }

    @Override
    public void onReconnected() {
        super.onReconnected();
        mRootElement.findViewById(R.id.sendButton).setEnabled(true);
    }
}
