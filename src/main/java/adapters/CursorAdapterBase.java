package adapters;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list over a cursor sorted by its "date" column, with a header row before the first row of
 * each day. For every list position, positionOffsets holds the number of headers before it (a
 * row at position p is cursor row p - positionOffsets.get(p)) and headerTitles the header text,
 * or null for a row. View type 0 is a row, 1 a header.
 */
public abstract class CursorAdapterBase extends BaseAdapter {
    protected Cursor cursor;
    protected final List<Integer> positionOffsets = new ArrayList<>();
    protected final List<CharSequence> headerTitles = new ArrayList<>();

    public CursorAdapterBase(Cursor cursor) {
        swapCursor(cursor);
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        positionOffsets.clear();
        headerTitles.clear();
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd, MMM yyyy");
        String lastDay = null;
        int headers = 0;
        for (int row = 0; cursor != null && cursor.moveToPosition(row); row++) {
            String day = dayFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            if (!day.equals(lastDay)) {
                positionOffsets.add(headers++);
                headerTitles.add(day);
                lastDay = day;
            }
            positionOffsets.add(headers);
            headerTitles.add(null);
        }
    }

    @Override
    public int getCount() {
        return positionOffsets.size();
    }

    @Override
    public Object getItem(int position) {
        return headerTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headerTitles.get(position) == null ? 0 : 1;
    }
}
