/*
 * Shows an SMS verification code field, a countdown arc and a link to send the SMS again. The host
 * must be a SignActivity: the continue button and setText pass the trimmed code to its signUp3,
 * and the link calls its resendSms. The host drives the wait display through setProgress,
 * showSeekBar, hideSeekBar and the again-text methods; before the view exists these do nothing.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.views.SeekArc;

public class VerifySMSCodeFragment extends Fragment {
    private SeekArc mSeekWaitBar;
    /**
     * Holds a code given before the view exists, so onCreateView can fill the field with it.
     */
    private String code = "";
    EditText varificationCodeEditText;
    TextView countdown;
    TextView mTxtvAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_verify_sms_code, null);
        TextView signUpTitleTextView;
        signUpTitleTextView = (TextView) v.findViewById(R.id.signUpTitleTextView);

        varificationCodeEditText = (EditText)v.findViewById(R.id.varificationCodeEditText);
        varificationCodeEditText.setText(code);
        Button btnContinue = (Button) v.findViewById(R.id.continueButton);


        // Wait indicator; touches are consumed so the user cannot drag it
        mSeekWaitBar = (SeekArc) v.findViewById(R.id.progressWait);
        mSeekWaitBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = "";
                code = varificationCodeEditText.getText().toString().trim();
                ((SignActivity) getActivity()).signUp3(code);

            }
        });

        countdown = (TextView) v.findViewById(R.id.txtv_countdown);

        mTxtvAgain = (TextView) v.findViewById(R.id.txtv_send_again);
        // Underlined here; setAgainText sets the flag again along with new text.
        mTxtvAgain.setPaintFlags(mTxtvAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTxtvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SignActivity) getActivity()).resendSms();
            }
        });

        return v;
    }
    /**
     * When the view exists, fills the field and submits the code at once through signUp3;
     * otherwise it only stores the code and nothing is submitted.
     */
    public void setText(String code){
        this.code = code;
        if (varificationCodeEditText != null){
            varificationCodeEditText.setText(code);
            ((SignActivity) getActivity()).signUp3(varificationCodeEditText.getText().toString().trim());
        }
    }
    /**
     * Null before onCreateView, otherwise the trimmed field text.
     */
    public String getText(){
        if (varificationCodeEditText == null)
            return null;
        else
            return varificationCodeEditText.getText().toString().trim();
    }

    /**
     * The label shows 60 minus progress/10 with integer division: 0 shows 60, 125 shows 48, 600
     * shows 0. Before the view exists the fields are null and the catch turns the call into a
     * no-op.
     */
    public void setProgress(int progress){
        try {
            mSeekWaitBar.setProgress(progress);
            countdown.setText(String.valueOf(60-progress/10));
        }
        catch (Exception e){

        }
    }
    public void hideSeekBar(){
        try {
            mSeekWaitBar.setVisibility(View.INVISIBLE);
            countdown.setVisibility(View.INVISIBLE);
        }
        catch (Exception e){

        }
    }
    /**
     * Showing the countdown also hides the send-again text; hideSeekBar does not bring it back.
     */
    public void showSeekBar(){
        try {
            mSeekWaitBar.setVisibility(View.VISIBLE);
            countdown.setVisibility(View.VISIBLE);
            hideAgainText();
        }
        catch (Exception e){

        }
    }
    /**
     * The null check makes this a no-op before the view exists.
     */
    public void setAgainText(String text){
        if (mTxtvAgain != null){
            mTxtvAgain.setText(text);
            mTxtvAgain.setPaintFlags(mTxtvAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mTxtvAgain.setVisibility(View.VISIBLE);
        }
    }
    public void hideAgainText(){
        if (mTxtvAgain != null){
            mTxtvAgain.setVisibility(View.INVISIBLE);
        }
    }
}
