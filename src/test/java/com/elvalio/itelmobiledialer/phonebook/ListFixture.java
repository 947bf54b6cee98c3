package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import database.TopUpDatabase;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Area C's tests: the device's contacts (a provider on an in-memory database, answering the
 * contacts, phone and phone-lookup uris the app queries), a fresh app database, and list rows.
 */
public final class ListFixture extends ContentProvider {
    private static ListFixture last;
    private SQLiteDatabase db;
    /** The cursors answered to the side index's query (its selection). */
    public final List<Cursor> sideIndexCursors = new ArrayList<>();

    /** Registers the contacts provider, empty, and drops the database of an earlier test. */
    public static ListFixture start() throws Exception {
        Field instance = TopUpDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((TopUpDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        if (last != null) {
            last.db.close();
        }
        return last = Robolectric.setupContentProvider(ListFixture.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1, starred INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, digits TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, digits, display_name, photo_thumb_uri,"
                + " NULL AS contact_presence, NULL AS contact_status FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    /** Adds a contact with one number; gives the uri of its phone row, as the contact picker does. */
    public Uri add(String name, String number, boolean starred) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("starred", starred ? 1 : 0);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", db.insert("contacts", null, contact));
        phone.put("data1", number);
        phone.put("digits", number.replaceAll("\\D", ""));
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, db.insert("data", null, phone));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(path.get(0).equals("contacts") ? "contacts" : "phones");
        if (path.get(0).equals("phone_lookup")) {
            // numbers match by their digits, as the phone's lookup does
            query.appendWhere("digits = ");
            query.appendWhereEscapeString(path.get(1).replaceAll("\\D", ""));
        } else if (path.size() > 2 && path.get(1).equals("filter")) {
            query.appendWhere("display_name LIKE ");
            query.appendWhereEscapeString(path.get(2) + "%");
        } else if (path.size() > 2) {
            query.appendWhere("_id = ");
            query.appendWhereEscapeString(path.get(2));
        }
        // SQLite here has no LOCALIZED collation
        Cursor cursor = query.query(db, projection, selection, selectionArgs, null, null,
                sortOrder == null ? null : sortOrder.replace("LOCALIZED", "NOCASE"));
        if ("has_phone_number = '1'".equals(selection)) sideIndexCursors.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** Row i of a list, made and bound by the list's adapter. */
    public static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The context-menu item id as chosen on row i of a list. */
    public static MenuItem contextItem(int id, ListView list, int i) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, i), i, list.getItemIdAtPosition(i));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }
}
