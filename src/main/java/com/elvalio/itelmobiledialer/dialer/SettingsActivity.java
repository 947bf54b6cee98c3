/*
 * Edits the dialer's account, operator code, call-through and app options, all kept in the
 * "MobileDialer" shared preferences. onCreate loads the operator's serialized StunInfo from a
 * per-operator file, uses its flags to decide which sections are shown, and fills the fields from
 * preferences; onResume fills them again. onOk validates and saves the input. It then either
 * re-registers with the same operator, or switches operator by deleting the STUN files and asking
 * the service, through local broadcasts, to fetch new STUN data or restart the SIP provider. Save,
 * cancel, back, Up and clear data all leave through finishSettings, and a language change stores
 * the choice and restarts the whole process.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.OpCodeIndex;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SessionManager;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import logging.Logger;

/**
 * Radio choices are saved the moment they are clicked, while the text fields and spinners are
 * saved only by onOk.
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * Position that indexOfValue returns when no entry matches, so spinners fall back to their
	 * first item.
	 */
	public static final int defaultIndex = 0;
	/**
	 * Operator options read in onCreate; never null once onCreate has run, because an empty
	 * StunInfo replaces a missing or unreadable file.
	 */
	private StunInfo stunInfo;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText phoneInput;
	private EditText operatorCodeInput;
	private EditText networkIdInput;
	private LinearLayout voipOptions;
	private LinearLayout callThroughOptions;
	private LinearLayout callThroughOptionalOptions;
	private LinearLayout passwordOptions;
	private Spinner accessNumberSpinner;
	private Spinner languageSelectSpinner;
	private Spinner languageSpinner;
	private EditText pinInput;
	private EditText callThroughPassInput;
	/**
	 * Extra from the launching intent; when non-empty, the toolbar shows Up and the clear data
	 * menu item is hidden.
	 */
	private String startedFrom;

	private AdView adView;
	private LinearLayout nativeAdContainer;

	/**
	 * Opened in onCreate, so every member and static helper that reads it must run after onCreate.
	 */
	private SharedPreferences prefs3;

	/**
	 * Called from the MobileAds initialization callback on each resume. The container is emptied
	 * first, so repeated resumes replace the banner instead of stacking new ones.
	 */
	public static void setupAds(SettingsActivity settingsActivity) {
			Log.w("MobileAds", "MobileAds.initialize() done");
		settingsActivity.nativeAdContainer = settingsActivity.findViewById(R.id.native_ad_container);

		// Create the banner view.
		settingsActivity.adView = new AdView(settingsActivity);
		settingsActivity.adView.setAdUnitId(settingsActivity.getString(R.string.banner_home_footer));
		settingsActivity.adView.setAdListener(new SettingsBannerListener());
		settingsActivity.nativeAdContainer.removeAllViews();
		settingsActivity.nativeAdContainer.addView(settingsActivity.adView);

		// Start loading the ad in the background.
		AdRequest adRequest = new AdRequest.Builder().build();
		settingsActivity.adView.setAdSize(AdSize.BANNER);
		settingsActivity.adView.loadAd(adRequest);
	}


	/**
	 * Moves the language spinner back to the stored position when the restart dialog is declined.
	 * The selection event this raises carries the stored value, so onLanguageChosen does nothing
	 * with it.
	 */
	public static void selectSavedLanguage(SettingsActivity settingsActivity) {
		settingsActivity.languageSelectSpinner.setSelection(settingsActivity.prefs3.getInt("language_iso_position", 0));
	}

	/**
	 * Does the same as selectSavedLanguage, for a dialog dismissed without pressing a button.
	 */
	public static void reselectSavedLanguage(SettingsActivity settingsActivity) {
		settingsActivity.languageSelectSpinner.setSelection(settingsActivity.prefs3.getInt("language_iso_position", 0));
	}
	public static void restartWithLanguage(SettingsActivity settingsActivity, int position) {
		// commit writes synchronously, which matters here because System.exit follows and an
		// asynchronous apply could be lost with the process.
		settingsActivity.prefs3.edit().putInt("language_iso_position", position).commit();


		Intent launchIntent = new Intent(settingsActivity, RootActivity.class);
		int pendingIntentFlag;
		// FLAG_IMMUTABLE exists only from API 23, so older versions use cancel-current alone.
		// Cancel-current replaces any pending intent left with the same request code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
		}

		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(settingsActivity, mPendingIntentId, launchIntent, pendingIntentFlag);
		AlarmManager mgr = (AlarmManager) settingsActivity.getSystemService(Context.ALARM_SERVICE);
		// The alarm fires about 100 ms after the exit below and relaunches RootActivity in a fresh
		// process, which then starts with the new language position.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
		System.exit(0);
	}

	/**
	 * Compares against the stored position, so the event the spinner raises for its initial or
	 * restored selection is ignored, and only a real change opens the restart dialog.
	 */
	static void onLanguageChosen(SettingsActivity settingsActivity, int position) {
		if (position != settingsActivity.prefs3.getInt("language_iso_position", 0)) {
			Logger.info("different language selected  %s", position);

			AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity, R.style.Theme_AppCompat_DayNight_Dialog);
			builder.setMessage(settingsActivity.getString(R.string.restart_required_to_change_language));
			builder.setCancelable(true);

			builder.setPositiveButton(
					R.string.ok_button,
					(dialog, which) -> restartWithLanguage(settingsActivity, position));

			builder.setNegativeButton(
					R.string.cancel,
					(dialog, which) -> selectSavedLanguage(settingsActivity));
			builder.setOnCancelListener(dialog -> reselectSavedLanguage(settingsActivity));

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * File names are "STUN_INFO_" plus an op code, with "_" and the platform index appended when
	 * that index is non-zero. Op code "abc" gives "STUN_INFO_abc" at index 0 and "STUN_INFO_abc_2"
	 * at index 2. onCreate and onOk build names the same way, so all three must change together.
	 */
	private void clearStunInfoFiles() {
		int op = OpCodeIndex.indexFor(DialerService.platform);
		String f = "STUN_INFO_" + prefs3.getString("op_code", "") + (op == 0 ? "" : "_" + op);
		Logger.error("Changing opcode. deleting old file: " + f + " Status: " + deleteFile(f));
		// The previous op code's file is removed too; after onOk stores a new code, the two keys
		// name the new and the old operator.
		f = "STUN_INFO_" + prefs3.getString("last_op_code", "") + (op == 0 ? "" : "_" + op);
		Logger.error("Changing opcode. deleting old file Last opcode: " + f + " Status: " + deleteFile(f));
		// Resets the shared SIP provider once its cached data files are gone.
		SIPProvider.getInstance().reset();
	}

	/**
	 * Common exit path. With a blank username or password, it first asks the splash screen to show
	 * the credential dialog. The cast assumes any parent activity is a RootActivity; when this
	 * activity is embedded, the parent refreshes instead of this activity finishing.
	 */
	public final void finishSettings() {
		if (prefs3.getString("username", "").length() == 0
				|| prefs3.getString("password", "").length() == 0) {
			synchronized (this) {
				// Ask the splash screen to show the credential dialog
				Intent i = new Intent("splash_intent");
				i.putExtra("showCredentialDialog", "");
				LocalBroadcastManager.getInstance(this)
						.sendBroadcast(i);

			}
		}

		setResult(RESULT_OK);
		RootActivity parent = (RootActivity) getParent();
		if (parent != null) {
			parent.refreshAfterSettings();
		} else {
			finish();
		}
	}

	/**
	 * Also called from the menu with a null view, which it never reads.
	 */
	public void onClearData(View target) {

		// The STUN files are deleted and the SIP provider reset before the service is asked for
		// fresh STUN info.
		clearStunInfoFiles();

		synchronized (this) {
			// Send broadcast for the Service to pause registration and request STUN info
			Intent o = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			o.putExtra("pauseRegistrationAndSendStunRequest", "");
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(o);
		}

		SessionManager sessionManager = SessionManager.get(this);
		sessionManager.clear();

		finishSettings();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtil.prepareActivity(this);
		// Null or empty on a normal launch, which keeps Up hidden and clear data visible.
		startedFrom = getIntent().getStringExtra("started_from");

		setContentView(R.layout.activity_settings);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(getString(R.string.title_settings));
			if (!TextUtils.isEmpty(startedFrom)) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		// The same "MobileDialer" file is read by the static helpers through prefs3.
		prefs3 = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		final ObjectInputStream input;
		stunInfo = null;
		try {
			int op = OpCodeIndex.indexFor(DialerService.platform);
			String f = "STUN_INFO_" + prefs3.getString("op_code", "") + (op == 0 ? "" : "_" + op);
			File stunInfoFile = new File(getFilesDir(), f);

			// Only files under 1 MiB (1048576 bytes) are deserialized. A larger file is deleted,
			// so this and later loads fall back to an empty StunInfo.
			if (stunInfoFile.exists() && stunInfoFile.length() < 1048576L) {
				input = new ObjectInputStream(openFileInput(f));
				try {
					stunInfo = (StunInfo) input.readObject();
				} finally {
					input.close();
				}
			} else if (stunInfoFile.exists()) {
				stunInfoFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (stunInfo == null) {
			stunInfo = new StunInfo();
		}

		stunInfo.VOIP = true;


		voipOptions = (LinearLayout) findViewById(R.id.voip_options);
		callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
		callThroughOptionalOptions = (LinearLayout) findViewById(R.id.callthrough_optional_options);
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		phoneInput = (EditText) findViewById(R.id.phone);
		networkIdInput = (EditText) findViewById(R.id.network_id);
		operatorCodeInput = (EditText) findViewById(R.id.operator_code);
		accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
		languageSpinner = (Spinner) findViewById(R.id.language);
		languageSelectSpinner = (Spinner) findViewById(R.id.language_select);
		pinInput = (EditText) findViewById(R.id.pin);
		callThroughPassInput = (EditText) findViewById(R.id.callThrough_pass);
		findViewById(R.id.caller_id_container).setVisibility(View.GONE);

		String oc = prefs3.getString("op_code", "");
		String u = prefs3.getString("username", "");
		String p = prefs3.getString("password", "");
		String ph = prefs3.getString("phone", "");
		String nwid = prefs3.getString("network_id", "");

		usernameInput.setText(u);
		passwordInput.setText(p);
		phoneInput.setText(ph);
		operatorCodeInput.setText(oc);
		networkIdInput.setText(nwid);

		// The operator code row is shown only when the build's opcode string is empty; the
		// EXPRESS_PLATINUM and PLUS_PLATINUM dialer types hide it regardless.
		if (getString(R.string.opcode).length() == 0) {
			findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		passwordOptions = (LinearLayout) findViewById(R.id.password_options);
		TextView changePassText = (TextView) findViewById(R.id.change_pass_text);
		changePassText.setOnClickListener(view -> startActivity(new Intent(this, PasswordChangeDialogue.class)));

		DialerService.DialerType dialerType = DialerService.dialerType;
		if (dialerType == DialerService.DialerType.EXPRESS_PLATINUM
				|| dialerType == DialerService.DialerType.PLUS_PLATINUM) {
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		String[] languageList = getResources().getStringArray(R.array.language_list);
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageList);
		// Drop down layout style - list view with radio button
		dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSelectSpinner.setAdapter(dataAdapter1);
		languageSelectSpinner.setSelection(prefs3.getInt("language_iso_position", 0));
		languageSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Logger.info("onItemSelected i =  %s", position);
				onLanguageChosen(SettingsActivity.this, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		// Sections are hidden according to the StunInfo flags; with a freshly created StunInfo,
		// the outcome depends on that class's defaults.
		if (stunInfo.AUTO_PROVISION == false) {
			passwordOptions.setVisibility(View.GONE);
		}

		if (stunInfo.VOIP == false) {
			callThroughOptionalOptions.setVisibility(View.GONE);
			voipOptions.setVisibility(View.GONE);
		}
		if (stunInfo.CALLTHROUGH == false) {
			callThroughOptions.setVisibility(View.GONE);
			callThroughOptionalOptions.setVisibility(View.GONE);
		} else {
			boolean any = false;
			// The access number spinner appears only when there is more than one country. country
			// holds the labels and accessNumbers the stored values at the same positions; onOk
			// reads accessNumbers at the selected position, so both lists must stay aligned.
			if (stunInfo.country.size() > 1) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.country);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accessNumberSpinner.setAdapter(dataAdapter);
				// A stored value that is missing from accessNumbers selects position 0 through
				// indexOfValue.
				accessNumberSpinner.setSelection(indexOfValue(prefs3.getString("access", stunInfo.defaultAccessNumber.toString()), stunInfo.accessNumbers));
				any = true;
			} else {
				findViewById(R.id.accessnobar).setVisibility(View.GONE);
			}
			// Uses the same pairing as the access numbers: language holds the labels and
			// languageId the stored values.
			if (stunInfo.language.size() > 1) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.language);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				languageSpinner.setAdapter(dataAdapter);
				languageSpinner.setSelection(indexOfValue(prefs3.getString("language", stunInfo.defaultLanguage.toString()), stunInfo.languageId));
				any = true;
			} else {
				findViewById(R.id.languagebar).setVisibility(View.GONE);
			}
			// Authentication type 0 hides the PIN row and any other value shows it; only type 2
			// also shows the password row.
			if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
				pinInput.setText(prefs3.getString("PIN", ""));
				any = true;
			} else {
				findViewById(R.id.pinbar).setVisibility(View.GONE);
			}
			if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
				callThroughPassInput.setText(prefs3.getString("pass", ""));
				any = true;
			} else {
				findViewById(R.id.passbar).setVisibility(View.GONE);
			}
			// any records whether some call-through row stayed visible; when none did, the
			// separator is hidden as well.
			if (!any) {
				findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
			}
			((RadioGroup) findViewById(R.id.always_ask)).check(prefs3.getInt("alwaysask", R.id.always_ask_no));
			((RadioGroup) findViewById(R.id.wifi_on)).check(prefs3.getInt("wifion", R.id.wifi_on_voip));
			((RadioGroup) findViewById(R.id.g_on)).check(prefs3.getInt("gon", R.id.g_on_voip));
			// The radio groups above are checked with the view IDs that onRadioButtonClicked
			// stored. The Wi-Fi and mobile-data rows appear unless always-ask is set to yes.
			if (prefs3.getInt("alwaysask", R.id.always_ask_no) != R.id.always_ask_yes) {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			} else {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			}
		}
		((RadioGroup) findViewById(R.id.integrate_native)).check(prefs3.getInt("integratewithdialer", R.id.integrate_native_no));
		((RadioGroup) findViewById(R.id.autostart)).check(prefs3.getInt("autostart", R.id.auto_start_no));
		((RadioGroup) findViewById(R.id.audio_codec)).check(prefs3.getInt("audio_codec", R.id.codec_g729));
		// The codec group is checked from preferences, but its whole section stays hidden.
		findViewById(R.id.codec_options).setVisibility(View.GONE);
		TextView privacyTv1 = (TextView) findViewById(R.id.privacyTV1);
		privacyTv1.setText(getString(R.string.privacy_text_2, getString(R.string.app_name)));

		// The privacy link is built only when the billing URL is non-empty and not the text
		// "null"; otherwise the linked text is hidden.
		if(!SIPProvider.getInstance().billingUrl.isEmpty() && !SIPProvider.getInstance().billingUrl.toString().equalsIgnoreCase("null")){

			String opCode = prefs3.getString("op_code", "");
			String privacyPolicyLink = SIPProvider.getInstance().billingUrl.toString().trim();
			// A slash is added when missing, then the op code and page name: base "B" with op code
			// "42" gives "B/42/privacy-policy.html".
			if(!privacyPolicyLink.endsWith("/")) {
				privacyPolicyLink+="/";
			}
			privacyPolicyLink +=opCode+"/"+"privacy-policy.html";
			Log.i("jordan-test", "privacy policy link " + privacyPolicyLink);
			SpannableString ss = new SpannableString(getString(R.string.privacy_text));
			// Characters 72 to 86 of privacy_text become the link, so the string must be at least
			// 86 characters long or setSpan throws. Changing that text means changing these
			// offsets.
			int start = 72;                             //start index of the text you want to make hyperlink
			int end = 86;                               //end index of the text you want to make hyperlink

			ss.setSpan(new PrivacyLinkSpan(this, privacyPolicyLink), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView textView = (TextView) findViewById(R.id.privacyTV);
			textView.setText(ss);
			// LinkMovementMethod makes the span clickable, and the transparent highlight removes
			// the press colour.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setHighlightColor(Color.TRANSPARENT);
		}
		else{
			findViewById(R.id.privacyTV).setVisibility(View.GONE);
		}

		// Opens an external chat link through whatever app handles ACTION_VIEW.
		findViewById(R.id.whatsapp_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://wa.me/910000000000?text=I%20need%20assistance%20in%20ExampleApp"));
				startActivity(browserIntent);
			}
		});
	}

	/**
	 * Also called from the save menu item with a null view. A blank username, password or operator
	 * code shows a toast and saves nothing.
	 */
	public void onOk(View target) {
		String u = usernameInput.getText().toString();
		String p = passwordInput.getText().toString();
		String oc = operatorCodeInput.getText().toString();
		String ph = phoneInput.getText().toString();
		String nwid = networkIdInput.getText().toString();
		if (u.length() == 0 || p.length() == 0) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		if (oc.length() == 0) {
			Toast.makeText(this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		// A blank phone number defaults to the username.
		if (ph.length() == 0) ph = u;
		// commit writes synchronously, so these values are stored before any broadcast below is
		// sent.
		prefs3.edit().putString("username", u)
				.putString("password", p)
				.putString("phone", ph)
				.putString("network_id", nwid)
				.putString("PIN", pinInput.getText().toString())
				.putString("pass", callThroughPassInput.getText().toString())
				.commit();
		// Only a spinner given its choices in onCreate (its bar shown) sets its value; a hidden one
		// keeps the stored value. A new op code drops both, so the new operator's defaults apply.
		boolean sameOpCode = prefs3.getString("op_code", "").equals(oc);
		if (!sameOpCode) prefs3.edit().remove("access").remove("language").commit();
		if (sameOpCode && accessNumberSpinner.getAdapter() != null) prefs3.edit().putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition())).commit();
		if (sameOpCode && languageSpinner.getAdapter() != null) prefs3.edit().putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition())).commit();
		SessionManager.get(this);
		// With the same operator and an existing STUN file, the service is told to unregister and
		// then register again with the new credentials, and the operator switch below is skipped.
		if (prefs3.getString("op_code", "").equals(oc)) {
			int op = OpCodeIndex.indexFor(DialerService.platform);
			String f = "STUN_INFO_" + prefs3.getString("op_code", "") + (op == 0 ? "" : "_" + op);
			if (getBaseContext().getFileStreamPath(f).exists()) {
				synchronized (this) {
					// Create new Intent and Send broadcast for the Service to perform UNREGISTER
					Intent o = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					o.putExtra("send_unregister", "");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(o);
				}

				// Cleared between the unregister and register broadcasts.
				SIPProvider.unregisterRequested = false;

				synchronized (this) {
					// Create new Intent and Send broadcast for the Service to perform REGISTER
					Intent o = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					o.putExtra("start_registration", "");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(o);
				}

				finishSettings();

				// sessionStarted is reset and saved as first_launch false on this path and again
				// at the end of the method.
				ITelMobileDialerGUI.sessionStarted = false;
				prefs3.edit()
						.putBoolean("first_launch", ITelMobileDialerGUI.sessionStarted)
						.commit();
				return;
			}
		}


		//OperatorCodeUpdate... Broadcast for registration and unregistration
		synchronized (this) {
			// Create new Intent and Send broadcast for the Service to perform UNREGISTER
			Intent ii = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			// Reached with a new op code, or with the same op code when no STUN file exists on
			// disk; the service is told to unregister first.
			ii.putExtra("send_unregister", "");
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(ii);
		}
		// The current code moves to last_op_code before op_code is overwritten. apply writes
		// asynchronously but updates the in-memory values at once, so the reads just below see the
		// new values.
		prefs3.edit().putString("last_op_code", prefs3.getString("op_code", "")).apply();
		prefs3.edit().putString("op_code", oc).apply();

		SessionManager.get(this);
		// Deletes the files of both the new and the previous op code and resets the SIP provider.
		clearStunInfoFiles();

		// With a previous op code and an active registration, the service pauses registration and
		// requests STUN info; otherwise it is told to restart the SIP provider.
		if (!prefs3.getString("last_op_code", "").isEmpty() && SIPProvider.registrationActive) {
			synchronized (this) {
				// Send broadcast for the Service to pause registration and request STUN info
				Intent ii = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				ii.putExtra("pauseRegistrationAndSendStunRequest", "");
				LocalBroadcastManager.getInstance(this)
						.sendBroadcast(ii);
			}
		} else {
			// Send broadcast for the Service to restart the SIP provider
			Intent ii = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			ii.putExtra("restart_sip_provider", "");
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(ii);
		}

		finishSettings();
		ITelMobileDialerGUI.sessionStarted = false;
		prefs3.edit()
				.putBoolean("first_launch", ITelMobileDialerGUI.sessionStarted)
				.commit();
	}

	/**
	 * Refills the credential, op code, PIN and password fields from preferences, which discards
	 * unsaved edits, and starts ad setup. Focus moves to the operator code field before the base
	 * class resumes.
	 */
	@Override
	protected final void onResume() {


		operatorCodeInput.requestFocus();

		super.onResume();

		MobileAds.initialize(this, initializationStatus -> setupAds(SettingsActivity.this));

		String oc = prefs3.getString("op_code", "");
		String u = prefs3.getString("username", "");
		String p = prefs3.getString("password", "");
		String ph = prefs3.getString("phone", "");
		usernameInput.setText(u);
		passwordInput.setText(p);
		phoneInput.setText(ph);
		operatorCodeInput.setText(oc);
		invalidateOptionsMenu();
		pinInput.setText(prefs3.getString("PIN", ""));
		callThroughPassInput.setText(prefs3.getString("pass", ""));
		// The language spinner is reselected from the stored value through indexOfValue, falling
		// back to position 0.
		languageSpinner.setSelection(indexOfValue(prefs3.getString("language", stunInfo.defaultLanguage.toString()), stunInfo.languageId));
	}

	/**
	 * Returns the first position whose entry equals s, or defaultIndex when no entry does or the
	 * list is empty: "b" in ["a","b"] gives 1, and "z" gives 0. Entries must be non-null, since
	 * equals is called on them.
	 */
	private static int indexOfValue(String s, ArrayList<String> a) {
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).equals(s)) return i;
		}
		return defaultIndex;
	}

	/**
	 * Back goes through finishSettings, so it runs the credential check and sets RESULT_OK instead
	 * of taking the default back handling.
	 */
	@Override
	public final void onBackPressed() {
		finishSettings();
	}

	public void onCancel(View target) {
		finishSettings();
	}


	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		if (!TextUtils.isEmpty(startedFrom)) { // hide clear data when started from another screen
			MenuItem clearItem = menu.findItem(R.id.clearData);
			clearItem.setVisible(false);
		}
		return true;
	}

	/**
	 * Menu actions call the same handlers as the buttons, passing a null view.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.clearData) {
			onClearData(null);
		} else if (item.getItemId() == R.id.save) {
			onOk(null);
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Hides the soft keyboard; the username field's window token identifies this activity's
		// window.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
	}

	/**
	 * Stores the clicked button's view ID under its group's preference key, but only when the
	 * button is now checked. The always-ask pair also shows or hides the Wi-Fi and mobile-data
	 * rows at once, following the same rule as onCreate.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
			case R.id.always_ask_yes:
				if (checked) {
					prefs3.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
					((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
					((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
				}
				break;
			case R.id.always_ask_no:
				if (checked) {
					prefs3.edit().putInt("alwaysask", R.id.always_ask_no).commit();
					((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
					((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
				}
				break;
			case R.id.integrate_native_yes:
				if (checked) {
					prefs3.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
				}
				break;
			case R.id.integrate_native_no:
				if (checked) {
					prefs3.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
				}
				break;
			case R.id.wifi_on_voip:
				if (checked) {
					prefs3.edit().putInt("wifion", R.id.wifi_on_voip).commit();
				}
				break;
			case R.id.wifi_on_call_through:
				if (checked) {
					prefs3.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
				}
				break;
			case R.id.g_on_voip:
				if (checked) {
					prefs3.edit().putInt("gon", R.id.g_on_voip).commit();
				}
				break;
			case R.id.g_on_call_through:
				if (checked) {
					prefs3.edit().putInt("gon", R.id.g_on_call_through).commit();
				}
				break;
			case R.id.codec_g729:
				if (checked) {
					prefs3.edit().putInt("audio_codec", R.id.codec_g729).commit();
				}
				break;
			case R.id.codec_g711ulaw:
				if (checked) {
					prefs3.edit().putInt("audio_codec", R.id.codec_g711ulaw).commit();
				}
				break;
			case R.id.codec_g711alaw:
				if (checked) {
					prefs3.edit().putInt("audio_codec", R.id.codec_g711alaw).commit();
				}
				break;
			case R.id.codec_opus:
				if (checked) {
					prefs3.edit().putInt("audio_codec", R.id.codec_opus).commit();
				}
				break;
			case R.id.auto_start_yes:
				if (checked) {
					prefs3.edit().putInt("autostart", R.id.auto_start_yes).commit();
				}
				break;
			case R.id.auto_start_no:
				if (checked) {
					prefs3.edit().putInt("autostart", R.id.auto_start_no).commit();
				}
				break;
		}
	}
}
