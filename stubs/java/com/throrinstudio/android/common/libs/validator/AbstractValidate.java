// Stand-in for the form-validator library's field check: validates and marks its field's error.
package com.throrinstudio.android.common.libs.validator;

public abstract class AbstractValidate {
    public abstract boolean isValid();
}
