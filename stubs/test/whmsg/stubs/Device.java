// Device stand-in for the Robolectric host: the phone's own number (TelephonyManager line 1,
// or the owner's profile when line 1 is null), its address book and the files it can pick.
package whmsg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device {
    private Device() {}

    /** nameNumber: the address book, a name then its number, as often as there are entries. */
    public static void setUp(String line1Number, String profileNumber, String... nameNumber) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(line1Number);
        AddressBook.profileNumber = profileNumber;
        AddressBook.entries.clear();
        AddressBook.handedOut.clear();
        for (int i = 0; i + 1 < nameNumber.length; i += 2)
            AddressBook.entries.add(new String[]{nameNumber[i], nameNumber[i + 1]});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
    }
}
