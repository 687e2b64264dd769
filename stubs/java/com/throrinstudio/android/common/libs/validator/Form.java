// Stand-in for the form-validator library's Form: validates every field it holds.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {
    private final List<AbstractValidate> mValidates = new ArrayList<>();

    public void addValidates(AbstractValidate validate) {
        mValidates.add(validate);
    }

    /** Checks all fields, so each failing one shows its error; true when all pass. */
    public boolean validate() {
        boolean valid = true;
        for (AbstractValidate v : mValidates) valid &= v.isValid();
        return valid;
    }
}
