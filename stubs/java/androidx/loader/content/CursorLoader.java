// Stand-in for androidx's CursorLoader: the query is run by the platform's
// android.content.CursorLoader; a change to the rows loads them again.
package androidx.loader.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {
    private final android.content.CursorLoader query;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context);
        query = new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor rows = query.loadInBackground();
        if (rows != null) {
            rows.registerContentObserver(observer);
        }
        return rows;
    }

    // The cursor delivered before is closed once the new one is out.
    @Override
    public void deliverResult(Cursor rows) {
        Cursor old = cursor;
        cursor = rows;
        super.deliverResult(rows);
        if (old != null && old != rows && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    public void onCanceled(Cursor rows) {
        if (rows != null && !rows.isClosed()) {
            rows.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
