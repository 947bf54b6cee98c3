/*
 * Lists the stored top-up history from TopUpDatabase with date header rows, and refreshes the
 * status of pending entries. A loader supplies a cursor, which onLoadFinished swaps into
 * TopUpLogAdapter, and getView maps list positions, headers included, onto cursor rows. On resume
 * and on reload, a TopUpStatusTask starts when the database has pending ids, and the status
 * broadcast copies each session item's status into the database. The back press sends a message on
 * the session socket and closes TopUpSession on its own thread; the new top-up button opens
 * MobileTopUpActivity only after the session connects.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import adapters.CursorAdapterBase;
import common.MessageCodec;
import contacts.ContactCache;
import database.TopUpDatabase;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks {

	private ListView historyList;
	private TopUpLogAdapter adapter;
	private TopUpDatabase topUpStore;
	/**
	 * Shared TopUpSession. Its items supply the statuses written to the database, and its socket
	 * carries the message sent on back press.
	 */
	TopUpSession topUpManager;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from worker threads run on
	 * the UI thread.
	 */
	Handler handler;
	Cursor cursor = null;
	/**
	 * Ids the database reports as pending. It is refreshed just before each TopUpStatusTask is
	 * started.
	 */
	String pendingIds[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityUtil.prepareActivity(TopUpLogReportActivity.this);

		setContentView(R.layout.activity_mtu_log);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(
					getString(R.string.title_topup));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		topUpManager = TopUpSession.getInstance(this);

		topUpStore = TopUpDatabase.getInstance(this);

		handler = new Handler();
		historyList = findViewById(R.id.topup_history);

		adapter = new TopUpLogAdapter();

		historyList.setAdapter(adapter);

		// Registered in onCreate and unregistered in onDestroy, so contact loads refresh the list
		// for the whole life of the screen, even while it is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(contactLoadedReceiver,
				new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));

		// Loader id 0 runs the log query; onDestroy destroys the same id.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(contactLoadedReceiver);
		LoaderManager.getInstance(this).destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.topuplog, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home goes through onBackPressed, so the same session shutdown runs as for the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.reload:
			// Reload starts a status task only when there are pending rows; otherwise a toast says
			// there is nothing to check.
			pendingIds = topUpStore.getPendingIds();
			if (pendingIds.length > 0) {
				new TopUpStatusTask(
						TopUpLogReportActivity.this).execute("");

			} else {
				Toast.makeText(this,
						getString(R.string.no_pending_item_in_list),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Each resume rechecks pending top-ups, so statuses are refreshed whenever the user comes
		// back to the screen.
		pendingIds = topUpStore.getPendingIds();
		if (pendingIds.length > 0) {
			new TopUpStatusTask(
					TopUpLogReportActivity.this).execute("");

		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
		// Registered here and unregistered in onPause, so status results are only written while
		// the screen is in the foreground.
		registerReceiver(statusReceiver, intentFilter);
		super.onResume();
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {

				// Each session item holds the top-up id in topUpId, and the value stored as its
				// status comes from status. Both must parse as integers. Otherwise parseInt
				// throws, the remaining items are not written and the dialog stays open.
				for (int i = 0; i < topUpManager.items.size(); i++) {

					int id = Integer.parseInt(topUpManager.items.get(i).topUpId);
					int status = Integer.parseInt(topUpManager.items.get(i).status);
					topUpStore.updateStatus(id, status);
				}

				// The dialog closes only after the loop has written every item.
				TopUpSession.progressDialog.dismiss();
			}
		}
	};

	// Refreshes the list once contact names and photos have been loaded
	private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")
					&& adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onPause() {
		unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created. Only one
		// Loader is used, so the ID is ignored.

		return new TopUpLogLoader(this, this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Set the new data in the adapter.
		Cursor dataCursor = (Cursor) data;
		// notifyDataSetChanged makes the list redraw its rows from the new cursor.
		adapter.swapCursor(dataCursor);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called when a previously created loader is being reset, and thus making its
	 * data unavailable. The application should at this point remove any
	 * references it has to the Cursor.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rows mix log entries (view type 0) with date headers. getItemViewType, positionOffsets and
	 * headerTitles come from CursorAdapterBase.
	 */
	private class TopUpLogAdapter extends CursorAdapterBase {

		public TopUpLogAdapter() {
			// Starts with no cursor; onLoadFinished supplies one.
			super(null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int type = getItemViewType(position);

			if (cursor.getCount() <= 0) {
				return convertView;
			}

			// Type 0 is a log row. Every other type is a date header taken from headerTitles.
			if (type == 0) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.mtu_log_items, null);

					holder = new ViewHolder();
					holder.viewType = type;
					holder.nameText = convertView.findViewById(R.id.pcl_name);
					holder.statusText = convertView.findViewById(R.id.pcl_type);
					holder.numberText = convertView.findViewById(R.id.pcl_number);
					holder.timeText = convertView.findViewById(R.id.pcl_time);
					holder.contactImage = convertView.findViewById(R.id.contact_image);
					holder.durationText = convertView.findViewById(R.id.pcl_duration);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					// When a recycled view's holder was made for another view type, its views are
					// looked up again.
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.nameText = convertView.findViewById(R.id.pcl_name);
						holder.statusText = convertView.findViewById(R.id.pcl_type);
						holder.numberText = convertView.findViewById(R.id.pcl_number);
						holder.timeText = convertView.findViewById(R.id.pcl_time);
						holder.contactImage = convertView.findViewById(R.id.contact_image);
						holder.durationText = convertView.findViewById(R.id.pcl_duration);
					}
				}

				// List positions include the header rows. Subtracting positionOffsets.get(position) gives
				// the cursor row; for example, position 5 with an offset of 2 reads row 3.
				cursor.moveToPosition(position - positionOffsets.get(position));

				String number = cursor.getString(cursor
						.getColumnIndex("number"));

				String cost = cursor.getString(cursor
						.getColumnIndex("amount"));
				int status = cursor.getInt(cursor
						.getColumnIndex("status"));
				long time = cursor.getLong(cursor
						.getColumnIndex("date"));
				// When ContactCache has no name for the number, the number itself is shown as the
				// name and the second line reads unknown.
				String name = ContactCache.nameByNumber.get(number);

				if (name == null || name.equals("")) {
					name = number;
					holder.nameText.setText(name);

					holder.numberText.setText(getString(R.string.unknown));
				} else {
					holder.nameText.setText(name);
					holder.numberText.setText(number);
				}

				holder.timeText.setText(DateFormat.getTimeInstance(
						DateFormat.SHORT).format(new Date(time)));

				// Status 1 shows success in green and 0 shows failed in red. Any other value, such
				// as 2, shows pending in orange.
				if (status == 1) {
					holder.statusText.setText(getString(R.string.success));
					holder.statusText.setTextColor(getResources().getColor(R.color.appGreen));
				} else if (status == 0) {
					holder.statusText.setText(getString(R.string.failed));
					holder.statusText.setTextColor(getResources().getColor(R.color.red));
				} else {
					holder.statusText.setText(getString(R.string.pending));
					holder.statusText.setTextColor(getResources().getColor(R.color.orange));
				}

				String photoUri = ContactCache.photoByNumber.get(number);
				// A missing or empty photo URI is passed as null, and the name is always given for
				// the fallback image.
				if (TextUtils.isEmpty(photoUri)) {
					ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, null, holder.contactImage, name);
				} else {
					ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, photoUri, holder.contactImage, name);
				}

				holder.durationText.setText(getString(R.string.amount)
						+ ": " + cost);

			} else {

				ViewHolder holder;
				if (convertView == null) {

					convertView = getLayoutInflater().inflate(
							R.layout.mtu_log_header, null);

					holder = new ViewHolder();
					holder.viewType = type;
					holder.timeText = convertView.findViewById(R.id.pcl_header);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.timeText = convertView.findViewById(R.id.pcl_header);
					}
				}

				// A header row takes its text from headerTitles at the same list position.
				holder.timeText.setText(headerTitles.get(position));

			}
			return convertView;
		}

	}

	/**
	 * Holds one row's views in the row's tag. viewType records which layout the views came from,
	 * and header rows fill only timeText.
	 */
	static final class ViewHolder {
		int viewType;
		TextView durationText;
		TextView statusText;
		TextView nameText;
		TextView numberText;
		TextView timeText;
		ImageView contactImage;
	}

	/**
	 * Handles the buttons with ids cancel_topup and new_topup; any other id is ignored.
	 */
	public void onClick(View view) {
		final int id = view.getId();

		switch (id) {
		case R.id.cancel_topup:

			finish();

			break;
		case R.id.new_topup:

			// Connecting uses the network, so it runs in an AsyncTask. MobileTopUpActivity opens
			// only if the session is connected afterwards; otherwise a toast is posted through the
			// handler.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... unused) {
					if (!topUpManager.isConnected())
						topUpManager.connect();

					if (topUpManager.isConnected()) {

						Intent i = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);

						startActivity(i);

					} else {

						TopUpSession.progressDialog.dismiss();
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										TopUpLogReportActivity.this,
										R.string.connection_closed_alert,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					return null;
				}
			}.execute();

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// The shared dialog is closed first so it does not outlive the screen.
		TopUpSession.progressDialog.dismiss();

		// The socket work runs on a new thread because network calls are not allowed on the main
		// thread. The screen finishes without waiting for that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String encodeMsg;
				try {
					if (topUpManager.isConnected()) {

						// The session id is joined with the separator and the salt, encoded by
						// MessageCodec, and sent only while connected. close is called whether or
						// not the session was connected.
						encodeMsg = MessageCodec
								.encode(topUpManager.sessionId
										+ TopUpSession.separator
										+ TopUpSession.salt);
						MessageCodec.send(topUpManager.getSocket(),
								TopUpSession.separator, encodeMsg);

					}
					topUpManager.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		super.onBackPressed();

	}


}
