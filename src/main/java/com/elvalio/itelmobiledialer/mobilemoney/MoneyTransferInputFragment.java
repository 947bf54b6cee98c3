/*
 * Runs the money transfer input form. It fills the country, transaction type and account type
 * spinners from the hosting MoneyTransferActivity's country list and from connection.bankData, and
 * it refreshes them when local broadcasts arrive. Background tasks connect and log in, request
 * service types for the chosen country, and send the amount request over the shared socket. The
 * tasks and the receiver all open and close the one static MoneyTransferSession.progressDialog.
 * Before the amount request goes out, the form values are copied into
 * MoneyTransferActivity.transferRequest, and the spinner positions are stored on the activity so
 * they can be restored later.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.ContactNumberPicker;
import com.elvalio.mobiledialer.call_world_43883.R;

import logging.Logger;
import protocol.RequestMessageBuilder;

import java.util.ArrayList;

/**
 * The spinner adapters wrap the list fields below directly. Clearing and refilling those same list
 * instances, then calling notifyDataSetChanged, updates the spinners in place, so the lists must
 * never be replaced after onCreateView.
 */
public class MoneyTransferInputFragment extends Fragment {

	/**
	 * Created again in each onResume on the main thread. AmountRequestTask uses it to post a toast
	 * from its background thread.
	 */
	private Handler handler;
	/**
	 * Copied from the activity in onCreate. onResume compares it with the report and confirm
	 * fragment names to decide how to refresh the form.
	 */
	String previousFragment;
	boolean refreshPending;
	boolean restoringState;
	/**
	 * Set by ServiceTypeRequestTask.onPreExecute. The next country list broadcast then resends the
	 * service type request for selectedCountryIndex and clears the flag.
	 */
	boolean reloadCountriesPending = false;
	LinearLayout accountNumberHolder;
	private Spinner countrySpinner;
	private Spinner accountTypeSpinner;
	Spinner transactionTypeSpinner;
	// Set once a login has been sent; the amount request then keeps the current progress dialog
	public static volatile boolean requestInProgress;
	private ArrayAdapter<String> countryAdapter;
	private TextView amountLabel;
	/**
	 * Read by the receiver when the country list arrives again, so the reload keeps this selection
	 * instead of jumping back to position 0.
	 */
	int selectedCountryIndex;

	private ArrayAdapter<String> transactionTypeAdapter;
	private ArrayAdapter<String> accountTypeAdapter;

	/**
	 * Country names in the same order as the activity's countries list. Spinner position i
	 * therefore maps to countries.get(i) on the activity in requestServiceType.
	 */
	private ArrayList<String> countries;
	private ArrayList<Integer> accountTypeIds;
	private ArrayList<String> accountTypes;
	ArrayList<String> transactionTypes;
	ArrayList<String> serviceTypes;
	/**
	 * Parallel to serviceTypes: entry i holds the account type names for service type i.
	 * populateAccountTypes relies on both lists sharing this index.
	 */
	private ArrayList<ArrayList<String>> accountTypesByService;
	/**
	 * The id of the selected country, sent with the service type and amount requests. While it is
	 * 0 or below, ServiceTypeRequestTask sends nothing. It is reset to 0 when returning from the
	 * report screen.
	 */
	private int serviceTypeId = 0;
	/**
	 * Copied into transferRequest.transactionNumber by saveFormData. Nothing in this class reads
	 * transactionNumberInput into it.
	 */
	String accountNumber = "";
	int amountCheck;
	EditText transactionNumberInput;
	EditText amountInput;

	String amountText = "";
	/**
	 * Sent as the notification number in the amount request; a null value is sent as an empty
	 * string instead.
	 */
	String notificationNumber = "";
	EditText notificationNumberInput;
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The lists are created before the adapters so each adapter wraps the same instance that
		// the receiver and the populate methods later refill.
		View rootView = inflater.inflate(
				R.layout.money_transfer_input_layout, container, false);

		countries = new ArrayList<String>();

		transactionTypes = new ArrayList<String>();
		accountTypes = new ArrayList<String>();
		accountTypeIds = new ArrayList<Integer>();

		serviceTypes = new ArrayList<String>();
		accountTypesByService = new ArrayList<ArrayList<String>>();

		accountNumberHolder = (LinearLayout)rootView.findViewById(R.id.account_number_holder);

		ImageButton contactPicker = (ImageButton)rootView.findViewById(R.id.contact_picker);

		contactPicker.setOnClickListener(new ContactPickerListener(MoneyTransferInputFragment.this));

		ImageButton notificationContactPicker = (ImageButton)rootView.findViewById(R.id.notification_contact_picker);

		notificationContactPicker.setOnClickListener(new NotificationContactPickerListener(MoneyTransferInputFragment.this));

		amountLabel = (TextView)rootView.findViewById(R.id.amount_label);

		transactionNumberInput = (EditText) rootView.findViewById(R.id.transaction_number);
		amountInput = (EditText)rootView.findViewById(R.id.amount);
		notificationNumberInput = (EditText)rootView.findViewById(R.id.notification_number);
		countrySpinner = (Spinner) rootView.findViewById(R.id.country_name);
		countrySpinner.setOnItemSelectedListener(new CountrySelectionListener(MoneyTransferInputFragment.this));
		countryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, countries);
		countrySpinner.setAdapter(countryAdapter);

		transactionTypeSpinner = (Spinner)rootView.findViewById(R.id.transaction_type);

		transactionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, transactionTypes);
		transactionTypeSpinner.setAdapter(transactionTypeAdapter);

		accountTypeSpinner = (Spinner)rootView.findViewById(R.id.account_type);
		accountTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, accountTypes);
		accountTypeSpinner.setAdapter(accountTypeAdapter);

		transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectionListener(MoneyTransferInputFragment.this));

		Button submitButton = (Button) rootView.findViewById(R.id.submit_button);

		submitButton.setOnClickListener(new ConfirmClickListener(this));

		return rootView;
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled pick leaves both fields unchanged. Request code
	 * 12321 fills the transaction number field and 12323 fills the notification number field.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			Uri uri = null;
			String number;

			switch (requestCode) {
			case 12321:
				uri = data.getData();

				number = ContactNumberPicker.getInstance().getPhoneNumber(getActivity().getApplicationContext(), uri);

				// A contact with no readable number leaves the field as it was.
				if (number == null) {
					return;
				}

				// Keeps digits only. For example, "+1 (555) 010-2030" becomes "15550102030".
				number = number.replaceAll("\\D", "");

				transactionNumberInput.setText(number);
				break;

			case 12323:
				uri = data.getData();

				number = ContactNumberPicker.getInstance().getPhoneNumber(getActivity().getApplicationContext(), uri);

				if (number == null) {
					return;
				}

				number = number.replaceAll("\\D", "");

				notificationNumberInput.setText(number);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Handles the four local actions registered in onResume. bank_list_action refills the transaction
	 * and account types from connection.bankData, adds bankData's currency to the amount label and
	 * closes the progress dialog. login_success_action selects the first country.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {


		@Override
		public final void onReceive(Context context, Intent incomingIntent) {

			Logger.debug("InputFragment BroadcastReceived for action  :  %s", incomingIntent.getAction());

			// Each action string must match the one added to the filter in onResume exactly,
			// including the spelling of "counrty_list_action".
			if (incomingIntent.getAction().equals("bank_list_action")) {

				// The bank data's service and account lists are indexed alike, so they are read
				// together here before the spinners are rebuilt.
				serviceTypes = MoneyTransferActivity.connection.bankData.serviceTypes;

				accountTypesByService = MoneyTransferActivity.connection.bankData.accountTypes;

				populateTransactionTypes();

				// With an amount string of "Amount" and a currency of "USD", the label reads
				// "Amount (USD)".
				amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.connection.bankData.currency));

				if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

					MoneyTransferSession.progressDialog.dismiss();
				}
			}

			else if (incomingIntent.getAction().equals("counrty_list_action")) {

				// Keeps the user's current choice rather than position 0; populateCountries still
				// overrides it with the saved position while restoringState is set.
				populateCountries(selectedCountryIndex);

				countryAdapter.notifyDataSetChanged();

				if (reloadCountriesPending) {

					requestServiceType(MoneyTransferInputFragment.this, selectedCountryIndex);

					reloadCountriesPending = false;
				}

			} else if (incomingIntent.getAction().equals("login_success_action")) {

				// After a login the list starts at the first country unless restoringState
				// supplies a saved position.
				populateCountries(0);

				countryAdapter.notifyDataSetChanged();
			}

			else if (incomingIntent.getAction().equals("retry_amount_request_action")) {

				// The old dialog is closed first because AmountRequestTask.onPreExecute shows a
				// new one unless requestInProgress is set.
				if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

					MoneyTransferSession.progressDialog.dismiss();
				}

				new AmountRequestTask().execute();
			}
		}
	};

	/**
	 * Connects if needed, then sends the service type request for serviceTypeId. The task reads no
	 * reply itself: it returns "NOT_CONNECTED" or null, and only the former leads to an error
	 * dialog.
	 */
	private final class ServiceTypeRequestTask extends AsyncTask<Void, Void, String> {


		@Override
		protected final String doInBackground(Void... params) {

			String reply = null;

			if (!MoneyTransferActivity.connection.isConnected()) {

				Logger.info("not connected");

				MoneyTransferActivity.connection.connect();
			}

			// Checked again because the connect attempt above may have failed.
			if (MoneyTransferActivity.connection.isConnected()) {

				// With no country id the request is skipped, and the dialog shown in onPreExecute
				// stays open.
				if (serviceTypeId > 0) {

					Logger.info("requesting.. %s", serviceTypeId);

					Logger.info("sendServiceTypeRequest:");

					MoneyTransferProtocol.send(MoneyTransferActivity.connection.getSocket(), RequestMessageBuilder.buildServiceTypeRequest(MoneyTransferSession.user, MoneyTransferSession.password, MoneyTransferProtocol.sessionId, serviceTypeId + ""));
				}

			} else {

				reply = "NOT_CONNECTED";

				MoneyTransferSession.progressDialog.dismiss();

			}

			return reply;
		}


		@Override
		protected final void onPostExecute(String reply) {

			super.onPostExecute(reply);

			// Runs on the main thread, where the error dialog can safely be shown.
			if (reply != null && reply.equals("NOT_CONNECTED")) {

				if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

					MoneyTransferSession.progressDialog.dismiss();
				}

				showErrorDialog(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert));
			}

		}


		@Override
		protected final void onPreExecute() {

			super.onPreExecute();

			if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

				MoneyTransferSession.progressDialog.dismiss();
			}

			// The dialog is stored in the shared static field so the receiver's bank list branch
			// can close it once data arrives.
			MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));

			MoneyTransferSession.progressDialog.setCancelable(true);

			reloadCountriesPending = true;

		}

	}

	/**
	 * The spinner position indexes the activity's countries in the same order populateCountries
	 * used. For example, position 2 picks the id of the third country. A position past the end
	 * throws IndexOutOfBoundsException.
	 */
	static void requestServiceType(MoneyTransferInputFragment fragment, int position) {

		fragment.serviceTypeId = ((MoneyTransferActivity) fragment.getActivity()).countries.get(position).getId();

		fragment.new ServiceTypeRequestTask().execute();
	}

	/**
	 * Clears any earlier amount response and transfer request, saves the current form into
	 * transferRequest, then sends the amount request with the selected service, transaction and
	 * account types and the typed amount.
	 */
	final class AmountRequestTask extends AsyncTask<Void, Void, String> {


		@Override
		protected final String doInBackground(Void... params) {

			String reply = null;

			if (!MoneyTransferActivity.connection.isConnected()) {

				reply = "NOT_CONNECTED";

			}

			else {

				if (MoneyTransferActivity.connection.isConnected()) {

					if (MoneyTransferActivity.amountResponse != null) {

						MoneyTransferActivity.amountResponse.amount = "";
						MoneyTransferActivity.amountResponse.charge = "";
						MoneyTransferActivity.amountResponse.total = "";
					}

					if (MoneyTransferActivity.transferRequest != null) {

						MoneyTransferActivity.transferRequest.serviceTypeId = "";
						MoneyTransferActivity.transferRequest.transactionType = "";
						MoneyTransferActivity.transferRequest.accountType = "";
						MoneyTransferActivity.transferRequest.transactionNumber = "";
						MoneyTransferActivity.transferRequest.amount = "";
						MoneyTransferActivity.transferRequest.notificationNumber = "";

						// Runs after the clearing above, so transferRequest holds the current form
						// only when both spinners have a selection; otherwise it stays cleared.
						saveFormData(MoneyTransferInputFragment.this);
					}

					// If either spinner is empty no request is sent, but the progress dialog
					// opened in onPreExecute stays up.
					if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {

						if (notificationNumber != null) {

							Logger.info("sendAmountRequest:  %s", MoneyTransferProtocol.sessionId);

							MoneyTransferProtocol.send(MoneyTransferActivity.connection.getSocket(),
									RequestMessageBuilder.buildAmountRequest(MoneyTransferSession.user, MoneyTransferSession.password, MoneyTransferProtocol.sessionId, serviceTypeId + "", transactionTypeSpinner.getSelectedItem().toString(),
											accountTypeSpinner.getSelectedItem().toString(), amountInput.getText().toString(), notificationNumber));

						} else {

							Logger.info("sendAmountRequest:  %s", MoneyTransferProtocol.sessionId);

							MoneyTransferProtocol.send(MoneyTransferActivity.connection.getSocket(),
									RequestMessageBuilder.buildAmountRequest(MoneyTransferSession.user, MoneyTransferSession.password, MoneyTransferProtocol.sessionId, serviceTypeId + "", transactionTypeSpinner.getSelectedItem().toString(),
											accountTypeSpinner.getSelectedItem().toString(), amountInput.getText().toString(), ""));
						}
					}

				} else {

					MoneyTransferSession.progressDialog.dismiss();

					handler.post(new Runnable() {

						@Override
						public final void run() {

							Toast.makeText(getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			return reply;
		}


		@Override
		protected final void onPostExecute(String reply) {

			super.onPostExecute(reply);

			// Only the not connected case produces an error dialog; the amount request itself is
			// not awaited here.
			if ("NOT_CONNECTED".equals(reply)) {

				if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

					MoneyTransferSession.progressDialog.dismiss();
				}

				showErrorDialog(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert));
			}

		}


		@Override
		protected final void onPreExecute() {

			super.onPreExecute();

			// Once a login has set requestInProgress, the dialog already on screen is kept and no
			// new one is opened.
			if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing() && !requestInProgress) {

				MoneyTransferSession.progressDialog.dismiss();
			}

			if (!requestInProgress) {

				MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));

				MoneyTransferSession.progressDialog.setCancelable(true);
			}

			// Remember the selections so they can be restored when coming back from the confirm screen
			((MoneyTransferActivity) getActivity()).countryPosition = countrySpinner.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).transactionTypePosition = transactionTypeSpinner.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).accountTypePosition = accountTypeSpinner.getSelectedItemPosition();
		}

	}

	/**
	 * Opens a new connection and sends a login with the session credentials. It sets
	 * requestInProgress only when the connection succeeds, and it does not wait for the login
	 * result.
	 */
	final class ConnectTask extends AsyncTask<Void, Void, String> {


		@Override
		protected final String doInBackground(Void... params) {

			String reply = null;

			MoneyTransferActivity.connection.connect();

			if (!MoneyTransferActivity.connection.isConnected()) {

				reply = "NOT_CONNECTED";

			} else {

				requestInProgress = true;

				MoneyTransferProtocol.login(MoneyTransferActivity.connection.getSocket(), MoneyTransferSession.user, MoneyTransferSession.password);

			}

			return reply;
		}


		@Override
		protected final void onPostExecute(String reply) {

			super.onPostExecute(reply);

			if ("NOT_CONNECTED".equals(reply)) {

				if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

					MoneyTransferSession.progressDialog.dismiss();
				}

				showErrorDialog(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert));

			}

		}


		@Override
		protected final void onPreExecute() {

			super.onPreExecute();

			if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {

				MoneyTransferSession.progressDialog.dismiss();
			}

			MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));

			MoneyTransferSession.progressDialog.setCancelable(true);

		}

	}

	/**
	 * The OK button is handled by DialogOkListener, which receives the fragment. The method is
	 * static so the nested tasks and listeners can call it with the fragment.
	 */
	static void showErrorDialog(final MoneyTransferInputFragment fragment, final String message) {

		new AlertDialog.Builder(fragment.getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogOkListener(fragment))
				.show();
	}

	/**
	 * Copies nothing unless both spinners have a selection. The transaction and notification
	 * numbers come from the accountNumber and notificationNumber fields, not from the edit texts.
	 */
	static void saveFormData(MoneyTransferInputFragment fragment) {

		if (fragment.transactionTypeSpinner.getSelectedItem() != null && fragment.accountTypeSpinner.getSelectedItem() != null) {

			MoneyTransferActivity.transferRequest.serviceTypeId = fragment.serviceTypeId + "";
			MoneyTransferActivity.transferRequest.accountType = fragment.accountTypeSpinner.getSelectedItem().toString();
			MoneyTransferActivity.transferRequest.transactionType = fragment.transactionTypeSpinner.getSelectedItem().toString();
			MoneyTransferActivity.transferRequest.amount = fragment.amountInput.getText().toString();
			MoneyTransferActivity.transferRequest.transactionNumber = fragment.accountNumber;
			MoneyTransferActivity.transferRequest.notificationNumber = fragment.notificationNumber;
		}
	}

	/**
	 * The receiver is registered as not exported, so only broadcasts from this app reach it. The
	 * form is refreshed only when refreshPending is set. onCreate sets it. After onPause clears it, the next onResume
	 * skips the refresh and sets the flag again for the one after.
	 */
	@Override
	public final void onResume() {

		super.onResume();

		handler = new Handler();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bank_list_action");
		intentFilter.addAction("counrty_list_action");
		intentFilter.addAction("login_success_action");
		intentFilter.addAction("retry_amount_request_action");

		// The receiver is registered again in each onResume.
		ContextCompat.registerReceiver(getActivity(), actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		if (refreshPending) {

			populateCountries(0);

			// Coming back from the report screen clears the ids and inputs so a new transfer
			// starts blank.
			if (previousFragment.equals("MoneyTransferReportFragment")) {

				serviceTypeId = 0;

				accountNumber = "";

				amountText = "";
				notificationNumber = "";

				transactionNumberInput.setText("");
				amountInput.setText("");
				notificationNumberInput.setText("");

			} else if (previousFragment.equals("MoneyTransferConfirmFragment")) {

				// Coming back from the confirm screen rebuilds the transaction types so the saved
				// positions are applied again.
				populateTransactionTypes();
			}

		} else {

			refreshPending = true;
		}

	}

	@Override
	public final void onDestroy() {

		super.onDestroy();

		try {

			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. That is ignored here so onDestroy can run without a matching registration.
			getActivity().unregisterReceiver(actionReceiver);

		} catch (IllegalArgumentException ignore) {
		}
	}

	@Override
	public final void onPause() {

		super.onPause();

		refreshPending = false;

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set so the first onResume after creation refreshes the form.
		refreshPending = true;

		// The host must be a MoneyTransferActivity; any other activity makes this cast throw
		// ClassCastException.
		previousFragment = ((MoneyTransferActivity) getActivity()).previousFragment;

		// When true, populateCountries, populateTransactionTypes and populateAccountTypes select
		// the positions saved on the activity instead of the index passed in, until the user picks
		// another country or transaction type.
		restoringState = "MoneyTransferConfirmFragment".equals(previousFragment);
	}

	/**
	 * Rebuilds the names from the activity's countries in order, then selects index. For example,
	 * with three countries and restoringState set with countryPosition 2, the third country is
	 * selected whatever index is passed.
	 */
	private void populateCountries(int index) {

		countries.clear();

		for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); i++) {

			String countryName = ((MoneyTransferActivity) getActivity()).countries.get(i).getName();

			countries.add(countryName);
		}

		countryAdapter.notifyDataSetChanged();

		if (restoringState) {

			index = ((MoneyTransferActivity) getActivity()).countryPosition;
		}

		countrySpinner.setSelection(index);
	}

	/**
	 * Fills transaction types from bankData.serviceTypes and selects position 0, or the saved
	 * position when restoring. It then loads the account types for that entry. An empty or missing
	 * list leaves both lists empty.
	 */
	private void populateTransactionTypes() {

		// Clearing the account lists here as well keeps account types from a previous service type
		// out of the spinner.
		transactionTypes.clear();

		accountTypes.clear();

		accountTypeIds.clear();

		serviceTypes = MoneyTransferActivity.connection.bankData.serviceTypes;

		int position = 0;

		if (serviceTypes != null && serviceTypes.size() > 0) {

			for (int i = 0; i < serviceTypes.size(); i++) {

				transactionTypes.add(serviceTypes.get(i));
			}
		}

		transactionTypeAdapter.notifyDataSetChanged();

		accountTypeAdapter.notifyDataSetChanged();

		// With no service types both lists stay empty.
		if (transactionTypes.isEmpty()) return;

		if (restoringState) {

			position = ((MoneyTransferActivity) getActivity()).transactionTypePosition;
		}

		transactionTypeSpinner.setSelection(position);

		// The same position indexes serviceTypes. For example, a saved transactionTypePosition of
		// 1 loads the account types for serviceTypes.get(1).
		populateAccountTypes(serviceTypes.get(position));

	}

	/**
	 * Finds the first service type equal to the given name and uses its index into
	 * accountTypesByService. With duplicate names the first match wins. If there is no match a
	 * toast is shown and the account lists stay cleared.
	 */
	final void populateAccountTypes(String selectedServiceType) {

		accountTypes.clear();

		accountTypeIds.clear();

		serviceTypes = MoneyTransferActivity.connection.bankData.serviceTypes;

		accountTypesByService = MoneyTransferActivity.connection.bankData.accountTypes;

		int st_index = -1;

		for (int i = 0; i < serviceTypes.size(); i++) {

			String member = serviceTypes.get(i);

			if (member.equals(selectedServiceType)) {

				st_index = i;
				break;
			}
		}

		if (st_index == -1) {

			Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();

		} else {

			int position = 0;

			// A missing or empty accountTypesByService leaves the account list empty, but the
			// spinner selection below still runs.
			if (accountTypesByService != null && accountTypesByService.size() > 0) {

				ArrayList<String> atypes = accountTypesByService.get(st_index);

				if (atypes.size() > 0) {

					for (int i = 0; i < atypes.size(); i++) {

						accountTypes.add(atypes.get(i));
					}
				}
			}

			accountTypeAdapter.notifyDataSetChanged();

			// A saved position from the confirm screen replaces 0 so the earlier account type
			// choice comes back.
			if (restoringState) {

				position = ((MoneyTransferActivity) getActivity()).accountTypePosition;
			}

			accountTypeSpinner.setSelection(position);

		}

	}
}
