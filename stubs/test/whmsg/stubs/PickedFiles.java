// Device stand-in: the files a file chooser hands back, as content://whmsg.files/NAME,
// each with its type and its bytes.
package whmsg.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PickedFiles extends ContentProvider {
    public static final String AUTHORITY = "whmsg.files";
    private static final Map<String, String> types = new HashMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();

    public static Uri add(String name, String type, byte[] data) {
        types.put(name, type);
        contents.put(name, data);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] data = contents.get(uri.getLastPathSegment());
        if (data == null) throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("picked", null);
            Files.write(file.toPath(), data);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Any query gives null here, so a picked file's display name or size cannot be looked up
     * through this provider.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
