/*
 * Stand-in for Android's MediaStore provider (authority "media"), which is absent under Robolectric:
 * each inserted row is a file under one folder, at RELATIVE_PATH/DISPLAY_NAME. It serves insert,
 * query (_ID, DISPLAY_NAME, SIZE) and openFile, the calls the app makes on MediaStore.Downloads.
 * The tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** Where the rows' files are kept; the tests read them here. */
    public static File folder;
    private final List<File> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.add(file);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored and every row comes back, whereas
        // MediaStore filters and orders by them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
        for (int i = 0; i < rows.size(); i++)
            cursor.addRow(new Object[]{i + 1, rows.get(i).getName(), rows.get(i).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(rows.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update and delete here change nothing and return 0, whereas MediaStore applies them to
        // the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
