// Stand-in for Android's media store provider (authority "media"), which Robolectric lacks; not
// rebuilt. Rows live in memory, their files under the shared Pictures folder. register() puts it
// where Android's would be, for the content://media/external/... uris.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    public static void register() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** An image without an extension in its name gets ".jpg", as Android names it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (!name.contains(".") && "image/jpeg".equals(row.getAsString(MediaStore.MediaColumns.MIME_TYPE))) {
            name = name + ".jpg";
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        long id = rows.size() + 1;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Takes a row's uri, or a table's with no selection or one "column=?" selection. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean oneRow = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : rows) {
            if (oneRow && row.getAsLong(MediaStore.MediaColumns._ID) != ContentUris.parseId(uri)) {
                continue;
            }
            if (selection != null && !String.valueOf(row.getAsString(selection.replace("=?", "").trim())).equals(selectionArgs[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(rows.get((int) id - 1).getAsString(MediaStore.MediaColumns.DATA));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where Android's media provider answers with the item's MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike Android's media provider, which removes the
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, while Android's media provider updates the matching rows.
        return 0;
    }
}
