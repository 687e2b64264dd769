/*
 * Creates or updates one device contact, found by the app's display name, so that its only phone
 * entry is the given access number. It first looks for the raw contact id of a name row equal to
 * the app name. With none, it inserts a raw contact, its name and the number in a single batch.
 * Otherwise it replaces all of that contact's phone rows, unless they already consist of exactly
 * this number. Errors raised inside the try block are logged and swallowed.
 */
package com.tallerex.mobile.utils;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;

import java.util.ArrayList;

/**
 * Keeps the access number in a device contact named after the app, so calls to it show the app's
 * name. Does nothing without the contacts permissions.
 */
public class ContactUpdater {

    private static final String TAG = ContactUpdater.class.getSimpleName();

    public static void saveAccessContact(MainActivity activity, String accessNumber) {
        // A null or empty number leaves the contact untouched.
        if (accessNumber == null || accessNumber.isEmpty()) return;
        // Both permissions are needed, read to find the contact and write to change it; without
        // either the method returns silently.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            String name = activity.getString(R.string.app_name);
            ContentResolver cr = activity.getContentResolver();
            long rawId = -1;
            Cursor c = cr.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                    Data.MIMETYPE + "=? AND " + StructuredName.DISPLAY_NAME + "=?",
                    new String[]{StructuredName.CONTENT_ITEM_TYPE, name}, null);
            if (c != null) {
                // If several contacts carry the app name, only the first matching name row is
                // used.
                if (c.moveToFirst()) rawId = c.getLong(0);
                c.close();
            }

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // rawId stays -1 when no contact matched.
            if (rawId < 0) {
                // A null account type and name make a local contact that is not tied to any sync
                // account.
                ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null).build());
                // The back reference to operation 0 fills in the raw contact id created by the
                // first insert of this same batch.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, name).build());
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, accessNumber)
                        .withValue(Phone.TYPE, Phone.TYPE_OTHER).build());
            } else {
                String[] args = new String[]{String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE};
                String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
                Cursor p = cr.query(Data.CONTENT_URI, new String[]{Phone.NUMBER}, where, args, null);
                boolean same = false;
                if (p != null) {
                    // The contact counts as up to date only when it has exactly one phone row and
                    // that row equals accessNumber. A second number on the contact, for example,
                    // forces a rewrite.
                    same = p.moveToFirst() && accessNumber.equals(p.getString(0)) && p.getCount() == 1;
                    p.close();
                }
                if (same) return;
                // Deletes every phone row of that contact, then inserts the new number in the same
                // batch.
                ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(where, args).build());
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawId)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, accessNumber)
                        .withValue(Phone.TYPE, Phone.TYPE_OTHER).build());
            }
            // All queued operations run in one applyBatch call.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.w(TAG, "access contact not saved: " + e.getMessage());
        }
    }
}
