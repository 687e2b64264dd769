/*
 * Shows an editable share message built from a string resource with the user's id put in, and
 * passes the text, as edited, to ShareUtils when the save button is tapped. The back view pops
 * this fragment.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.utils.ShareUtils;

public class AffiliateFragment extends SecondaryFragment implements View.OnClickListener {
    private Button mBtnOk;
    private TextView mTxtvDescr;
    private EditText mEdtxShare;
    private TextView mTxtvContentTitle;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_affiliate, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mEdtxShare = (EditText) mRootElement.findViewById(R.id.edtx_share);
        mTxtvDescr = (TextView) mRootElement.findViewById(R.id.txtv_content_descr);
        mTxtvContentTitle = (TextView) mRootElement.findViewById(R.id.txtv_content_title);
        // The button has the id saveButton, but tapping it shares the message rather than saving
        // anything.
        mBtnOk =(Button)mRootElement.findViewById(R.id.saveButton);

        mBtnOk.setOnClickListener(this);

        Typeface gotic3RegTypeFace = getMainActivity().getGotic3RegTypeFace();

        mTxtvContentTitle.setTypeface(gotic3RegTypeFace);
        mTxtvDescr.setTypeface(gotic3RegTypeFace);
        mEdtxShare.setTypeface(gotic3RegTypeFace);
        mBtnOk.setTypeface(gotic3RegTypeFace);

        // Appending an empty string turns the id into text whatever its type.
        String userId = getMainActivity().getUserInfo().getUserId() +"";
        // Every "%@" in the template is replaced; for example, a user id of 42 turns "Join with
        // %@" into "Join with 42".
        String shareText = getString(R.string.affiliate_message_text).replace("%@", userId);
        mEdtxShare.setText(shareText);
        mTxtvDescr.setText(getString(R.string.affiliate_content_descr));
        getMainActivity().getAnaliticsManager().trackEvent("Social - Affiliation");
        return mRootElement;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.saveButton:
            {
                // Reads the field at tap time, so any edits the user made to the prefilled text
                // are what gets shared.
                String shareText = mEdtxShare.getText().toString();
                ShareUtils.shareMultipleFiltered(getMainActivity(), shareText, "");
                break;
            }
            case R.id.back_view:
            {
                getMainActivity().popFragments();
                break;
            }
        }

    }





    @Override
    public String getTitle() {
        return getResources().getString(R.string.title_affiliate);
    }
}
