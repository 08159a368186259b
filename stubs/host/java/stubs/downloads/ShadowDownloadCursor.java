// Stand-in for the download provider's cursor: Robolectric's download manager answers a query with
// a cursor that lacks getDouble, which Android's has. This shadow hands the same rows on through a
// cursor that reads a column as a double too.
package stubs.downloads;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadCursor extends ShadowDownloadManager {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public double getDouble(int columnIndex) {
                return getLong(columnIndex);
            }
        };
    }
}
