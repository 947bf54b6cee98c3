/*
 * Runs phone-number signup: the user enters a number, onSignUp checks it with libphonenumber, and
 * a confirmation dialog from onCreateDialog starts the wait for an SMS PIN. WaitForSmsRunnable and
 * PinVerificationRunnable each run a CountDownTimer that keeps broadcasting requests on the
 * dialerguiintent action. smsReceiver takes replies on the signupintent action, and incoming SMS,
 * and moves the screen between number entry (showNumberEntry) and PIN entry (showPinEntry). The
 * timers, smsReceiver and the dialogs share fullPhoneNumber, countDownTimer, progressDialog and
 * the flags activating, signupSucceeded and smsAcknowledged. onSignUp must set fullPhoneNumber
 * before dialogs 1 and 4 or the SMS wait read it.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.HashMap;

import logging.Logger;

public class SignupActivity extends BaseActivity {
	private SharedPreferences preferences;
	private TextView titleText;
	private TextView infoText;
	private CountryCodePicker countryCodePicker;
	private EditText numberField;
	private EditText passwordField;
	private Button activateButton;
	private Button resendButton;
	private Button noSmsButton;
	private Button signupButton;
	/**
	 * SIM numbers from TelephonyInfo; only the entry at index ZERO_CODE is used, to prefill
	 * numberField.
	 */
	ArrayList<String> simPhoneNumbers;
	Country selectedCountry;
	private String simCountryIso;
	/**
	 * Calling code digits followed by the typed digits, with no plus sign, for example
	 * "8801712345678". Set by onSignUp and read by the dialog texts, the stored preferences and
	 * the PIN entry info line.
	 */
	private String fullPhoneNumber;
	/**
	 * Matched again in onActivityResult to recognise the country list's answer.
	 */
	private int countryPickerRequestCode = 110;
	public static final int ZERO_CODE = 0;
	/**
	 * True while PinVerificationRunnable's timer keeps sending "pinverification". A "failed" or
	 * "unsuccessful" reply clears it, and the next tick then stops the timer and reports the
	 * error.
	 */
	boolean activating;
	/**
	 * Shared by the SMS wait and the PIN verification. Only one of them runs at a time, because
	 * PinVerificationRunnable cancels whatever timer is there first.
	 */
	private CountDownTimer countDownTimer;
	private ProgressDialog progressDialog;
	/**
	 * Set only by a "success" reply. While it is true, the timers show no invalid-password toast.
	 */
	private boolean signupSucceeded = false;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		ActivityUtil.prepareActivity(this);
		
		setContentView(R.layout.activity_signup_main);
		signupButton = (Button) findViewById(R.id.signup);
		activateButton = (Button) findViewById(R.id.signup2);
		resendButton = (Button) findViewById(R.id.resend);
		noSmsButton = (Button) findViewById(R.id.nosms);
		titleText = (TextView) findViewById(R.id.text1);
		infoText = (TextView) findViewById(R.id.text2);
		countryCodePicker = (CountryCodePicker) findViewById(R.id.text_country_code);
		// Tapping the country code opens the country list; onActivityResult takes its answer.
		countryCodePicker.setOnClickListener(v -> startActivityForResult(new Intent(this, CountrySelectionActivity.class), countryPickerRequestCode));
		numberField = (EditText) findViewById(R.id.numberfield);
		passwordField = (EditText) findViewById(R.id.passfield);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// The same receiver is registered twice. The local registration takes replies on the
		// signupintent action, and the system one takes incoming SMS only from senders holding
		// BROADCAST_SMS.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
				"android.permission.BROADCAST_SMS", null);

		Drawable img = getResources().getDrawable(R.drawable.arrow_down);
		img.setBounds(0, 0, 30, 30);

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If the SIM country ISO is not in CountryData, the picker and selectedCountry fall back
		// to BD. An empty or null ISO leaves both untouched here.
		simCountryIso = telManager.getSimCountryIso();
		simPhoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();

		if (simCountryIso != null && simCountryIso.length() != 0) {
			if ((selectedCountry = CountryData.countriesByIso.get(simCountryIso)) == null) {
				countryCodePicker.setCountryForNameCode("BD");
				selectedCountry = CountryData.countriesByIso.get("BD");
			}
		}
		// The list is reset and fetched again inside a try block, so an exception from
		// TelephonyInfo leaves an empty list rather than ending onCreate.
		simPhoneNumbers = new ArrayList<String>();
		try {
			TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

			simPhoneNumbers = telephonyInfo.getPhoneNumbers();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// On displays shorter than 480 pixels the info bar is hidden to leave room for the entry
		// fields.
		if (size.y < 480) {
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}

		// Show-Hide and set-reset buttons
		showNumberEntry();

		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = manager.getSimCountryIso();
		HashMap<String, Country> countryIsoMap = CountryData.countriesByIso;
		HashMap<String, Country> countryNameMap = CountryData.countriesByName;
		// A fresh lookup by SIM ISO; when it finds nothing, the country named "Bangladesh" is used
		// instead.
		selectedCountry = countryIsoMap.get(countryCode);

		if (selectedCountry == null) {
			selectedCountry = countryNameMap.get("Bangladesh");
		}
		if (selectedCountry != null) {
			countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);
			String phoneNumber = null;
			if (simPhoneNumbers != null) {
				phoneNumber = simPhoneNumbers.get(ZERO_CODE);
				// The number is formatted with the country's calling code, and then as many
				// leading characters are dropped as the code has digits. For calling code "880",
				// the first three characters go, leaving the local part for numberField.
				phoneNumber = ActivityUtil.formatNumberWithCountryCode(Integer.parseInt(selectedCountry.callingCode), phoneNumber);
				// strip the leading country calling code
				phoneNumber=phoneNumber.substring(selectedCountry.callingCode.length());

				numberField.setText(phoneNumber);
				// Puts the cursor at the end of the prefilled number.
				numberField.setSelection(numberField.length());
			}
		}
		countryCodePicker.v();
		countryCodePicker.w();
		// Last fallback, in case the name lookup also found nothing.
		if (selectedCountry == null) {
			countryCodePicker.setCountryForNameCode("BD");
			selectedCountry = countryIsoMap.get("BD");
		}
		if (selectedCountry != null) {
			countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);
		}
	}

	
	/**
	 * Resets the layout to number entry, then validates picker code plus typed digits. For
	 * example, code "880" and text "1712345678" give "+8801712345678", which is parsed against
	 * region "BD", the region libphonenumber returns for 880.
	 */
	public void onSignUp(View view) {
		showNumberEntry();

		String phoneNumber = null;
		phoneNumber = countryCodePicker.getSelectedCountryCode() + numberField.getText().toString();
		fullPhoneNumber = phoneNumber;
		String countryCode = countryCodePicker.getSelectedCountryCode();
		String alert = "";

		String ISO_3166_ALPHA2_country_code = ActivityUtil.defaultCountryIso;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// convert the country calling code to its ISO 3166-1 alpha-2 region code
		ISO_3166_ALPHA2_country_code = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", "")));
		Logger.debug("Number: " + phoneNumber + " CC: " + ISO_3166_ALPHA2_country_code);

		String number = phoneNumber;
		if (!number.startsWith("+")) {
			number = "+" + number;
		}
		Phonenumber.PhoneNumber numberProto;
		try {
			// A parse exception is treated the same as an invalid number, by leaving numberProto
			// null.
			numberProto = phoneUtil.parse(number, ISO_3166_ALPHA2_country_code);
		} catch (Exception e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
			numberProto = null;
		}
		boolean result = numberProto != null && phoneUtil.isValidNumber(numberProto);

		// For an invalid number the user may still continue, which goes straight to the SMS
		// confirmation dialog 4.
		if (result == false) {
			alert = getString(R.string.entered_number_not_valid);
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(4);
					showDialog(4);
				}
			};
			new AlertDialog.Builder(this).setMessage(alert)
					.setPositiveButton(R.string.continue_button, handler).setNegativeButton(R.string.cancel, new CancelClickListener())
					.show();
		} else {
			// Valid number: an empty field or a dialer that is not ready ends with a toast.
			// Otherwise dialog 5 (IMEI SMS) or dialog 4 (plain SMS) opens, depending on
			// SIPProvider.imeiSignupEnabled.
			alert = getString(R.string.dialer_not_ready);
			if (numberField.getText().length() == 0) {
				alert = getString(R.string.empty_number_alert);

			} else {
				if (DialerStatus.isReady() == true) {
					int dialogType;
					if (SIPProvider.imeiSignupEnabled == true) {
						dialogType = 5;
					} else {
						dialogType = 4;
					}
					// removeDialog forces onCreateDialog to rebuild the dialog, so its text shows
					// the current fullPhoneNumber rather than a cached one.
					removeDialog(dialogType);
					showDialog(dialogType);
					return;
				}
				
			}

			Toast toast = Toast.makeText(this, alert, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void showNumberEntry() {
		signupButton.setVisibility(View.VISIBLE);
		countryCodePicker.setVisibility(View.VISIBLE);
		activateButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
		noSmsButton.setVisibility(View.INVISIBLE);
		numberField.setVisibility(View.VISIBLE);
		passwordField.setVisibility(View.GONE);
		titleText.setText(R.string.signup_text_1);
		infoText.setText(R.string.signup_info_1);
	}

	/**
	 * Sends requestType on the dialerguiintent action. Replies arrive on the signupintent action
	 * and are handled by smsReceiver.
	 */
	static void sendIntentRequest(SignupActivity signupActivity, String requestType) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("requesttype", requestType);
		LocalBroadcastManager.getInstance(signupActivity).sendBroadcast(intent);
	}

	private final class WaitForSmsRunnable implements Runnable {

		/**
		 * Saves the digits-only number as both username and phone. commit writes synchronously, so
		 * the values are stored before the first "signup" request goes out.
		 */
		public void run() {
			preferences.edit().putString("username", fullPhoneNumber.replaceAll("\\D", ""))
					.putString("phone", fullPhoneNumber.replaceAll("\\D", "")).commit();

			showProgress(SignupActivity.this, getString(R.string.waiting_for_sms));
			// A 30 s timer ticking every 3 s resends "signup" up to about ten times until an
			// "sms_ack" reply sets smsAcknowledged. When the timer ends, PIN entry is shown
			// whether or not an acknowledgement came.
			countDownTimer = new CountDownTimer(30000, 3000) {
				public void onTick(long millisUntilFinished) {
					if (!smsAcknowledged) {
						sendIntentRequest(SignupActivity.this, "signup");
					}
				}

				public void onFinish() {
					showPinEntry(SignupActivity.this);
					dismissProgress(SignupActivity.this);
				}
			};

			countDownTimer.start();
		}
	}

	/**
	 * An empty PIN only shows a toast. Otherwise the PIN is stored as TEMP_PIN, and verification
	 * is posted to the main thread's handler.
	 */
	public void onActivate(View view) {
		if (passwordField.getText().length() == 0) {
			String alert = getString(R.string.empty_password_alert);
			Toast.makeText(SignupActivity.this, alert, Toast.LENGTH_LONG).show();
		} else {
			String tempPin = passwordField.getText().toString();
			preferences.edit().putString("TEMP_PIN", tempPin).commit();
			Handler handler = new Handler();
			handler.post(new PinVerificationRunnable());
		}

	}

	private final class PinVerificationRunnable implements Runnable {

		public void run() {

			// Raised before the timer starts, so the ticks keep sending until a failure reply
			// clears it.
			activating = true;
			Logger.debug("OnActivateRunnable");

			showProgress(SignupActivity.this, getString(R.string.singup_in_progress));
			// The SMS wait or an earlier verification stops here, so only this timer runs.
			if (countDownTimer != null) countDownTimer.cancel();
			// A 20 s timer ticking every 2 s. Each tick resends "pinverification" while activating
			// is true; the first tick after a failure reply cancels it and shows the error unless
			// signup has already succeeded.
			countDownTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (activating) {
						sendIntentRequest(SignupActivity.this, "pinverification");
						Logger.debug("Sending intent mesage to Service for pinverification");

					} else {
						countDownTimer.cancel();
						if (!signupSucceeded) {
							Toast toast = Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG);

							toast.show();

							showPinEntry(SignupActivity.this);
							dismissProgress(SignupActivity.this);

							signupSucceeded = false;
						}

					}

				}

				@Override
				public void onFinish() {

					// On timeout the screen always returns to PIN entry; the invalid-password
					// toast appears only without a success reply.
					showPinEntry(SignupActivity.this);
					dismissProgress(SignupActivity.this);
					if (!signupSucceeded) {
						Toast toast = Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG);

						toast.show();
						signupSucceeded = false;

					}

				}
			};
			countDownTimer.start();
			// Sends one request at once, in addition to the timer's ticks.
			sendIntentRequest(SignupActivity.this, "pinverification");
		}

	}

	/**
	 * Handles two sources. An SMS is accepted only when its sender matches signup_sms_token,
	 * ignoring case; its body becomes TEMP_PIN and starts verification. Local signupintent replies
	 * drive the steps by their requesttype value.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Bundle bundle;
			Object messages[];
			SmsMessage msg;
			String number;

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				bundle = intent.getExtras();
				if (bundle == null)
					return;

				messages = (Object[]) bundle.get("pdus");
				// Only the first PDU is read, so only the first part of a multipart message
				// becomes the PIN.
				msg = SmsMessage.createFromPdu((byte[]) messages[0]);
				String pin = msg.getMessageBody();
				number = msg.getOriginatingAddress();
				if (!number.equalsIgnoreCase(getString(R.string.signup_sms_token))) {
					return;
				}
				String content = number + ":" + pin;
				Toast.makeText(SignupActivity.this, content, Toast.LENGTH_LONG).show();
				preferences.edit().putString("TEMP_PIN", pin).commit();

				Handler handler = new Handler();
				handler.post(new PinVerificationRunnable());
				dismissProgress(SignupActivity.this);
			} else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
				bundle = intent.getExtras();
				if (bundle == null)
					return;
				String requestType = bundle.getString("requesttype");
				// "success" dismisses the progress dialog, flags success, broadcasts a SIP
				// provider restart request and closes the screen.
				if (requestType.equalsIgnoreCase("success")) {
					dismissProgress(SignupActivity.this);
					Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
					signupSucceeded = true;
					synchronized (SignupActivity.this) {
						Intent restartIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						restartIntent.putExtra("restart_sip_provider", "");
						LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(restartIntent);
					}
					finish();

				} else if (requestType.equalsIgnoreCase("sms_ack")) {
					// Stops WaitForSmsRunnable's resends and switches to PIN entry.
					smsAcknowledged = true;
					showPinEntry(SignupActivity.this);

				} else if (requestType.equalsIgnoreCase("pin_received")) {
					// The PIN was received elsewhere, so verification starts with no user input.
					Handler handler = new Handler();
					handler.post(new PinVerificationRunnable());
					dismissProgress(SignupActivity.this);
				} else if (requestType.equalsIgnoreCase("failed")) {
					// Clearing activating lets the next verification tick cancel the timer and
					// report the invalid PIN.
					activating = false;
					signupSucceeded = false;
				} else if (requestType.equalsIgnoreCase("unsuccessful")) {
					activating = false;
					signupSucceeded = false;

				}

			}
		}
	};

	/**
	 * Clears the acknowledgement so a later SMS wait sends "signup" requests again, and returns to
	 * an empty number entry.
	 */
	public void onResend(View view) {
		smsAcknowledged = false;
		numberField.setText("");
		showNumberEntry();
	}

	/**
	 * Rebuilds dialog 1 so its message names the current fullPhoneNumber.
	 */
	public void onVoice(View view) {
		removeDialog(1);
		showDialog(1);

	}

	/**
	 * The opposite of showNumberEntry: hides the number and country fields and shows an empty,
	 * focused PIN field, with the info text naming fullPhoneNumber.
	 */
	static void showPinEntry(SignupActivity signupActivity) {
		signupActivity.signupButton.setVisibility(View.INVISIBLE);
		signupActivity.countryCodePicker.setVisibility(View.GONE);
		signupActivity.activateButton.setVisibility(View.VISIBLE);
		signupActivity.resendButton.setVisibility(View.VISIBLE);
		signupActivity.noSmsButton.setVisibility(View.VISIBLE);
		signupActivity.numberField.setVisibility(View.GONE);
		signupActivity.passwordField.setVisibility(View.VISIBLE);
		signupActivity.passwordField.setText("");
		signupActivity.passwordField.requestFocus();
		signupActivity.titleText.setText(R.string.signup_text_2);
		
		signupActivity.infoText.setText(String.format(signupActivity.getString(R.string.signup_info_2),
				signupActivity.fullPhoneNumber));
	}

	/**
	 * A dialog that is already showing only gets a new message; otherwise a new indeterminate
	 * dialog is created.
	 */
	static void showProgress(SignupActivity signupActivity, String title) {
		if (signupActivity.progressDialog != null && signupActivity.progressDialog.isShowing()) {
			signupActivity.progressDialog.setMessage(title);
		} else {
			signupActivity.progressDialog = ProgressDialog.show(signupActivity, "", title, true);
		}
	}

	static void dismissProgress(SignupActivity signupActivity) {
		if (signupActivity.progressDialog != null) {
			// The field is cleared after dismissing, so the next showProgress creates a fresh
			// dialog.
			signupActivity.progressDialog.dismiss();
			signupActivity.progressDialog = null;
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Posted to the view so it runs once the window token exists, then forces the soft
		// keyboard open and focuses the number field.
		numberField.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null)
					mgr.toggleSoftInputFromWindow(numberField.getApplicationWindowToken(),
							InputMethodManager.SHOW_FORCED, 0);
				numberField.requestFocus();
			}
		});
	}

	/**
	 * Ids: 1 offers the PIN by voice call, 3 confirms exit, 4 confirms sending the PIN by SMS, and
	 * 5 asks to send the IMEI by SMS. Any other id returns null.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		AlertDialog.Builder alertDialogBuilder = null;
		String messageText = null;
		switch (id) {
		case 1:
			messageText = String.format(getString(R.string.signup_message_send_pass_by_ivr), fullPhoneNumber,
					getString(R.string.app_name));
			alertDialogBuilder = new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(this).getIcon())
					.setTitle(R.string.continue_button).setMessage(messageText)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendIntentRequest(SignupActivity.this, "voicecall");
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							numberField.setText("");
						}
					});
			break;
		case 3: /* EXIT */
			alertDialogBuilder = new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(SignupActivity.this).getIcon())
					.setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming exit sends "exit" on the splash_intent action before this
							// screen finishes.
							Intent exitIntent = new Intent("splash_intent");
							exitIntent.putExtra("exit", "");
							LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(exitIntent);
							finish();
						}
					}).setNegativeButton(R.string.no_button, null);
			break;
		case 4:
			messageText = String.format(getString(R.string.signup_message_send_pass_by_sms),
					getString(R.string.app_name), fullPhoneNumber);

			alertDialogBuilder = new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(this).getIcon())
					.setTitle(R.string.continue_button).setMessage(messageText)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK starts the SMS wait; Cancel clears the number and closes the
							// dialog.
							Handler handler = new Handler();
							handler.post(new WaitForSmsRunnable());
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							numberField.setText("");
							dismissDialog(4);
						}
					});
			break;
		case 5:
			
			alertDialogBuilder = new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(this).getIcon())
					.setTitle(R.string.continue_button)
					.setMessage(R.string.signup_message_want_to_send_sms)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Handler handler = new Handler();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The message body is "IMEI:" followed by the device id from
									// ActivityUtil.
									String imeiTxt = "IMEI:" + ActivityUtil.getDeviceId(
											SignupActivity.this);

									String EXTRA_SMS_NUMBER = "01700000000";

									SmsManager smsManager = null;
									try {

										smsManager = SmsManager.getDefault();
										smsManager.sendTextMessage(EXTRA_SMS_NUMBER, null, imeiTxt,
												null, null);
										Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG)
												.show();
										Handler handler = new Handler();
										// The SMS wait starts only after sendTextMessage returns
										// without an exception. On failure, a retry toast is shown
										// and nothing else happens.
										handler.post(new WaitForSmsRunnable());

									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again,
												Toast.LENGTH_LONG).show();
										e.printStackTrace();

									}

								}
							});
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							numberField.setText("");
							dismissDialog(5);
						}
					});
			
			break;
		default:
			return null;
		}

		return alertDialogBuilder.create();
	}

	/**
	 * Volatile; written by smsReceiver and onResend, and read in WaitForSmsRunnable's timer ticks.
	 */
	private volatile boolean smsAcknowledged = false;

	@Override
	protected final void onDestroy() {
		// Mirrors both registrations made in onCreate; a running timer stops with the screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		unregisterReceiver(smsReceiver);
		if (countDownTimer != null) countDownTimer.cancel();
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
		// Back opens the exit dialog 3. The method returns false for every key and does not call
		// super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(3);
			break;
		}
		return false;
	}

	

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for countryPickerRequestCode counts, and a missing country is ignored.
		// onSignUp reads the code from the picker, so updating the picker is enough there.
		if (resultCode == Activity.RESULT_OK && requestCode == countryPickerRequestCode) {
			Country country = (Country)data.getParcelableExtra("KEY_COUNTRY");
			if (country != null) {
				countryCodePicker.setCountryForNameCode(country.isoCode);
			}
		}
	}
}
