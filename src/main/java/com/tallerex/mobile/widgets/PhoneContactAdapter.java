/*
 * Binds rows of a ContactListAdapter-based contact list, showing each contact's name and, when the
 * contact has a photo id, a photo loaded through a contacts content URI.
 */
package com.tallerex.mobile.widgets;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.PhoneContactItem;
import com.tallerex.mobile.views.ioslist.ContactListAdapter;

import java.util.List;

public class PhoneContactAdapter extends ContactListAdapter {
	
	public PhoneContactAdapter(Context context, int textViewResourceId, List<PhoneContactItem> objects) {
        super(context, textViewResourceId, objects);
    }
	
	@Override
    public void populateDataForRow(View cellView, PhoneContactItem rowItem, int position) {
        View ctv = cellView.findViewById(R.id.infoRowContainer);
        TextView titleTxt = (TextView) ctv.findViewById(R.id.nickNameView);
        ImageView thImage = (ImageView) ctv.findViewById(R.id.userImg);

        // A photo id of -1 means there is no photo. Clearing the bitmap then keeps a recycled row
        // from showing the previous contact's picture.
        long ph_pic_id = rowItem.getContact_photo_id();
        if(ph_pic_id != -1)
            thImage.setImageURI(getContactPhotoUri(ph_pic_id));
        else
            thImage.setImageBitmap(null);

        titleTxt.setText(rowItem.getName());
    }

    /**
     * Appends the given id to ContactsContract.Contacts.CONTENT_URI and then adds the photo
     * subdirectory, giving a URI that ImageView.setImageURI resolves through the contacts
     * provider.
     */
    public Uri getContactPhotoUri(long contactId) {
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
}
