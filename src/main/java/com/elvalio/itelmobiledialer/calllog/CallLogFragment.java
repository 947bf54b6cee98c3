/*
 * Lists call-log rows from cursors delivered by a loader with id 0, grouped under day headers, and
 * deletes rows singly from a context menu or in bulk through an edit mode. Paging is driven from
 * the adapter: binding the last row of a cursor with at least 50 rows restarts the loader, and
 * onLoadFinished() swaps in the new cursor and compares itemCount with its previous value to
 * decide whether more pages remain. selectedIds, editMode and the select-all checkbox are shared
 * by the adapter, the options menu and the take_action button. A local broadcast about loaded
 * contact info rebinds the rows so names and photos from ContactCache appear.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import adapters.BaseCursorAdapter;
import contacts.ContactCache;
import database.TopUpDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogFragment  extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    private ListView listView = null;
    private Handler  handler  = null;
    /**
     * Scroll position captured in bindView() and restored by onLoadFinished() after a reload;
     * topOffset is the pixel top of the first visible child.
     */
    private int firstVisiblePosition = 0;
    /**
     * Starts at 1 and grows by one on each delivery whose itemCount differs from the previous one.
     */
    int  pageNumber  = 1;
    /**
     * Bounds the select-all loop and marks the last row in bindView(); this class reads it but
     * never assigns it.
     */
    int  itemCount   = 0;
    private int lastItemCount = 0;
    private int topOffset     = 0;
    /**
     * Once true, bindView() stops restarting the loader until a delivery brings a different
     * itemCount.
     */
    private boolean        endReached    = false;
    /**
     * Holds the _id values of checked rows; created in onCreateView(), so it is null before the
     * view exists.
     */
    ArrayList<Long> selectedIds   = null;
    /**
     * Latest cursor from onLoadFinished(); null until the first delivery, and read by select-all
     * and the delete menu item.
     */
    Cursor                 cursor        = null;
    private boolean        editMode      = false;
    private LinearLayout   selectAllHeader;
    private ViewGroup      rootView      = null;
    CheckBox               selectAllCheckBox;
    CallLogAdapter         adapter;
    /**
     * Set by newInstance() right after construction; stays all when the fragment is built another
     * way.
     */
    CallLogType            type          = CallLogType.all;
    /**
     * Reacts only to the presence of the extras key, whatever its value, and just rebinds the rows
     * so bindView() reads the updated contact cache.
     */
    private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {

        public final void onReceive( Context context, Intent intent ) {
            Bundle extras = intent.getExtras();
            if( extras != null ) {
                if( extras.containsKey( "TYPE_CONTACT_INFO_LOADED_SIGNAL" ) ) {
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public final View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle ) {
        rootView = (ViewGroup) layoutInflater.inflate( com.elvalio.mobiledialer.call_world_43883.R.layout.calllog_main, null );
        ((Button) rootView.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.take_action )).setOnClickListener( this );
        selectAllHeader = rootView.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.select_all_header );
        selectAllCheckBox = rootView.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.edit_option_select_all );
        // Checked: rewinds the cursor, replaces selectedIds with the _id of the first itemCount
        // rows and rewinds again, so with ids 7, 8, 9 and itemCount 3 the list becomes [7, 8, 9].
        // Unchecked: empties the selection. Either way the rows are rebound so their checkboxes
        // follow.
        selectAllCheckBox.setOnClickListener( new View.OnClickListener() {

            public void onClick( View view ) {
                int i = 0;
                if( selectAllCheckBox.isChecked() ) {
                    selectAllCheckBox.setChecked( true );
                    cursor.moveToFirst();
                    selectedIds.clear();
                    for( ; i < itemCount; i++ ) {
                        selectedIds.add( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "_id" ) ) ) );
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked( false );
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
        selectedIds = new ArrayList();
        // A Handler made here is tied to the main thread's looper, so the posted runnable runs on
        // the main thread after onCreateView() returns, not inside it.
        handler = new Handler();
        listView = rootView.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.list_call_logs );
        adapter = new CallLogAdapter();
        listView.setAdapter( adapter );
        registerForContextMenu( listView );
        handler.post( new CallLogRunnable( this ) );
        // Paired with the unregister in onDestroyView(); keep the receiver and filter the same in both.
        LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( contactLoadedReceiver, new IntentFilter( "CONTACT_LOADED_INTENT_FILTER" ) );
        return rootView;
    }

    public void onClick( View view ) {
        if( view.getId() == com.elvalio.mobiledialer.call_world_43883.R.id.take_action ) {
            // Selected ids go into idList in list order; the "," argument is used only once idList is
            // non-empty, so it falls between ids. Keep this block in step with the deleteOK case
            // in onOptionsItemSelected().
            String idList = "";
            for( int i = 0; i < selectedIds.size(); i++ ) {
                StringBuilder builder = idList.length() == 0 ? new StringBuilder( idList ) : new StringBuilder( idList ).append( "," );
                idList = builder.append( selectedIds.get( i ) ).toString();
            }
            // With select-all checked, every call log is deleted and idList is not used.
            if( selectAllCheckBox.isChecked() ) {
                TopUpDatabase.getInstance( getActivity() ).deleteAllCallLogs();
            } else {
                TopUpDatabase.getInstance( getActivity() ).deleteCallLogs( idList );
            }
            // Resets the bulk-selection UI before leaving edit mode, the same steps the deleteOK
            // menu item takes.
            selectAllHeader.setVisibility( View.GONE );
            selectAllCheckBox.setChecked( false );
            adapter.notifyDataSetChanged();
            exitEditMode();
        }
    }

    /**
     * The list type goes straight into the field, not into an arguments bundle.
     */
    public static CallLogFragment newInstance(CallLogType callLogType) {
        CallLogFragment callLogFragment = new CallLogFragment();
        callLogFragment.type = callLogType;
        return callLogFragment;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Ignores id and args; every call builds a fresh CallLogLoader tied to this fragment,
        // which is what restartLoader(0, ...) in bindView() relies on for each new page.
        return new com.elvalio.itelmobiledialer.calllog.CallLogLoader( this, getActivity() );
    }

    @Override
    public final void onLoadFinished( Loader loader, Object data ) {
        cursor = (Cursor) data;
        adapter.changeCursor( cursor );
        // itemCount is compared with its value at the previous delivery. A changed count restores
        // the saved scroll position and counts another page. An unchanged count sets endReached,
        // which stops bindView() from asking for more rows.
        if( itemCount != lastItemCount ) {
            // Example: lastItemCount 0 and itemCount 50 restore the scroll, set lastItemCount to
            // 50 and pageNumber to 2; a later delivery still at 50 sets endReached instead.
            listView.setSelectionFromTop( firstVisiblePosition, topOffset );
            lastItemCount = itemCount;
            pageNumber++;
            endReached = false;
        } else {
            endReached = true;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor; the cursor field keeps its last reference.
        adapter.changeCursor( null );
    }

    @Override
    public final void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        // Without this call the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onActivityCreated( Bundle bundle ) {
        super.onActivityCreated( bundle );
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate( com.elvalio.mobiledialer.call_world_43883.R.menu.calllog, menu );
        // deleteOK starts hidden; onPrepareOptionsMenu() swaps delete and deleteOK by editMode
        // each time the menu is invalidated.
        menu.findItem( com.elvalio.mobiledialer.call_world_43883.R.id.deleteOK ).setVisible( false );
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        if( editMode ) {
            menu.findItem( com.elvalio.mobiledialer.call_world_43883.R.id.deleteOK ).setVisible( true );
            menu.findItem( com.elvalio.mobiledialer.call_world_43883.R.id.delete ).setVisible( false );
        } else {
            menu.findItem( com.elvalio.mobiledialer.call_world_43883.R.id.deleteOK ).setVisible( false );
            menu.findItem( com.elvalio.mobiledialer.call_world_43883.R.id.delete ).setVisible( true );
        }
    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem menuItem ) {
        String idList = "";
        // Returns false for every item, so after these cases run the selection is still offered to
        // other handlers.
        switch( menuItem.getItemId() ) {
            case com.elvalio.mobiledialer.call_world_43883.R.id.delete :
                if( !editMode ) {
                    // Entering edit mode needs at least one row in the current cursor; with none,
                    // delete does nothing but refresh the menu.
                    if( cursor.getCount() != 0 ) {
                        editMode = true;
                        selectAllHeader.setVisibility( View.VISIBLE );
                        selectAllCheckBox.setChecked( false );
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    exitEditMode();
                }
                if( getActivity() != null ) {
                    getActivity().invalidateOptionsMenu();
                }
                break;

            case com.elvalio.mobiledialer.call_world_43883.R.id.deleteOK :
                for( int i = 0; i < selectedIds.size(); i++ ) {
                    StringBuilder builder = idList.length() == 0 ? new StringBuilder( idList ) : new StringBuilder( idList ).append( "," );
                    idList = builder.append( selectedIds.get( i ) ).toString();
                }
                if( selectAllCheckBox.isChecked() ) {
                    TopUpDatabase.getInstance( getActivity() ).deleteAllCallLogs();
                } else {
                    TopUpDatabase.getInstance( getActivity() ).deleteCallLogs( idList );
                }
                selectAllHeader.setVisibility( View.GONE );
                selectAllCheckBox.setChecked( false );
                adapter.notifyDataSetChanged();
                exitEditMode();
                break;

        }
        return false;
    }

    @Override
    public final boolean onContextItemSelected( MenuItem menuItem ) {
        switch( menuItem.getItemId() ) {
            // Deletes the long-pressed row by the id the list reports for it; a missing menu info
            // skips the delete but still consumes the event.
            case com.elvalio.mobiledialer.call_world_43883.R.id.delete_item :
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
                if( adapterContextMenuInfo != null ) {
                    TopUpDatabase.getInstance( getActivity() ).deleteCallLogs( String.valueOf( adapterContextMenuInfo.id ) );
                }
                return true;

        }
        return false;
    }

    @Override
    public final void onDestroyView() {
        // Tears down loader 0 and the contact receiver before the view goes away, matching what
        // onCreateView() started.
        LoaderManager.getInstance( this ).destroyLoader(0);
        LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( contactLoadedReceiver );
        super.onDestroyView();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu( contextMenu, view, contextMenuInfo );
        getActivity().getMenuInflater().inflate( com.elvalio.mobiledialer.call_world_43883.R.menu.context_menu_edit_options, contextMenu );
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume leaves edit mode and refreshes the options menu, so the delete/deleteOK
        // pair is back to its normal state.
        exitEditMode();
    }

    public final void exitEditMode() {
        // Only this branch touches the header and rows; the menu is invalidated even when not in
        // edit mode, so onPrepareOptionsMenu() re-runs on each call.
        if( editMode ) {
            editMode = false;
            selectAllHeader.setVisibility( View.GONE );
            adapter.notifyDataSetChanged();
        }
        if( getActivity() != null ) {
            getActivity().invalidateOptionsMenu();
        }
    }

    static void dialNumber(CallLogFragment callLogFragment, String number) {
        // Switches the parent RootActivity to the dialer first; the cast on the next line expects
        // the current activity after that switch to be an ITelMobileDialerGUI.
        RootActivity rootActivity = (RootActivity) callLogFragment.getActivity().getParent();
        rootActivity.switchToDialer();
        ((ITelMobileDialerGUI) rootActivity.getCurrentActivity()).setNumber( number );
    }

    /**
     * Chosen per fragment through newInstance(); the activity creates one fragment each for all
     * and missed.
     */
    public enum CallLogType {
        all,
        voip,
        missed,
        accessNumber
    }

    /**
     * Cached child views of one row, stored as the row view's tag in newView(); showHeader and id
     * are rewritten on every bind.
     */
    static final class ViewHolder {
        CheckBox      checkBox;
        LinearLayout  logItem;
        TextView      nameText;
        TextView      headerText;
        LinearLayout  headerSpec;
        TextView      numberText;
        ImageView     typeIcon;
        TextView      timeText;
        TextView      durationText;
        ImageView     contactImage;
        boolean       showHeader;
        long          id;
    }

    /**
     * An inner class, so it reads editMode, selectedIds, itemCount and listView of the fragment
     * directly.
     */
    final class CallLogAdapter extends BaseCursorAdapter {
        public CallLogAdapter() {
            super( CallLogFragment.this.getActivity(), false );
        }

        /**
         * Gives helpers that receive the adapter, such as the click listeners built in bindView(),
         * a way back to the fragment.
         */
        CallLogFragment fragment() {
            return CallLogFragment.this;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        public final View newView( Context context, Cursor cursor, ViewGroup viewGroup ) {
            View       inflate    = CallLogFragment.this.getLayoutInflater().inflate( com.elvalio.mobiledialer.call_world_43883.R.layout.calllog_items, null );
            ViewHolder localViewHolder = new ViewHolder();
            localViewHolder.checkBox = (CheckBox) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.item_select );
            localViewHolder.logItem = (LinearLayout) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.log_item );
            // Computed again in bindView(), because a reused view may land on a row with a different
            // header state.
            localViewHolder.showHeader = isNewDateGroup( cursor );
            localViewHolder.headerText = (TextView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.header );
            localViewHolder.nameText = (TextView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.pcl_name );
            localViewHolder.typeIcon = (ImageView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.pcl_type );
            localViewHolder.numberText = (TextView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.pcl_number );
            localViewHolder.timeText = (TextView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.pcl_time );
            localViewHolder.contactImage = (ImageView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.contact_image );
            localViewHolder.headerSpec = (LinearLayout) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.header_spec );
            localViewHolder.durationText = (TextView) inflate.findViewById( com.elvalio.mobiledialer.call_world_43883.R.id.pcl_duration );
            inflate.setTag( localViewHolder );
            return inflate;
        }

        public final void bindView( View view, Context context, Cursor cursor ) {
            if( cursor == null )
                return;

            // Relies on the holder set as the tag in newView(); every row view handed here comes
            // from that method.
            ViewHolder localViewHolder = (ViewHolder) view.getTag();
            localViewHolder.showHeader = isNewDateGroup( cursor );
            // Saves the scroll position on every bind, so a reload in onLoadFinished() can put the list back
            // where the user was.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View childAt = listView.getChildAt( 0 );
            topOffset = childAt == null ? 0 : childAt.getTop();
            if( editMode ) {
                localViewHolder.checkBox.setVisibility( View.VISIBLE );
            } else {
                localViewHolder.checkBox.setVisibility( View.GONE );
                localViewHolder.checkBox.setChecked( false );
            }
            // Restart the loader for the next page once the last row of a full page is bound
            if( cursor.getPosition() == itemCount - 1 && !endReached && cursor.getCount() >= 50 ) {
                // Example: a 50-row cursor with itemCount 50 restarts the loader when row 49 is
                // bound, unless the last delivery set endReached.
                LoaderManager.getInstance( CallLogFragment.this ).restartLoader(0, null, CallLogFragment.this);
            }
            if( localViewHolder.showHeader ) {
                localViewHolder.headerSpec.setVisibility( View.VISIBLE );
                // Day-level pattern in the default locale; the same pattern is used by
                // isNewDateGroup(), so headers and grouping agree on what a day is.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "dd, MMM yyyy" );
                String format = simpleDateFormat.format( new Date( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
                // Compares day-level strings only, so any time on the current day reads as today.
                // Yesterday is now minus 24 hours.
                if( format.equals( simpleDateFormat.format( new Date() ) ) ) {
                    format = CallLogFragment.this.getString(com.elvalio.mobiledialer.call_world_43883.R.string.today);
                } else if( format.equals( simpleDateFormat.format( new Date( System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS ) ) ) ) {
                    format = CallLogFragment.this.getString(com.elvalio.mobiledialer.call_world_43883.R.string.yesterday);
                }
                localViewHolder.headerText.setText( format );
            } else {
                localViewHolder.headerSpec.setVisibility( View.GONE );
            }
            // Columns are looked up by name on each bind; duration arrives as a string and is
            // parsed further down.
            String number = cursor.getString( cursor.getColumnIndex( "number" ) );
            String duration = cursor.getString( cursor.getColumnIndex( "duration" ) );
            int minuteUnit = cursor.getInt( cursor.getColumnIndex( "mininsec" ) );
            int callType = cursor.getInt( cursor.getColumnIndex( "type" ) );
            long date = cursor.getLong( cursor.getColumnIndex( "date" ) );
            localViewHolder.id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            // The checkbox follows selectedIds, not the reused view's old state, so a recycled row
            // shows its own selection.
            if( selectedIds.contains( Long.valueOf( localViewHolder.id ) ) ) {
                localViewHolder.checkBox.setChecked( true );
            } else {
                localViewHolder.checkBox.setChecked( false );
            }
            localViewHolder.timeText.setText( DateFormat.getTimeInstance( DateFormat.SHORT ).format( new Date( date ) ) );
            // Types 1, 0, 2 and 3 pick the incoming, outgoing, missed and outgoing_callthrough
            // drawables; any other value leaves the background the reused view already had.
            if( callType == 1 ) {
                localViewHolder.typeIcon.setBackgroundResource( com.elvalio.mobiledialer.call_world_43883.R.drawable.incoming );
            } else if( callType == 0 ) {
                localViewHolder.typeIcon.setBackgroundResource( com.elvalio.mobiledialer.call_world_43883.R.drawable.outgoing );
            } else if( callType == 2 ) {
                localViewHolder.typeIcon.setBackgroundResource( com.elvalio.mobiledialer.call_world_43883.R.drawable.missed );
            } else if( callType == 3 ) {
                localViewHolder.typeIcon.setBackgroundResource( com.elvalio.mobiledialer.call_world_43883.R.drawable.outgoing_callthrough );
            }
            // Only type 2 rows get a red name; all others are set back to black, which a reused
            // view needs.
            if( callType == 2 ) {
                localViewHolder.nameText.setTextColor( CallLogFragment.this.getResources().getColor( com.elvalio.mobiledialer.call_world_43883.R.color.red ) );
            } else {
                localViewHolder.nameText.setTextColor( CallLogFragment.this.getResources().getColor( com.elvalio.mobiledialer.call_world_43883.R.color.black ) );
            }
            String name = ContactCache.nameByNumber.get( number );
            // With no cached name, or an empty one, the number is shown as the name, the unknown
            // string takes the number line, and the number feeds the initials below.
            if( name == null || name.equals( "" ) ) {
                localViewHolder.nameText.setText( number );
                localViewHolder.numberText.setText( CallLogFragment.this.getString(com.elvalio.mobiledialer.call_world_43883.R.string.unknown) );
                name = number;
            } else {
                localViewHolder.nameText.setText( name );
                localViewHolder.numberText.setText( number );
            }
            String photoUri = ContactCache.photoByNumber.get( number );
            // An empty or missing photo is passed as null, so loadImageOrInitials() gets the name
            // to build initials from.
            if( TextUtils.isEmpty( photoUri ) ) {
                ImageUtil.loadImageOrInitials( CallLogFragment.this.getActivity(), null, localViewHolder.contactImage, name );
            } else {
                ImageUtil.loadImageOrInitials( CallLogFragment.this.getActivity(), photoUri, localViewHolder.contactImage, name );
            }
            // Throws NumberFormatException when the duration column is null or not a whole number.
            long durationMs = Long.parseLong( duration );
            StringBuilder sb = new StringBuilder();
            sb.append( "Duration: " );
            // Scale the stored duration by the per-minute unit (60 when not set)
            long remaining = (long) ((60.0d / ((double) (minuteUnit <= 0 ? 60 : minuteUnit))) * ((double) durationMs));
            // With unit 60 the value is unchanged; with unit 30 it doubles. Example: 3725000 at
            // unit 60 gives "Duration: 1h:02m:05s". 125000 at unit 30 becomes 250000 and gives
            // "04m:10s".
            // Whole hours and minutes roll over, and after hours the minutes are always shown,
            // so 3600000 gives "1h:00m:00s".
            long total = remaining;
            if( remaining >= DateUtils.HOUR_IN_MILLIS ) {
                sb.append( remaining / DateUtils.HOUR_IN_MILLIS );
                sb.append( "h:" );
                remaining %= DateUtils.HOUR_IN_MILLIS;
            }
            if( remaining >= DateUtils.MINUTE_IN_MILLIS || total >= DateUtils.HOUR_IN_MILLIS ) {
                long minutes = remaining / DateUtils.MINUTE_IN_MILLIS;
                if( minutes < 10 ) {
                    sb.append( '0' );
                }
                sb.append( minutes );
                sb.append( "m:" );
                remaining %= DateUtils.MINUTE_IN_MILLIS;
            }
            // Seconds are truncated, not rounded: 59999 at unit 60 gives "Duration: 59s", and 5000
            // gives "Duration: 05s" with no minute part.
            long seconds = remaining / DateUtils.SECOND_IN_MILLIS;
            if( seconds < 10 ) {
                sb.append( '0' );
            }
            sb.append( seconds );
            sb.append( 's' );
            localViewHolder.durationText.setText( sb.toString() );
            // Listeners are replaced on each bind so they carry this row's number and holder
            // rather than those of the row the view showed before.
            localViewHolder.logItem.setOnClickListener( new com.elvalio.itelmobiledialer.calllog.CallLogClickListener( this, number, localViewHolder ) );
            localViewHolder.logItem.setOnLongClickListener( new com.elvalio.itelmobiledialer.calllog.CallLogLongClickListener() );
            localViewHolder.checkBox.setOnCheckedChangeListener( new CallLogCheckedChangeListener( this ) );
        }

        // True when the row is the first one or its day differs from the previous row's
        public final boolean isNewDateGroup( Cursor cursor ) {
            int position = cursor.getPosition();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "dd, MMM yyyy" );
            String format = simpleDateFormat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
            String str = "";
            // At position 0, moving to -1 fails and str stays empty, so the first row always
            // starts a group; rows of the same day, such as two on one date, make the second
            // return false.
            if( cursor.moveToPosition( position - 1 ) ) {
                str = simpleDateFormat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
            }
            // Moves back to the row being bound, because bindView() reads its other columns right after
            // this call.
            cursor.moveToPosition( position );
            if( str.equalsIgnoreCase( "" ) || !format.equalsIgnoreCase( str ) ) {
                return true;
            }
            return false;
        }
    }

}
