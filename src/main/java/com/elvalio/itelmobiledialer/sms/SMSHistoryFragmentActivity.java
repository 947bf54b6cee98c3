/*
 * Shows the stored SMS history in a list read through a LoaderManager loader, grouped under date
 * headers and loaded page by page. The adapter binds each row from the cursor, records the list's
 * scroll position as it goes, and restarts the loader when the last loaded row is bound.
 * onLoadFinished swaps in the new cursor and restores that position. A delete menu item toggles an
 * edit mode in which rows show checkboxes, and confirming deletes the selected numbers, or every
 * SMS when select-all is ticked. A contact-loaded broadcast rebinds the rows so that names and
 * photos from ContactCache appear.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import adapters.BaseCursorAdapter;
import contacts.ContactCache;
import database.TopUpDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SMSHistoryFragmentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    /**
     * First visible list position, recorded on every bind so onLoadFinished can return there after
     * the cursor is swapped.
     */
    private int scrollPosition;
    HistoryAdapter historyAdapter;
    ListView historyList;
    /**
     * Starts at 1 and is advanced by onLoadFinished whenever rowCount has changed since the
     * previous load.
     */
    int pageCount;
    /**
     * Binding the row at rowCount - 1 triggers the next load.
     */
    int rowCount;
    /**
     * rowCount as of the previous load; if a load leaves rowCount equal to this, the list counts
     * as finished.
     */
    private int previousRowCount;
    /**
     * Pixel top of the first visible child, used with scrollPosition; it is 0 while the list has
     * no children.
     */
    private int scrollOffset;
    /**
     * Set once a load leaves rowCount unchanged, which stops bindView from restarting the loader.
     */
    private boolean reachedEnd;

    /**
     * Numbers whose rows are ticked; rows with these numbers are bound checked, and deletion joins
     * them with commas.
     */
    ArrayList<String> selectedNumbers = null;
    CheckBox selectAllCheckBox;
    /**
     * Latest cursor from the loader, whose row count decides whether edit mode can start.
     */
    Cursor cursor = null;
    private LinearLayout selectAllHeader;
    /**
     * When true, rows show selection checkboxes and the menu offers confirm instead of delete.
     */
    private boolean editMode;


    /**
     * Cursor adapter for the history rows: newView caches a row's child views in a holder, and
     * bindView fills them from the current cursor row.
     */
    public final class HistoryAdapter extends BaseCursorAdapter {
        @Override
        public final void bindView(View v, Context context, Cursor c) {
            if(c==null) return;
            HistoryViewHolder viewHolder = (HistoryViewHolder) v.getTag();
            // Recomputed on every bind because a recycled view may now show a row from a different
            // day.
            viewHolder.showDateHeader = isNewDateGroup(c);

            /** Getting first in visible range **/
            scrollPosition = historyList.getFirstVisiblePosition();
            View firstRow = historyList.getChildAt(0);
            scrollOffset = (firstRow == null) ? 0 : firstRow.getTop();

            if (editMode) {
                viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectCheckBox.setVisibility(View.GONE);
                viewHolder.selectCheckBox.setChecked(false);
            }
            // Binding the last loaded row restarts loader 0 for the next page; once reachedEnd is
            // set, reaching the bottom starts no further loads.
            if ((c.getPosition() == (rowCount - 1)) && !reachedEnd) {
                LoaderManager.getInstance(SMSHistoryFragmentActivity.this).restartLoader(0, null, SMSHistoryFragmentActivity.this);
            }
            if (viewHolder.showDateHeader) {
                viewHolder.headerSpec.setVisibility(View.VISIBLE);
                // The row date and today go through the same day pattern, so equal strings mean
                // the same calendar day in the default time zone; the current time minus 24 hours
                // gives yesterday's string.
                DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                String dateText = dateFormat.format(new Date(c.getLong(c.getColumnIndex("date"))));
                if (dateText.equals(dateFormat.format(new Date()))) { // Today
                    dateText = getString(R.string.today);
                } else if (dateText.equals(dateFormat.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) { // Yesterday
                    dateText = getString(R.string.yesterday);
                }
                viewHolder.header.setText(dateText);
            } else {
                viewHolder.headerSpec.setVisibility(View.GONE);
            }
            String number = c.getString(c.getColumnIndex("number"));
            String content = c.getString(c.getColumnIndex("content"));
            long type = c.getLong(c.getColumnIndex("type"));
            viewHolder.number = number;
            // Ticks are restored by number, so every row sharing a number shows the same checked
            // state.
            if(selectedNumbers.contains(number)) {
                viewHolder.selectCheckBox.setChecked(true);
            } else {
                viewHolder.selectCheckBox.setChecked(false);
            }
            long date = c.getLong(c.getColumnIndex("date"));

            // With no cached name, the number fills the name line and the number line reads
            // unknown; the number also feeds the initials placeholder.
            String name = ContactCache.nameByNumber.get(number);
            if (name == null || name.equals("")) {
                name = number;
                viewHolder.nameText.setText(name);
                viewHolder.numberText.setText(getString(R.string.unknown));
            } else {
                viewHolder.nameText.setText(name);
                viewHolder.numberText.setText(number);
            }

            String imageUri = ContactCache.photoByNumber.get(number);
            // Empty and missing URIs both reach ImageUtil as null.
            if(TextUtils.isEmpty(imageUri)) {
                ImageUtil.loadImageOrInitials(SMSHistoryFragmentActivity.this, null, viewHolder.contactImage, name);
            } else {
                ImageUtil.loadImageOrInitials(SMSHistoryFragmentActivity.this, imageUri, viewHolder.contactImage, name);
            }


            viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
            // Type 0 shows the sent icon, type 1 the failed icon, and any other value the arrow
            // icon.
            if(type==0) {
                viewHolder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.sms_successful));
            } else {
                viewHolder.typeIcon.setImageDrawable(getResources().getDrawable(type == 1 ? R.drawable.sms_failed : R.drawable.ic_keyboard_arrow_right_black_24dp));
            }
            // Previews are capped at 50 characters: a 120-character message shows its first 47
            // characters plus "...", while a 49-character one shows in full.
            if(content.length() < 50) {
                viewHolder.durationText.setText(EmoticonUtil.toSpannable(SMSHistoryFragmentActivity.this, content));
            } else {
                viewHolder.durationText.setText(EmoticonUtil.toSpannable(SMSHistoryFragmentActivity.this, content.substring(0, 47) + "..."));
            }

            // Listeners are replaced on every bind so a recycled view acts on its current row's
            // number, content, type and date.
            v.setOnClickListener(new HistoryItemClickListener(HistoryAdapter.this, number, content, type, date));
            viewHolder.selectCheckBox.setOnCheckedChangeListener(new HistoryItemCheckListener(this));
        }

        public HistoryAdapter() {
            super(SMSHistoryFragmentActivity.this, false);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public final View newView(Context context, Cursor c, ViewGroup parent) {
            HistoryViewHolder viewHolder = new HistoryViewHolder();
            final View v;

            v = getLayoutInflater().inflate(R.layout.sms_history_items, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.showDateHeader = isNewDateGroup(c);
            viewHolder.selectCheckBox = (CheckBox) v.findViewById(R.id.item_select);
            viewHolder.header = (TextView) v.findViewById(R.id.header);
            viewHolder.nameText = (TextView) v.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) v.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) v.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            viewHolder.durationText = (TextView) v.findViewById(R.id.pcl_duration);
            viewHolder.headerSpec = (LinearLayout) v.findViewById(R.id.header_spec);

            v.setTag(viewHolder);
            return v;
        }

        /**
         * Returns true for the first row or when this row's day differs from the previous row's.
         * The cursor is stepped back one row and then returned, which bindView needs before it
         * reads the rest of the row. For example, rows at 10:00 and 08:00 on the same day give the
         * second row no header.
         */
        public final boolean isNewDateGroup(Cursor c) {
            int currentCursorPosition = c.getPosition();
            String prevDate;
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate =
                    sdf.format(Long.valueOf(c.getLong(c.getColumnIndex("date"))));
            if (c.moveToPosition(currentCursorPosition - 1)) { // try previous date
                prevDate =
                        sdf.format(Long.valueOf(c.getLong(c.getColumnIndex("date"))));
            } else {
                prevDate = "";
            }
            c.moveToPosition(currentCursorPosition);

            // An empty prevDate means there is no previous row, as happens at position 0.
            return prevDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(prevDate);
        }
    }

    /**
     * Child views found once in newView, plus the bound row's number, which is overwritten on each
     * bind.
     */
    static final class HistoryViewHolder {
        TextView header;
        LinearLayout headerSpec;
        ImageView typeIcon;
        TextView numberText;
        TextView timeText;
        TextView durationText;
        TextView nameText;
        ImageView contactImage;
        CheckBox selectCheckBox;

        boolean showDateHeader;
        String number;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.new_sms) {
            startActivity(new Intent(this, NewSMSActivity.class));
        } else if (id == R.id.take_action) {
            String selectedNumberString = "";
            // Joins the ticked numbers with commas, so ["111", "222"] becomes "111,222".
            for (int t = 0; t < selectedNumbers.size(); t++) {
                selectedNumberString = (selectedNumberString.length() == 0 ? new StringBuilder(selectedNumberString) : new StringBuilder(
                        selectedNumberString).append(",")).append(selectedNumbers.get(t)).toString();
            }
            // With select-all ticked every SMS is deleted, whatever the list holds.
            if (selectAllCheckBox.isChecked()) {
                TopUpDatabase.getInstance(this).deleteAllSms();
            } else {
                TopUpDatabase.getInstance(this).deleteSms(selectedNumberString);
            }
            exitEditMode();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepareActivity(this);

        setContentView(R.layout.sms_history_layout);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(this.getString(R.string.title_sms_history));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Handler handler = new Handler();

        // Paging starts at page 1 with no rows counted and the end not yet reached.
        pageCount = 1;
        rowCount = 0;
        previousRowCount = 0;
        scrollOffset = 0;
        reachedEnd = false;
        historyList = (ListView) findViewById(R.id.sms_history);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        historyList.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        historyList.setFastScrollEnabled(true);
        // Loader 0 is the same id that bindView restarts for each following page.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        Button takeActionButton = (Button) findViewById(R.id.take_action);
        takeActionButton.setOnClickListener(this);
        editMode = false;

        selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) findViewById(R.id.edit_option_select_all);
        selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
        selectedNumbers = new ArrayList<String>();

        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(contactLoadedReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The confirm item starts hidden, and onPrepareOptionsMenu later shows either confirm or
        // delete.
        this.getMenuInflater().inflate(R.menu.calllog, menu);
        android.view.MenuItem okItem = menu.findItem(R.id.deleteOK);
        okItem.setVisible(false);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.delete:
                if (editMode) {
                    exitEditMode();
                } else {
                    // Edit mode starts only when the loaded cursor has rows, but the menu is
                    // refreshed either way.
                    if(cursor != null && cursor.getCount()!=0) {
                        editMode = true;
                        selectAllHeader.setVisibility(View.VISIBLE);
                        selectAllCheckBox.setChecked(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                    invalidateOptionsMenu();
                }
                break;
            case R.id.deleteOK:
                // Same deletion as the take_action button: comma-joined numbers, or everything
                // when select-all is ticked.
                String selectedNumberString = "";
                for (int t = 0; t < selectedNumbers.size(); t++) {
                    selectedNumberString = (selectedNumberString.length() == 0 ? new StringBuilder(selectedNumberString) : new StringBuilder(
                            selectedNumberString).append(",")).append(selectedNumbers.get(t)).toString();
                }
                if (selectAllCheckBox.isChecked()) {
                    TopUpDatabase.getInstance(this).deleteAllSms();
                } else {
                    TopUpDatabase.getInstance(this).deleteSms(selectedNumberString);
                }
                exitEditMode();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Rebinds the rows when contact info has loaded, so names and photos newly in ContactCache
     * replace bare numbers and initials.
     */
    private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
                if(historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public final Loader onCreateLoader(int i, Bundle args) {
        HistoryLoader historyLoader = new HistoryLoader(this, this);
        return historyLoader;
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Detaches the adapter from the loader's data when it is reset.
        historyAdapter.changeCursor(null);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        cursor = (Cursor) data;
        historyAdapter.changeCursor(cursor);
        // If rowCount differs from the previous load, the saved scroll spot is restored,
        // previousRowCount catches up and pageCount moves on; if it is unchanged, the list is
        // marked as ended.
        if (rowCount != previousRowCount) {
            historyList.setSelectionFromTop(scrollPosition, scrollOffset);
            previousRowCount = rowCount;
            pageCount++;
            reachedEnd = false;
        } else {
            reachedEnd = true;
        }
    }

    /**
     * Outside edit mode only the menu is refreshed, and selectedNumbers is not cleared here.
     */
    public final void exitEditMode() {
        if (editMode) {
            editMode = false;
            selectAllHeader.setVisibility(View.GONE);
            historyAdapter.notifyDataSetChanged();
        }
        invalidateOptionsMenu();
    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactLoadedReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (editMode) {
            menu.findItem(R.id.deleteOK).setVisible(true);
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.deleteOK).setVisible(false);
            menu.findItem(R.id.delete).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Coming back to the screen drops edit mode and hides the checkboxes.
        exitEditMode();
    }

}
