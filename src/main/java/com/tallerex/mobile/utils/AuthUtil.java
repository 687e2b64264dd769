/*
 * Passes social-login results between activities as Intent extras and reads them back. Every
 * setAuthResult overload ends in one of two base methods. One adds the token and a user id, the
 * other adds the token and a token secret, to a given or new Intent, which then goes to
 * Activity.setResult. The error helpers add an error message and report RESULT_CANCELED. The
 * getters read the same extra keys, so a result must be read with the getter that matches the
 * overload that wrote it.
 */
package com.tallerex.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.tallerex.mobile.R;

public class AuthUtil {

    private static final String TAG = AuthUtil.class.getSimpleName();

    /**
     * Numeric social ids matched in getStringIdFromSocialId.
     */
    public static final int ODNOKLASSNIKI_ID = 1;
    public static final int VK_ID = 2;
    public static final int FACEBOOK_ID = 3;
    public static final int TWITTER_ID = 5;

    /**
     * Extra keys written by the setAuthResult overloads and error helpers, and read by the getters
     * below.
     */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TOKEN_SECRET = "token_secret";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_ERROR = "error";

    /**
     * Percent-encodes the whole query string, so '=' and '&' are escaped too; for token "a" and
     * secret "b" the result is "token%3Da%26secret%3Db".
     */
    public static String tokenSecretToToken(String token, String secret) {
        return Uri.encode("token=" + token + "&secret=" + secret);
    }

    /**
     * Reports RESULT_CANCELED with the exception's localized message as the error extra; the base
     * setAuthResult also adds a null token and user id 0.
     */
    public static void setAuthErrorResult(Activity activity, Exception e) {
        Intent result = new Intent();
        result.putExtra(EXTRA_ERROR, e.getLocalizedMessage());
        Log.e(TAG, "error: " + e.getLocalizedMessage(), e);
        setAuthResult(Activity.RESULT_CANCELED, activity, null, 0, result);
    }

    /**
     * Same as the exception variant, but the caller supplies the message text.
     */
    public static void setAuthErrorResult(Activity activity, String error) {
        Intent result = new Intent();
        result.putExtra(EXTRA_ERROR, error);
        Log.e(TAG, "error: " + error);
        setAuthResult(Activity.RESULT_CANCELED, activity, null, 0, result);
    }

    /**
     * Base method for the user-id overloads: a null intent is replaced by a new one, and the token
     * and user id are added to any extras the intent already carries before it becomes the
     * activity result.
     */
    public static void setAuthResult(int resultCode, Activity activity, String token, long userId, Intent intent) {
        if (intent == null)
            intent = new Intent();

        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_USER_ID, userId);

        Log.i(TAG, "userId: " + userId);
        activity.setResult(resultCode, intent);
    }

    public static void setAuthResult(Activity activity, String token, long userId, Intent intent) {
        setAuthResult(Activity.RESULT_OK, activity, token, userId, intent);
    }

    public static void setAuthResult(Activity activity, String token, long userId) {
        setAuthResult(activity, token, userId, null);
    }

    /**
     * Base method for the token-secret overloads; it writes no user id extra.
     */
    public static void setAuthResult(int resultCode, Activity activity, String token, String token_secret, Intent intent) {
        if (intent == null)
            intent = new Intent();

        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_TOKEN_SECRET, token_secret);

        activity.setResult(resultCode, intent);
    }

    public static void setAuthResult(Activity activity, String token, String token_secret) {
        setAuthResult(Activity.RESULT_OK, activity, token, token_secret, null);
    }

    /**
     * Writes user id 0, so getUserIdFromResult returns 0 here rather than the missing-extra value.
     */
    public static void setAuthResult(Activity activity, String token) {
        setAuthResult(activity, token, 0, null);
    }

    public static void setAuthResult(Activity activity, String token, Intent intent) {
        setAuthResult(activity, token, 0, intent);
    }


    public static String getAuthTokenFromResult(Intent data) {
        return data.getStringExtra(EXTRA_TOKEN);
    }

    public static Pair<String, String> getAuthTokenAndSecretFromResult(Intent data) {
        return new Pair<>(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_TOKEN_SECRET));
    }

    public static Long getUserIdFromResult(Intent data) {
        // Returns -1 when no user id extra is present, as after the token-secret overloads.
        return data.getLongExtra(EXTRA_USER_ID, -1);
    }

    public static String getAuthErrorFromResult(Intent data) {
        // Any exception, including one from a null data intent, yields an empty string instead of
        // propagating.
        try {
            return data.getStringExtra(EXTRA_ERROR);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a string resource id for the given social id, or 0 when the id matches none of the
     * four constants.
     */
    public static int getStringIdFromSocialId(int social_id) {
        int result = 0;
        switch (social_id) {
            case ODNOKLASSNIKI_ID:
                result = R.string.social_twitter;
                break;
            case VK_ID:
                result = R.string.social_twitter;
                break;
            case FACEBOOK_ID:
                result = R.string.social_facebook;
                break;
            case TWITTER_ID:
                result = R.string.social_twitter;
                break;
        }
        return result;
    }
}
