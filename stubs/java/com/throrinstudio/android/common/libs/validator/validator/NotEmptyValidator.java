// Stand-in for the form-validator library's NotEmptyValidator.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class NotEmptyValidator extends AbstractValidator {
    public NotEmptyValidator(Context context) {
        super(context, "This field is required");
    }

    @Override
    public boolean isValid(String value) {
        return value.trim().length() > 0;
    }
}
