/*
 * A dialog-styled activity shows one of several confirm prompts, chosen by the "Action" extra of
 * its starting intent, and reports the user's answer through setResult with a "Return Action"
 * extra. onCreate reads the action and sets the button labels and visibility and the title and
 * message text. When a "ListOfNumbers" bundle is present, it also fills a list of numbers whose
 * check box states the inner adapter keeps in checkedStates. The positive button builds
 * resultIntent and finishes only while canProceed is true, so an empty operator code or an
 * unpicked number keeps the dialog open.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends BaseActivity {

	/**
	 * Numbers from the "PhoneList" serializable after its first entry is moved to
	 * firstPhoneNumber; its indexes match list positions and checkedStates.
	 */
	private List<String> phoneNumbers = null;
	private NumberAdapter numberAdapter;
	ListView numberListView;
	/**
	 * Stays "" when no number list is passed, which keeps the title hidden for the pick actions.
	 */
	String firstPhoneNumber = "";
	/**
	 * Set by the positive button to the first checked number; its emptiness decides whether a pick
	 * action may finish.
	 */
	String selectedNumber = "";
	private Bundle numberListBundle;
	private Bundle extras;
	private TextView titleTextView, contentTextView;
	private TextView negativeButton, positiveButton;

	private EditText operatorCodeEditText;

	/**
	 * Gate on finishing with RESULT_OK; it starts true, so actions without input checks finish on
	 * the first click.
	 */
	private boolean canProceed = true;

	/**
	 * Shared by the positive button and the back key; putExtra with an existing key overwrites, so
	 * values from earlier clicks stay unless replaced.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * One entry per listed number, filled with false by the NumberAdapter constructor.
	 */
	ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rounded_corner_dialog_layout);

		// A transparent window background lets the layout's own rounded shape show.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		titleTextView = (TextView) findViewById(R.id.dialog_message_textview);
		contentTextView = (TextView) findViewById(R.id.dialog_confirm_textview);

		operatorCodeEditText = (EditText) findViewById(R.id.operator_code);

		numberListView = (ListView) findViewById(R.id.phoneno);

		extras = getIntent().getExtras();

		if (getIntent().hasExtra("ListOfNumbers")) {
			numberListBundle = getIntent().getBundleExtra("ListOfNumbers");
			phoneNumbers = new LinkedList<String>();

			this.phoneNumbers = (List<String>) numberListBundle
					.getSerializable("PhoneList");

			// The list is expected to have at least one entry; e.g. ["A","B","C"] gives the title
			// "A" and the rows "B" and "C".
			this.firstPhoneNumber = this.phoneNumbers.get(0);
			this.phoneNumbers.remove(0);

			// The adapter constructor also sizes checkedStates, so it must run before any click
			// reads that list.
			numberAdapter = new NumberAdapter(this,
					this.phoneNumbers);
			numberListView.setVisibility(View.VISIBLE);
			numberListView.setAdapter(numberAdapter);
		}

		negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);

		// ConnectToNetworkAlert relabels this button "work offline"; OperatorCodeAlert and the
		// multiple-line pick hide it; the four other pick actions get Cancel; any other action
		// keeps the layout's label.
		if (!extras.get("Action").equals("ConnectToNetworkAlert")){

			if (!extras.get("Action").equals("OperatorCodeAlert")){

				if (extras.get("Action").equals("PickFromMultipleContactsForText")||
					extras.get("Action").equals("PickFromMultipleContactsForInvite")||
					extras.get("Action").equals("PickFromMultipleContactsForCall")||
					extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")){

					negativeButton.setText(R.string.cancel);
				}
				else if(extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){

					negativeButton.setVisibility(View.GONE);
				}
			}
			else {

				negativeButton.setVisibility(View.GONE);
			}
		}
		else {

			negativeButton.setText(R.string.network_dialog_work_offlie);
		}

		negativeButton.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				// ConnectToNetworkAlert reports WorkOffline and the two sign-up alerts report
				// ResetNumberView; other actions set no result.
				if (extras.get("Action").equals("ConnectToNetworkAlert")){

					Intent resultIntent = new Intent();
					resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
					setResult(RESULT_CANCELED, resultIntent);
				}
				else if (extras.get("Action").equals("SignUpPinAlert")||
					extras.get("Action").equals("SignUpConfirmAlert")){

					Intent resultIntent = new Intent();
					resultIntent.putExtra("Return Action", "ResetNumberView");
					setResult(RESULT_CANCELED, resultIntent);
				}

				// The caller receives RESULT_CANCELED, with the "Return Action" above where one is
				// set.
				finish();
			}
		});
		positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);

		// Connect for the network alert, OK for the operator code and the five pick actions; other
		// actions keep the layout's label.
		if (extras.get("Action").equals("ConnectToNetworkAlert")){

			positiveButton.setText(R.string.network_dialog_connect);
		}
		else if (extras.get("Action").equals("OperatorCodeAlert")||
				extras.get("Action").equals("PickFromMultipleContactsForText")||
				extras.get("Action").equals("PickFromMultipleContactsForInvite")||
				extras.get("Action").equals("PickFromMultipleContactsForCall")||
				extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")||
				extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){

			positiveButton.setText(R.string.ok_button);
		}

		positiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {

				// Each branch returns the action name itself, except ConnectToNetworkAlert, which
				// maps to ConnectToNetworkAlert_Connect; an action not listed still finishes with
				// RESULT_OK and no extras, because canProceed starts true.
				if (extras.get("Action").equals("Exit")){

					resultIntent.putExtra("Return Action", "Exit");
				}
				else if (extras.get("Action").equals("CredentialAlert")){

					resultIntent.putExtra("Return Action", "CredentialAlert");
				}
				else if (extras.get("Action").equals("ConnectToNetworkAlert")){

					resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
				}
				else if (extras.get("Action").equals("OperatorCodeAlert")){

					// An empty code sets canProceed to false and the dialog stays open; a later
					// non-empty entry sets it back to true.
					if (operatorCodeEditText.getText().toString().length() > 0){

						resultIntent.putExtra("Return Action", "OperatorCodeAlert");
						resultIntent.putExtra("Operator Code", operatorCodeEditText.getText().toString());

						if (!canProceed) canProceed = true;						
					}
					else canProceed = false;
				}
				else if (extras.get("Action").equals("SignUpPinAlert")){

					resultIntent.putExtra("Return Action", "SignUpPinAlert");
				}
				else if (extras.get("Action").equals("SignUpConfirmAlert")){

					resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
				}
				else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")){

					resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
				}
				else if (extras.get("Action").equals("PickFromMultipleContactsForText")||
						extras.get("Action").equals("PickFromMultipleContactsForInvite")||
						extras.get("Action").equals("PickFromMultipleContactsForCall")||
						extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")||
						extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){

					// Takes the first true index; e.g. states [false,true] over phoneNumbers
					// ["B","C"] pick "C".
					for (int i = 0; i < checkedStates.size(); i++){

						if (checkedStates.get(i)){

							selectedNumber = phoneNumbers.get(i);

							break;
						}
					}

					// With nothing checked, selectedNumber stays "" and the dialog stays open.
					if (selectedNumber.length() != 0){

						canProceed = true;

						if (extras.get("Action").equals("PickFromMultipleContactsForText")){

							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForInvite")) {

							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForCall")){

							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")){

							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){

							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
						}
						
						// Carries the number as listed, not the digits-only form kept in
						// ViewHolder.
						resultIntent.putExtra("NumberPicked", selectedNumber);
					}
					else canProceed = false;
					
				}
				if (canProceed){

					setResult(RESULT_OK, resultIntent);

					finish();
				}
			}
		});

		// The code field is shown only for OperatorCodeAlert; the layout's default visibility
		// covers the other actions.
		if (extras.get("Action").equals("OperatorCodeAlert")){

			operatorCodeEditText.setVisibility(View.VISIBLE);
		}

		if (extras != null){

			if (extras.get("Action").equals("Exit")){

				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(R.string.exit_title);

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.exit_confirmation);
			} 
			else if (extras.get("Action").equals("ConnectToNetworkAlert")){

				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(R.string.network_dialog_title);

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.network_dialog_content);
			}
			else if (extras.get("Action").equals("CredentialAlert")){

				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(R.string.empty_credential_title);

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.empty_credential_alert);
			}
			else if (extras.get("Action").equals("OperatorCodeAlert")){

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.operator_code);
			}
			else if (extras.get("Action").equals("SignUpPinAlert")){

				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(R.string.continue_button);

				contentTextView.setVisibility(View.VISIBLE);
				// The IVR string takes the number and then the app name, while the SMS string
				// below takes them the other way round, so each argument order must match its
				// resource's placeholders.
				String msg = String.format(getString(R.string.signup_message_send_pass_by_ivr), extras.get("Number"), getString(R.string.app_name));
				contentTextView.setText(msg);
			} 
			else if (extras.get("Action").equals("SignUpConfirmAlert")){

				titleTextView.setVisibility(View.VISIBLE);				
				titleTextView.setText(R.string.continue_button);

				contentTextView.setVisibility(View.VISIBLE);
				String msg = String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), extras.get("Number"));	
				contentTextView.setText(msg);
			} 
			else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){

				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(getString(R.string.multiple_line_number_dialogue_title));

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.select_a_number_to_subscribe);
			} 
			else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")){

				titleTextView.setVisibility(View.VISIBLE);
				// The cost text is the "AjuraNumberCost" extra inserted as given, with no
				// formatting.
				String msg = "This Ajura number will cost " + extras.getString("AjuraNumberCost")
						+ " per month.";				
				titleTextView.setText(msg);

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.do_you_want_to_continue);
			} 
			else if (extras.get("Action").equals("PickFromMultipleContactsForText")||
					extras.get("Action").equals("PickFromMultipleContactsForInvite")||
					extras.get("Action").equals("PickFromMultipleContactsForCall")||
					extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")){

				// The first number becomes the title only when a list was passed.
				if (firstPhoneNumber.length() > 0){

					titleTextView.setVisibility(View.VISIBLE);
					titleTextView.setText(firstPhoneNumber);
				}

				contentTextView.setVisibility(View.VISIBLE);
				contentTextView.setText(R.string.select_a_number);
			}
		}

		super.onCreate (savedInstanceState);		
	}

	@Override
	public final void onBackPressed() {
		// For these two actions, back returns RESULT_OK with "Exit" instead of the default back
		// behavior; any extras already on resultIntent stay on it.
		if (extras.get("Action").equals("OperatorCodeAlert")||
				extras.get("Action").equals("ConnectToNetworkAlert")){

			resultIntent.putExtra("Return Action", "Exit");
			setResult(RESULT_OK, resultIntent);
			finish();				
		} else {

			super.onBackPressed();		
		}		
	}

	/**
	 * Rows come from multiple_number_row over phoneNumbers. Check state is kept per position in
	 * checkedStates rather than in the recycled row views.
	 */
	private final class NumberAdapter extends ArrayAdapter<String> {

		public NumberAdapter(Context context, List<String> phoneNumbers) {
			super(context, R.layout.multiple_number_row, phoneNumbers);

			for(int i = 0; i < phoneNumbers.size(); i++){
				checkedStates.add(false);
			}
		}

		@Override
		public final View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;

			// A row is inflated only when no recycled view is given, and its child views are
			// cached in a ViewHolder tag.
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.multiple_number_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.phoneNumberView = (TextView) view.findViewById(R.id.phone_number); 
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.item_select);

				view.setTag(viewHolder);
			}
			else {

				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.phoneNumberView.setText(getItem(position));
			// All non-digits are stripped; e.g. "+12 34-5" gives "12345".
			viewHolder.digits = getItem(position).replaceAll("\\D", "");

			// The listener is replaced before setChecked below, so a recycled check box reports
			// its change under this position, not under its old one.
			viewHolder.checkBox
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					View row = (View) buttonView.getParent();
					ViewHolder holder = (ViewHolder) row.getTag();

					// Checking a row sets its entry and clears every other entry, then
					// notifyDataSetChanged rebinds all rows so their boxes match; unchecking
					// clears only this row.
					if (isChecked && !selectedNumber.equals(holder.digits)) {

						checkedStates.set(position, true);

						// only one number can be selected at a time
						for (int i = 0; i <  checkedStates.size(); i++){

							if (i != position) {

								checkedStates.set(i, false);
							}
						}

						notifyDataSetChanged();
					} else {

						checkedStates.set(position, false);
					}
				}
			});

			// This call fires the listener above: a true state reruns the single-selection pass
			// and a false one clears the entry again.
			viewHolder.checkBox.setChecked(checkedStates.get(position));

			return view;
		}
	}

	/**
	 * Static, so it holds no reference to the activity; the digits field is recomputed on each
	 * bind.
	 */
	static final class ViewHolder {
		TextView phoneNumberView;
		CheckBox checkBox;
		String digits;
	}
}
