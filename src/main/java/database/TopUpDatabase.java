/*
 * Single SQLite helper behind the app's history screens, with four tables created once in
 * onCreate: calls, SMS, top-ups and transfers. Writers of the call log, SMS and top-up tables call
 * changed() with that table's URI, and their readers return cursors registered through watch() on
 * the same URI, so a list showing such a cursor is told to reload after each write. Numbers in
 * calllog, sms and transfer pass through normalizeNumber before storing, and lookups by number
 * normalize the same way so that they match.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import history.TopUpRecord;

/**
 * The app's database: call log, SMS, top-ups and money transfers.
 * Statuses of top-ups and transfers: 1 success, 0 failed, anything else pending.
 */
public class TopUpDatabase extends SQLiteOpenHelper {
    /**
     * Values of calllog.type; getCallLogs and getLastDialedNumber filter on them.
     */
    public static final int CALL_OUTGOING = 0;
    public static final int CALL_INCOMING = 1;
    public static final int CALL_MISSED = 2;
    public static final int CALL_OUTGOING_CALLTHROUGH = 3;
    /**
     * Values of sms.type, a range separate from the call types.
     */
    public static final int SMS_SENT = 0;
    public static final int SMS_FAILED = 1;
    public static final int SMS_PENDING = 2;
    public static final int SMS_RECEIVED = 3;

    /** The call log's, the SMS rows' and the top-ups' cursors are told of each change through these. */
    public static final Uri CALLLOG_URI = Uri.parse("content://com.elvalio.itelmobiledialer/calllog");
    public static final Uri SMS_URI = Uri.parse("content://com.elvalio.itelmobiledialer/sms");
    public static final Uri TOPUP_URI = Uri.parse("content://com.elvalio.itelmobiledialer/topup");

    /**
     * Created lazily in getInstance, so every caller shares the same helper and its open database.
     */
    private static TopUpDatabase instance;
    private final Context context;

    private TopUpDatabase(Context context) {
        // Schema version 1; onCreate runs only when the database file does not exist yet, and
        // onUpgrade is called only when this number rises.
        super(context, "mobiledialer.db", null, 1);
        this.context = context;
    }

    public static synchronized TopUpDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, since the instance lives for the whole process.
            instance = new TopUpDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, duration TEXT, mininsec INTEGER, type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT NOT NULL, type INTEGER, date INTEGER)");
        // topup._id has no AUTOINCREMENT: it holds the server's id of the top-up, which insert()
        // supplies.
        db.execSQL("CREATE TABLE topup (_id INTEGER PRIMARY KEY, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE transfer (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid TEXT, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Call log

    public long insertCallLog(String number, long durationMs, int minInSec, int type, long date) {
        ContentValues values = new ContentValues();
        // Stored digits-only so that getSms and deleteThread, which normalize their argument, find
        // the row.
        values.put("number", normalizeNumber(number));
        // The duration is stored as the text of its milliseconds, e.g. "65000" for a call of 65
        // seconds.
        values.put("duration", String.valueOf(durationMs));
        values.put("mininsec", minInSec);
        values.put("type", type);
        values.put("date", date);
        long id = getWritableDatabase().insert("calllog", null, values);
        changed(CALLLOG_URI);
        return id;
    }

    /** Newest first; missedOnly keeps type 2. */
    public Cursor getCallLogs(boolean missedOnly, int limit) {
        // The limit is passed as text, as SQLiteDatabase.query expects; with missedOnly false
        // there is no WHERE clause and every call type comes back.
        return watch(getReadableDatabase().query("calllog", null, missedOnly ? "type = ?" : null,
                missedOnly ? new String[]{String.valueOf(CALL_MISSED)} : null, null, null, "date DESC", String.valueOf(limit)), CALLLOG_URI);
    }

    /** The number of the newest outgoing call, or "" when there is none. */
    public String getLastDialedNumber() {
        // Plain outgoing calls and call-through calls both count as dialed; the limit of 1 with
        // date DESC picks the newest.
        Cursor cursor = getReadableDatabase().query("calllog", new String[]{"number"}, "type IN (?, ?)",
                new String[]{String.valueOf(CALL_OUTGOING), String.valueOf(CALL_OUTGOING_CALLTHROUGH)},
                null, null, "date DESC", "1");
        try {
            // An empty log gives an empty string, not null, so callers can use the result
            // directly.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public void deleteAllCallLogs() {
        getWritableDatabase().delete("calllog", null, null);
        changed(CALLLOG_URI);
    }

    /** ids: comma-joined row ids, e.g. "12,15". */
    public void deleteCallLogs(String ids) {
        // Each id is bound as its own parameter, e.g. "12,15" becomes _id IN (?,?) with "12" and
        // "15".
        deleteIn("calllog", "_id", ids);
        changed(CALLLOG_URI);
    }

    // SMS

    public long insertSms(String number, String content, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", normalizeNumber(number));
        values.put("content", content);
        values.put("type", type);
        values.put("date", date);
        long id = getWritableDatabase().insert("sms", null, values);
        changed(SMS_URI);
        return id;
    }

    public void updateSmsType(long id, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        getWritableDatabase().update("sms", values, "_id = ?", new String[]{String.valueOf(id)});
        changed(SMS_URI);
    }

    /** One row per number, its newest message, newest thread first. */
    public Cursor getSmsThreads(int limit) {
        // SQLite takes the other bare columns from the row that holds MAX(date), so content and
        // type are those of each number's newest message.
        return watch(getReadableDatabase().rawQuery("SELECT _id, number, content, type, MAX(date) AS date FROM sms"
                + " GROUP BY number ORDER BY date DESC LIMIT ?", new String[]{String.valueOf(limit)}), SMS_URI);
    }

    /** The newest messages of one number, oldest of them first. */
    public Cursor getSms(String number, int limit) {
        // The inner query keeps the newest limit rows of the thread and the outer one puts them
        // back in time order, e.g. limit 50 on 80 messages gives messages 31 to 80, oldest first.
        return watch(getReadableDatabase().rawQuery("SELECT * FROM (SELECT _id, content, date, type FROM sms"
                        + " WHERE number = ? ORDER BY date DESC LIMIT ?) ORDER BY date ASC",
                new String[]{normalizeNumber(number), String.valueOf(limit)}), SMS_URI);
    }

    public String getSmsContent(String id) {
        Cursor cursor = getReadableDatabase().query("sms", new String[]{"content"}, "_id = ?", new String[]{id},
                null, null, null);
        try {
            // A missing id gives an empty string rather than null.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public void deleteAllSms() {
        getWritableDatabase().delete("sms", null, null);
        changed(SMS_URI);
    }

    /** numbers: comma-joined numbers of whole threads. */
    public void deleteSms(String numbers) {
        // deleteIn only trims these numbers and does not normalize them, so they must already be
        // digits-only, as the thread cursor returns them.
        deleteIn("sms", "number", numbers);
        changed(SMS_URI);
    }

    public void deleteSmsById(String id) {
        getWritableDatabase().delete("sms", "_id = ?", new String[]{id});
        changed(SMS_URI);
    }

    public void deleteThread(String number) {
        getWritableDatabase().delete("sms", "number = ?", new String[]{normalizeNumber(number)});
        changed(SMS_URI);
    }

    /** Digits only, as the screens keep numbers; null gives "". */
    public String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        // Every non-digit is dropped, e.g. "+44 (20) 7946-0000" gives "442079460000"; a leading
        // plus is lost as well.
        return number.replaceAll("[^0-9]", "");
    }

    // Top-ups and money transfers

    public void insert(TopUpRecord record) {
        ContentValues values = new ContentValues();
        // The record's own id is the primary key; CONFLICT_REPLACE below makes a repeated insert
        // of the same id replace the older row instead of failing.
        values.put("_id", record.id);
        values.put("number", record.mobileNumber);
        values.put("amount", record.amount);
        values.put("status", record.status);
        values.put("date", record.time);
        getWritableDatabase().insertWithOnConflict("topup", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changed(TOPUP_URI);
    }

    public Cursor getTopUps() {
        return watch(getReadableDatabase().query("topup", null, null, null, null, null, "date DESC"), TOPUP_URI);
    }

    public String[] getPendingIds() {
        return pendingIds("topup", "_id");
    }

    public long insertTransfer(String transactionId, String number, String amount, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("transactionid", transactionId);
        values.put("number", normalizeNumber(number));
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", date);
        // Transfers notify no URI and getTransfers registers none, so a transfer list does not
        // reload by itself after this insert.
        return getWritableDatabase().insert("transfer", null, values);
    }

    public Cursor getTransfers() {
        return getReadableDatabase().query("transfer", null, null, null, null, null, "date DESC");
    }

    public String[] getPendingTransactionIds() {
        return pendingIds("transfer", "transactionid");
    }

    /**
     * Sets the status of the top-up or the transfer with this server id. The server numbers
     * top-ups and transfers from one sequence, so an id names one of them.
     */
    public void updateStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        String[] args = new String[]{String.valueOf(id)};
        SQLiteDatabase db = getWritableDatabase();
        // Both tables are updated with the same id; an update that finds no matching row changes
        // nothing.
        db.update("topup", values, "_id = ?", args);
        db.update("transfer", values, "transactionid = ?", args);
        // Only the top-up URI is notified, the one that cursors from getTopUps listen on.
        changed(TOPUP_URI);
    }

    private String[] pendingIds(String table, String idColumn) {
        // Any status other than 0 or 1 counts as pending; ids come back oldest first, as strings
        // of the given id column.
        Cursor cursor = getReadableDatabase().query(table, new String[]{idColumn}, "status NOT IN (0, 1)",
                null, null, null, "date ASC");
        try {
            List<String> ids = new ArrayList<>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            return ids.toArray(new String[0]);
        } finally {
            cursor.close();
        }
    }

    private Cursor watch(Cursor cursor, Uri uri) {
        // Registering the URI lets the cursor's content observers fire when changed() notifies the
        // same URI.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    private void changed(Uri uri) {
        // A null observer means every observer registered for the URI is told.
        context.getContentResolver().notifyChange(uri, null);
    }

    private void deleteIn(String table, String column, String commaJoined) {
        // An empty string splits into one empty value, so only rows whose column is empty would
        // match.
        String[] values = commaJoined.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
            marks.append(i == 0 ? "?" : ",?");
        }
        // The number of placeholders matches the number of values one for one, and the values are
        // bound as arguments.
        getWritableDatabase().delete(table, column + " IN (" + marks + ")", values);
    }
}
