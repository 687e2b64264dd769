// Stand-in for the form-validator library's ConfirmValidate: two fields must hold the same text.
package com.throrinstudio.android.common.libs.validator.validate;

import android.widget.TextView;

import com.throrinstudio.android.common.libs.validator.AbstractValidate;

public class ConfirmValidate extends AbstractValidate {
    private final TextView mConfirm;
    private final TextView mOriginal;

    public ConfirmValidate(TextView confirm, TextView original) {
        mConfirm = confirm;
        mOriginal = original;
    }

    @Override
    public boolean isValid() {
        boolean same = mConfirm.getText().toString().equals(mOriginal.getText().toString());
        mConfirm.setError(same ? null : "The values do not match");
        return same;
    }
}
