/*
 * Maps numeric service error codes to Android string resource ids, so the screens can show a
 * localized message for an error the server reports.
 */
package com.tallerex.mobile.common;

import com.tallerex.mobile.R;

import java.util.HashMap;
import java.util.Map;

public class ServiceErrorDescriptions {
    /**
     * Filled once in the static block and only read after that; keys are the error code values
     * from TallerexConstants, plus 12.
     */
    private static final Map<Integer, Integer> errors = new HashMap<>();

    static {
        errors.put(TallerexConstants.USER_ALREADY_EXISTS_CODE,
                R.string.service_error_user_exists);
        errors.put(12, R.string.service_error_operation_failed);
        errors.put(TallerexConstants.USER_DOES_NOT_EXISTS_CODE,
                R.string.service_error_user_doesnt_exist);
        errors.put(TallerexConstants.USER_WRONG_PASSWORD_CODE,
                R.string.service_error_wrong_email_or_password);
        errors.put(TallerexConstants.USER_PAST_ACTIVATION_CODE,
                R.string.service_error_past_activation);
    }

    /**
     * Looks up the resource id, for example 33 gives
     * R.string.service_error_wrong_email_or_password; any code not in the map gives null.
     */
    public static Integer getErrorDescription(Integer errorCode) {
        return errors.get(errorCode);
    }
}
