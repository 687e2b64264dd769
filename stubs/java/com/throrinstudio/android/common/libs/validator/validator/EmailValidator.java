// Stand-in for the form-validator library's EmailValidator: one "@", no spaces, and a domain matching the set pattern.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class EmailValidator extends AbstractValidator {
    private String mDomainName;

    public EmailValidator(Context context) {
        super(context, "Invalid email address");
    }

    /** A regular expression the part after "@" must match. */
    public void setDomainName(String domainRegex) {
        mDomainName = domainRegex;
    }

    @Override
    public boolean isValid(String value) {
        if (!value.matches("[^@\\s]+@[^@\\s]+")) return false;
        return mDomainName == null || value.substring(value.indexOf('@') + 1).matches(mDomainName);
    }
}
