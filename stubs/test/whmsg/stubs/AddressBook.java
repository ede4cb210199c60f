// Device stand-in: the phone's address book (authority com.android.contacts). It answers the
// Phone query of Common.getAllContacts and the profile data query of Common.myNumber, and
// keeps each cursor it hands out.
package whmsg.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddressBook extends ContentProvider {
    static final List<String[]> entries = new ArrayList<>(); // name, number as typed
    static String profileNumber;
    public static final List<Cursor> handedOut = new CopyOnWriteArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("profile")) {
            MatrixCursor profile = new MatrixCursor(projection);
            if (profileNumber != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(Phone.NUMBER)) row[i] = profileNumber;
                    else if (projection[i].equals(Phone.MIMETYPE)) row[i] = Phone.CONTENT_ITEM_TYPE;
                    else if (projection[i].equals(Phone.IS_PRIMARY)) row[i] = 1;
                }
                profile.addRow(row);
            }
            handedOut.add(profile);
            return profile;
        }
        // Projection, selection and sort order are ignored here: the columns are always display
        // name then number, with one row per entry in insertion order, unlike the real contacts
        // provider, which honours them.
        MatrixCursor phones = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
        for (String[] entry : entries) phones.addRow(entry);
        handedOut.add(phones);
        return phones;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
