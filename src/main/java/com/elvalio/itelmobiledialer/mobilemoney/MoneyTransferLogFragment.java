/*
 * Shows the money transfer history. A loader delivers a cursor, and HistoryAdapter renders it as
 * header rows and transfer rows. On create, when the activity's cookie is empty, and from the
 * reload menu item, pending transaction IDs from TopUpDatabase are passed to the activity's
 * checkStatus. No check is made while a transfer is in progress. A receiver, active only between
 * onResume and onPause, takes each "check_status_action" broadcast. It writes the connection's
 * status results into the database, posts a history reload, dismisses the session status dialog
 * and clears pendingReload.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.text.DateFormat;
import java.util.Date;

import adapters.CursorAdapterBase;
import contacts.ContactCache;
import database.TopUpDatabase;
import listeners.ReloadClickListener;
import logging.Logger;

/*
 * Controller and view part of Money Transfer History.
 */
public class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Set in onCreateView; it gets a new adapter each time the loader delivers a cursor.
	 */
	ListView historyList;
	/**
	 * Static flag, set just before checkStatus is called and cleared once the status broadcast has
	 * been handled.
	 */
	public static boolean pendingReload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.money_transfer_log, container, false);
		ImageView background = (ImageView) root.findViewById(R.id.background_image_view);
		BrandingManager.getInstance(getActivity()).loadBackground(getActivity(), background);
		BrandingManager.getInstance(getActivity()).loadIcon(getActivity(), SIPProvider.getStunInfo().enableCustomization);
		historyList = (ListView) root.findViewById(R.id.money_transfer_history);
		FloatingActionButton newTransfer = (FloatingActionButton) root.findViewById(R.id.new_money_transfer);
		newTransfer.setOnClickListener(new NewTransferClickListener(this));

		Button reloadPendingTransaction = (Button) root.findViewById(R.id.reload_pending_transaction);
		reloadPendingTransaction.setOnClickListener(new ReloadClickListener(this));
		// Loader id 0 with this fragment as callbacks; onCreateLoader supplies a
		// MoneyTransferLoader.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		return root;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new MoneyTransferLoader(this, getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw LoaderCallbacks type delivers an Object, which is cast back to the Cursor the
		// loader produces.
		Cursor cursor = (Cursor) data;
		HistoryAdapter adapter = new HistoryAdapter(cursor);
		historyList.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter so the list stops reading from a cursor that is being reset.
		historyList.setAdapter(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The cast requires the host activity to be a MoneyTransferActivity.
		String cookie = ((MoneyTransferActivity) getActivity()).cookie;
		// Only an empty cookie starts the check; a null cookie does not, because "".equals(null)
		// is false.
		if ("".equals(cookie)) {
			String[] statusUpdate = TopUpDatabase.getInstance(getActivity()).getPendingTransactionIds();
			// No check is sent while a transfer is running, and none when there are no pending
			// IDs.
			if (statusUpdate.length > 0 && MoneyTransferActivity.transactionInProgress == false) {
				pendingReload = true;
				((MoneyTransferActivity) getActivity()).checkStatus(statusUpdate);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topuplog, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.reload) {
			String[] statusUpdate = TopUpDatabase.getInstance(getActivity()).getPendingTransactionIds();
			// A null or empty ID list shows a toast. Pending IDs during an active transfer are
			// ignored with no feedback.
			if (statusUpdate != null && statusUpdate.length > 0 && MoneyTransferActivity.transactionInProgress == false) {
				pendingReload = true;
				((MoneyTransferActivity) getActivity()).checkStatus(statusUpdate);
			} else if (statusUpdate == null || statusUpdate.length == 0) {
				Toast.makeText(getActivity(), getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
			}
		}
		// Returns false even after handling reload, so the selection is not reported as consumed.
		return false;
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("check_status_action")) {
				// Each result with a non-empty transferId and status is parsed and stored. For
				// example, "42" and "1" become updateStatus(42, 1), which the list then shows as
				// success. Entries with an empty field are skipped. Non-numeric text makes
				// parseInt throw.
				for (int i = 0; i < MoneyTransferActivity.connection.statusResults.size(); ++i) {
					Logger.log(MoneyTransferActivity.connection.statusResults.get(i).transferId + " : " + MoneyTransferActivity.connection.statusResults.get(i).status + " : " + MoneyTransferActivity.connection.statusResults.get(i).message);
					if (!MoneyTransferActivity.connection.statusResults.get(i).transferId.equals("")) {
						int transferID = Integer.parseInt(MoneyTransferActivity.connection.statusResults.get(i).transferId);
						if (!MoneyTransferActivity.connection.statusResults.get(i).status.equals("")) {
							int status = Integer.parseInt(MoneyTransferActivity.connection.statusResults.get(i).status);
							TopUpDatabase.getInstance(getActivity()).updateStatus(transferID, status);
						}
					}
				}
				// The reload is posted after every database update, so the reloaded list includes
				// them.
				new Handler().post(new HistoryReloadRunnable(MoneyTransferLogFragment.this));
				MoneyTransferSession.statusDialog.dismiss();
				pendingReload = false;
			}
		}
	};

	@Override
	public void onPause() {
		// Unregisters the receiver registered in onResume; keep the two paired.
		getActivity().unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("check_status_action");
		// A context-wide receiver, not a LocalBroadcastManager one, so it hears broadcasts sent
		// through the Context.
		getActivity().registerReceiver(statusReceiver, intentFilter);
		super.onResume();
	}

	/**
	 * viewType records which layout the cached views belong to. Item rows fill every field, and
	 * headers use only timeView for their title.
	 */
	final static class ViewHolder {
		int viewType;
		TextView nameView;
		TextView timeView;
		TextView statusView;
		TextView numberView;
		ImageView contactImage;
		TextView amountView;
	}

	/**
	 * Builds rows from CursorAdapterBase's cursor, its per-position offsets and its header titles.
	 */
	final class HistoryAdapter extends CursorAdapterBase {

		public HistoryAdapter(Cursor c) {
			super(c);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Type 0 is a transfer row; any other type is a header.
			final int type = getItemViewType(position);
			Cursor c = this.cursor;

			// With an empty cursor, the recycled view, which may be null, is returned unchanged.
			if (c.getCount() <= 0) {
				return convertView;
			}

			View row;
			if (type == 0) {
				ViewHolder holder = null;
				if (convertView == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View fullRow = inflater.inflate(R.layout.money_transfer_log_items, null);
					holder = new ViewHolder();
					holder.viewType = type;
					holder.nameView = (TextView) fullRow.findViewById(R.id.pcl_name);
					holder.statusView = (TextView) fullRow.findViewById(R.id.pcl_type);
					holder.numberView = (TextView) fullRow.findViewById(R.id.pcl_number);
					holder.timeView = (TextView) fullRow.findViewById(R.id.pcl_time);
					holder.contactImage = (ImageView) fullRow.findViewById(R.id.contact_image);
					holder.amountView = (TextView) fullRow.findViewById(R.id.pcl_duration);
					fullRow.setTag(holder);
					row = fullRow;
				} else {
					holder = (ViewHolder) convertView.getTag();
					// A recycled view whose holder was filled for the other type has its views
					// looked up again.
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
						holder.statusView = (TextView) convertView.findViewById(R.id.pcl_type);
						holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
						holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
						holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
						holder.amountView = (TextView) convertView.findViewById(R.id.pcl_duration);
					}
					row = convertView;
				}

				// The offset for this position is subtracted to reach the cursor row. For example,
				// position 5 with an offset of 2 reads cursor row 3.
				c.moveToPosition(position - this.positionOffsets.get(position).intValue());

				String ourNumber = c.getString(c.getColumnIndex("number"));
				String amount = c.getString(c.getColumnIndex("amount"));
				int status = c.getInt(c.getColumnIndex("status"));
				long date = c.getLong(c.getColumnIndex("date"));
				String cname = ContactCache.nameByNumber.get(ourNumber);
				// With no cached name, the number takes the name slot, "unknown" fills the number
				// slot, and the number is also used for the initials.
				if (cname == null || cname.equals("")) {
					holder.nameView.setText(ourNumber);
					holder.numberView.setText(getString(R.string.unknown));
					cname = ourNumber;
				} else {
					holder.nameView.setText(cname);
					holder.numberView.setText(ourNumber);
				}

				// Only the time of day is shown, in the short locale format.
				holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

				// Status 1 is success (green), 0 is failed (red), and any other value shows as
				// pending (orange).
				if (status == 1) {
					holder.statusView.setText(getString(R.string.success));
					holder.statusView.setTextColor(getResources().getColor(R.color.appGreen));
				} else if (status == 0) {
					holder.statusView.setText(getString(R.string.failed));
					holder.statusView.setTextColor(getResources().getColor(R.color.red));
				} else {
					holder.statusView.setText(getString(R.string.pending));
					holder.statusView.setTextColor(getResources().getColor(R.color.orange));
				}

				String contactImageURL = ContactCache.photoByNumber.get(ourNumber);
				if (TextUtils.isEmpty(contactImageURL)) {
					// An empty or missing photo URL is passed as null, leaving loadImageOrInitials
					// to use the name.
					ImageUtil.loadImageOrInitials(getActivity(), null, holder.contactImage, cname);
				} else {
					ImageUtil.loadImageOrInitials(getActivity(), contactImageURL, holder.contactImage, cname);
				}

				holder.amountView.setText(getString(R.string.amount) + ": " + amount);


			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View hdr = inflater.inflate(R.layout.money_transfer_log_header, null);
					holder = new ViewHolder();
					holder.viewType = type;
					holder.timeView = (TextView) hdr.findViewById(R.id.pcl_header);
					hdr.setTag(holder);
					row = hdr;
				} else {
					holder = (ViewHolder) convertView.getTag();
					if (holder.viewType != type) {
						holder.viewType = type;
						holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
					}
					row = convertView;
				}

				// The header text is looked up by list position, not by cursor row.
				holder.timeView.setText(this.headerTitles.get(position));
			}

			return row;
		}

	}
}
