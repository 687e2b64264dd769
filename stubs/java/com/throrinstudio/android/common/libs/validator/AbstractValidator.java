// Stand-in for the form-validator library's rule type: checks one value and gives the error message.
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {
    private final String mMessage;

    protected AbstractValidator(Context context, String message) {
        mMessage = message;
    }

    public abstract boolean isValid(String value);

    public String getMessage() {
        return mMessage;
    }
}
