/*
 * Serves search suggestions. query runs AppointmentDao.search on the first selection argument and
 * builds an in-memory cursor with one row per match, using the column names of Android's search
 * suggestion contract. Each row holds a running row number, the contact name, a
 * phone-and-screen-name line, an icon and the appointment id as intent data. The icon is either a
 * contact photo Uri or a drawable resource id. insert, update, delete and getType do nothing and
 * return 0 or null.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointment;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppointmentContentProvider extends ContentProvider {

    /**
     * Opens the photo stream only to test whether one exists, then closes it right away.
     */
    private boolean hasContactPhoto(Uri contactUri) {
        InputStream contactStream = ContactsContract.Contacts.openContactPhotoInputStream(
                getContext().getContentResolver(),
                contactUri);

        if (contactStream != null) {
            try {
                contactStream.close();
            } catch (IOException e) {
            }
            return true;
        }

        return false;
    }

    /**
     * The return type is Object because a suggestion icon may be either a content Uri or a
     * drawable resource id. The empty Uri marks an appointment with no linked contact.
     */
    private Object contactPhotoUri(Uri contactUri) {
        Object result = R.drawable.image_no_photo;

        if (!contactUri.equals(Uri.parse(""))) {
            if (hasContactPhoto(contactUri)) {
                result = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = new String[] {"_id", "suggest_text_1", "suggest_text_2", "suggest_icon_1", "suggest_intent_data"};
        MatrixCursor cursor = new MatrixCursor(columns);

        try {
            // selectionArgs[0] is taken as the search text. If the array is missing or empty, the
            // resulting exception is caught below and an empty cursor is returned.
            List searchResList = AppointmentDao.getInstance().search(selectionArgs[0]);
            // The _id column gets a counter that starts at 0, not the appointment id. The
            // appointment id goes in suggest_intent_data instead.
            int id = 0;
            for (Object o : searchResList) {
                Appointment appointment = (Appointment) o;
                //Get Contact Photo
                Uri contactUri = Uri.parse("");
                if (!appointment.getContactID().equals("")) {
                    contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            Long.parseLong(appointment.getContactID()));
                }

                Long appointmentId = appointment.getId();
                Object contactPhoto = contactPhotoUri(contactUri);
                String contactName = appointment.getContactName();
                // For example, phone "555" and screen name "abc" give "555   @abc".
                String contactInfo = appointment.getPhoneNumber() + "   @"+appointment.getTwitterScreenName();

                Object[] suggestionsResults = new Object[] {
                        id++,
                        contactName,
                        contactInfo,
                        contactPhoto,
                        String.valueOf(appointmentId)
                };
                cursor.addRow(suggestionsResults);
            }
        } catch (Exception e) {
            // A failure part way through stops the loop, and the rows added so far are still
            // returned.
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
