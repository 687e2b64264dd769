// Stand-in for the form-validator library's Validate: runs its rules on one field and shows the first failure as the field's error.
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Validate extends AbstractValidate {
    private final TextView mField;
    private final List<AbstractValidator> mValidators = new ArrayList<>();

    public Validate(TextView field) {
        mField = field;
    }

    public void addValidator(AbstractValidator validator) {
        mValidators.add(validator);
    }

    @Override
    public boolean isValid() {
        String value = mField.getText().toString();
        for (AbstractValidator v : mValidators) {
            if (!v.isValid(value)) {
                mField.setError(v.getMessage());
                return false;
            }
        }
        mField.setError(null);
        return true;
    }
}
