package loading;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import contacts.ContactCache;
import database.TopUpDatabase;

/**
 * Fills ContactCache from the device's phone numbers, and again whenever the contacts change,
 * then tells the lists so they redraw with names and photos.
 */
public final class LoaderStarter implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context context;

    private LoaderStarter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void start(Context context, LoaderManager loaderManager) {
        loaderManager.initLoader(0, null, new LoaderStarter(context));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        TopUpDatabase database = TopUpDatabase.getInstance(context);
        // A contact removed since the last load leaves no stale entry
        ContactCache.nameByNumber.clear();
        ContactCache.photoByNumber.clear();
        // Null where the device has no contacts provider; a cursor delivered again is read from its start
        for (boolean row = cursor != null && cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            String number = database.normalizeNumber(cursor.getString(0));
            ContactCache.nameByNumber.put(number, cursor.getString(1));
            if (cursor.getString(2) != null) {
                ContactCache.photoByNumber.put(number, cursor.getString(2));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("CONTACT_LOADED_INTENT_FILTER").putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
