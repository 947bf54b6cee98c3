/*
 * Runs an SMS-based sign-up screen for the dialer: it sends an SMS carrying the device id to a
 * sign-up number, then polls a background component through local broadcasts until a success, PIN
 * or failure reply arrives. onCreate registers smsReceiver, normalises the SIM's line numbers and
 * opens a picker when there is more than one. onSignUp checks the SIM, the dialer and the terms
 * box, sends the SMS and, 15 seconds later, starts SignupRequestRunnable, which polls with
 * "signup". A "pin_received" reply starts ActivateRunnable, which polls with "pinverification"
 * until "success" finishes the activity or a failure or timeout shows the resend button. The two
 * runnables share timeoutTimer, progressDialog and the flags signupCompleted, pinRequested and
 * smsAcknowledged.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.call_world_43883.R;
import logging.Logger;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity
{
    /**
     * At most one progress dialog is open at a time; every show or dismiss path below dismisses
     * the previous one and clears this field.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds whichever polling timer runs now; ActivateRunnable and onDestroy cancel it through
     * this field.
     */
    private CountDownTimer timeoutTimer;
    private Button signupButton;
    private Button resendButton;
    private Handler handler = null;
    /**
     * The private "MobileDialer" preferences, where SignupRequestRunnable stores the number under
     * "username" and "phone".
     */
    private SharedPreferences preferences;
    private String countryIso;
    private String phoneNumber;

    /**
     * Set only by a "success" reply; while false, ActivateRunnable reports failure when its
     * polling ends.
     */
    private boolean signupCompleted = false;
    /**
     * True while ActivateRunnable is polling; a "success" or "failed" reply clears it, and the
     * next timer tick then stops polling.
     */
    boolean pinRequested;
    /**
     * SIM line numbers with a leading "+" and the SIM country's dialing code removed; null when
     * TelephonyInfo returns null.
     */
    ArrayList<String> phoneNumbers;

    /**
     * Dismisses any open progress dialog before showing a new indeterminate, untitled one, so
     * dialogs never stack.
     */
    static void showProgressDialog(SignupActivityWithSMS signupActivityWithSMS, String message) {
        if(signupActivityWithSMS.progressDialog != null) {
            signupActivityWithSMS.progressDialog.dismiss();
            signupActivityWithSMS.progressDialog = null;
        }
        signupActivityWithSMS.progressDialog = ProgressDialog.show(signupActivityWithSMS, "", message, true);
    }

    /**
     * Swaps the sign-up button for the resend button when polling ends without success; onResend
     * swaps them back.
     */
    static void showResendButton(SignupActivityWithSMS signupActivityWithSMS) {
        signupActivityWithSMS.signupButton.setVisibility(View.INVISIBLE);
        signupActivityWithSMS.resendButton.setVisibility(View.VISIBLE);
    }

    static void dismissProgressDialog(SignupActivityWithSMS signupActivityWithSMS) {
        if(signupActivityWithSMS.progressDialog != null) {
            signupActivityWithSMS.progressDialog.dismiss();
            signupActivityWithSMS.progressDialog = null;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data intent is ignored, so neither branch runs.
        if (data == null) return;
        // The number picker tags its result with this action string, the same one onCreate passed
        // to ConfirmDialogue.
        if(data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            // The picked number is kept in phoneNumber, which dialogs 1 and 4 display and
            // SignupRequestRunnable saves.
            phoneNumber = data.getStringExtra("NumberPicked");
        } else {
            // the index stays at 239 when nothing matches
            int index = 0;
            while (index < 239 && !countryIso.equals(CountryCodes.countryDialingCode[index])) {
                index++;
            }

            // The flag drawable is looked up by the same index into mTagImages and sized to 60 by
            // 40 pixels.
            Resources res = getResources();
            Drawable img = res.getDrawable(CountryCodes.mTagImages[index]);
            int h = 40;
            int w = 60;
            img.setBounds(0, 0, w, h);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared activity setup runs before the layout is inflated.
        ActivityUtil.prepareActivity(this);
        setContentView(R.layout.layout_activity_signup_with_sms);

        ImageView backgroundImageView = (ImageView)findViewById(R.id.background_image_view);
        BrandingManager.getInstance(this).loadBackground(this, backgroundImageView);
        // The Handler is bound to the main thread; it runs the delayed and posted runnables below,
        // and onDestroy clears it.
        handler = new Handler();

        signupButton = (Button)findViewById(R.id.signup);
        resendButton = (Button)findViewById(R.id.resend);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // The receiver is registered twice, locally for the app's sign-up intent and system-wide
        // for SMS_RECEIVED, so onDestroy must unregister it from both.
        broadcastManager.registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        phoneNumbers = new ArrayList<String>();

        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a usable SIM this ISO code may match no table entry, and then the numbers below
        // keep their original form.
        countryIso = tel.getSimCountryIso();
        // find the SIM country in the country table
        int index = -1;
        // Only the first 239 table entries are searched, and case is ignored because the ISO codes
        // may differ in case.
        for(int ndx = 0; ndx < 239; ndx++) {
            if(countryIso.equalsIgnoreCase(CountryCodes.countryCodes[ndx])){
                index = ndx;
                break;
            }
        }

        if(index != -1)
        {
            String countrycode = CountryCodes.countryDialingCode[index];

            // This replaces the empty list created above, and the result can be null.
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
            if(phoneNumbers != null)
                for(int i = 0; i < phoneNumbers.size(); i++)
                {
                    String number = phoneNumbers.get(i);
                    // For example, with a dialing code of "880", "+8801712345678" loses the plus
                    // and then the code, leaving "1712345678"; a number without the code is kept
                    // as it is.
                    if (number.startsWith("+"))
                        number = number.substring(1);

                    if(number.startsWith(countrycode))
                    {
                        number = number.substring(countrycode.length());
                    }
                    phoneNumbers.set(i, number);
                }
        }
        // With several SIM numbers, ConfirmDialogue asks which one; onActivityResult takes the pick.
        if(phoneNumbers != null && phoneNumbers.size() > 1) {
            // The list is copied so that inserting the title does not shift phoneNumbers.
            ArrayList<String> phoneList = new ArrayList<String>(phoneNumbers);
            // ConfirmDialogue takes the first entry as the title and lists the others
            phoneList.add(0, getString(R.string.multiple_line_number_dialogue_title));
            Bundle numberListBundle = new Bundle();
            numberListBundle.putSerializable("PhoneList", phoneList);
            // Request code 0; onActivityResult recognises the reply by its "Return Action" extra,
            // not by this code.
            startActivityForResult(new Intent(this, ConfirmDialogue.class).putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers")
                    .putExtra("ListOfNumbers", numberListBundle), 0);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        // Screens less than 480 pixels tall hide the info bar to save space.
        if(pt.y < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }

        // Each visit starts with sign-up shown and resend hidden.
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    public void onSignUp(View view)
    {
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);

        // Cleared on every attempt, so a number picked earlier is not used by this path.
        phoneNumber = "";

        TelephonyManager telephoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than READY (absent, locked, unknown) stops sign-up with an
        // explanatory dialog.
        boolean isSimReady = telephoneMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
        if(!isSimReady) {
            final Dialog dialog = new Dialog(SignupActivityWithSMS.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The shared sign-up dialog layout is reused; its terms text and checkbox are hidden
            // because only the missing-SIM message applies.
            dialog.setContentView(R.layout.dialog_signup);

            TextView dialogPositiveTextView = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
            dialogPositiveTextView.setEnabled(true);

            TextView termsText = (TextView) dialog.findViewById(R.id.terms);
            termsText.setVisibility(View.GONE);
            CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.terms_checkbox);
            checkBox.setVisibility(View.GONE);

            TextView dialogConfirmTextView = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
            dialogConfirmTextView.setText(R.string.signup_message_sim_card_not_present);

            dialogPositiveTextView.setOnClickListener(new DialogConfirmClickListener(this, dialog));
            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.show();

            return;
        }

        // A non-empty list of sign-up numbers turns sign-up on; an empty list leaves the flag as
        // it was.
        if(com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().signupNumbers.size() > 0)
        {
            SIPProvider.signupAllowed = true;
        }

        // Checks run in order: dialer readiness, then the sign-up flag (which fails silently),
        // then acceptance of the terms.
        if(!DialerStatus.isReady())
        {
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
            return;
        }

        if(!SIPProvider.signupAllowed) return;

        CheckBox checkBox = (CheckBox) findViewById(R.id.terms_checkbox);
        if(!checkBox.isChecked()) {
            Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
            return;
        }


        // The SMS body is "IMEI:" followed by the device id from ActivityUtil.
        String smsBody = "IMEI:";
        smsBody += ActivityUtil.getDeviceId(this);
        SmsManager smsManager = SmsManager.getDefault();
        // Any exception thrown while sending or logging is caught and shown as the "SMS failed"
        // toast, and nothing is scheduled.
        try {
            // The SMS always goes to the first sign-up number, with no sent or delivery callbacks.
            smsManager.sendTextMessage(com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().signupNumbers.get(0), null, smsBody, null, null);
            Logger.info("Sending SMS to: " + com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().signupNumbers.get(0) + " Text: " + smsBody);

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(this, "", "SMS Sent. Waiting for response from server.", true);
            phoneNumber = "";
            // Signup polling starts 15 seconds after sending; onDestroy removes this runnable if
            // the screen closes first.
            handler.postDelayed(new SignupRequestRunnable(), 15000);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends a local broadcast on the dialer GUI action whose "requesttype" extra ("signup",
     * "pinverification" or "voicecall") names the request.
     */
    static void sendRequestBroadcast(SignupActivityWithSMS signupActivityWithSMS, String requestType) {
        Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastIntent.putExtra("requesttype", requestType);
        LocalBroadcastManager.getInstance(signupActivityWithSMS).sendBroadcast(broadcastIntent);
    }

    /**
     * Sends "exit" on the "splash_intent" action, then closes this screen.
     */
    static void sendExitBroadcast(SignupActivityWithSMS signupActivityWithSMS) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(signupActivityWithSMS);
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        localBroadcastManager.sendBroadcast(intent);
        signupActivityWithSMS.finish();
    }

    /**
     * Saves the number, then polls with "signup" until the SMS is acknowledged or 30 seconds pass.
     */
    private class SignupRequestRunnable implements Runnable
    {
        @Override
        public void run() {
            String phoneNumberForBroadcast = phoneNumber;
            Logger.log("Sending signup request to server.. with number:  %s", phoneNumberForBroadcast);

            SharedPreferences.Editor editor = preferences.edit();
            // Every non-digit is stripped, so "+1 (555) 010-0000" is stored as "15550100000"; with
            // phoneNumber empty, an empty string is stored.
            phoneNumberForBroadcast = phoneNumberForBroadcast.replaceAll("\\D", "");
            editor.putString("username", phoneNumberForBroadcast);
            editor.putString("phone", phoneNumberForBroadcast);
            // commit writes synchronously, so the values are stored before the first broadcast
            // goes out.
            editor.commit();

            showProgressDialog(SignupActivityWithSMS.this, "Sending Signup request");
            // CountDownTimer calls onTick once at start and then about every 3 seconds, so up to
            // about ten "signup" broadcasts go out in 30 seconds.
            timeoutTimer = new CountDownTimer(30000, 3000) {
                public void onTick(long millisUntilFinished) {
                    // After an "sms_ack" the ticks send nothing but the timer keeps running until
                    // it finishes or is cancelled.
                    if (!(smsAcknowledged)) {

                        sendRequestBroadcast(SignupActivityWithSMS.this, "signup");
                        Logger.log("Sending intent mesage to Service for signup");
                    }
                }

                // Runs only when no "pin_received" arrived, because ActivateRunnable cancels this
                // timer first; the user then gets the resend button.
                public void onFinish() {
                    showResendButton(SignupActivityWithSMS.this);
                    dismissProgressDialog(SignupActivityWithSMS.this);
                }
            };
            timeoutTimer.start();
        }
    }

    /**
     * Written by the receiver and read by timer ticks, so it is volatile; onResend clears it for
     * the next attempt.
     */
    private volatile boolean smsAcknowledged = false;
    /**
     * Polls with "pinverification" for up to 20 seconds after a PIN arrives and reports failure
     * unless a "success" reply comes first.
     */
    private class ActivateRunnable implements Runnable
    {
        @Override
        public void run() {
            pinRequested = true;

            Logger.log("OnActivateRunnable");

            showProgressDialog(SignupActivityWithSMS.this, getString(R.string.singup_in_progress));
            // The sign-up polling or an earlier verification stops here, so only this timer runs.
            if (timeoutTimer != null) timeoutTimer.cancel();
            // Ticks every 2 seconds for 20 seconds, including one at start, so about ten
            // "pinverification" broadcasts are sent while pinRequested stays true.
            timeoutTimer = new CountDownTimer(20000, 2000) {
                public void onTick(long millisUntilFinished) {
                    if(pinRequested) {
                        sendRequestBroadcast(SignupActivityWithSMS.this, "pinverification");
                        Logger.log("Sending intent mesage to Service for pinverification");
                    }
                    else{
                        // A cleared pinRequested means a "success" or "failed" reply came in; the
                        // timer stops, and only a failure shows the toast and the resend button.
                        timeoutTimer.cancel();
                        if(!signupCompleted)
                        {
                            Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                            showResendButton(SignupActivityWithSMS.this);
                            dismissProgressDialog(SignupActivityWithSMS.this);
                            signupCompleted = false;
                        }
                    }
                }

                // Reached when neither reply arrives within 20 seconds; an uncompleted sign-up is
                // reported as failed.
                public void onFinish() {
                    if(!signupCompleted)
                    {
                        Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                        showResendButton(SignupActivityWithSMS.this);
                        dismissProgressDialog(SignupActivityWithSMS.this);
                        signupCompleted = false;
                    }
                }
            };

            timeoutTimer.start();
            // One extra request goes out right away, alongside the timer's own first tick.
            sendRequestBroadcast(SignupActivityWithSMS.this, "pinverification");
        }
    }

    /**
     * Reacts to the "requesttype" extra of the sign-up intent: "success", "sms_ack",
     * "pin_received" or "failed"; other values do nothing.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() == "com.elvalio.itelmobiledialer.signupintent")
            {
                Bundle extras = intent.getExtras();
                if(extras != null)
                {
                    String requestType = extras.getString("requesttype");

                    if(requestType.equalsIgnoreCase("success"))
                    {
                        // On success, the progress dialog closes and both flags are set, so a
                        // running ActivateRunnable tick takes the success path and does not report
                        // failure.
                        dismissProgressDialog(SignupActivityWithSMS.this);
                        Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                        signupCompleted = true;
                        pinRequested = false;
                        synchronized(SignupActivityWithSMS.this)  // signup success
                        {
                            // The restart_sip_provider extra, sent on the dialer GUI action, is
                            // sent before the activity finishes.
                            Intent intentBroadcast = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                            intentBroadcast.putExtra("restart_sip_provider", "");
                            LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intentBroadcast);
                        }
                        finish();
                    }
                    else if (requestType.equalsIgnoreCase("sms_ack")) {
                        // Only suppresses further "signup" broadcasts; the 30-second timer still
                        // ends with the resend button unless a PIN arrives.
                        smsAcknowledged = true;
                    }
                    else if(requestType.equalsIgnoreCase("pin_received")) {
                        // ActivateRunnable is posted so it runs later on the main thread; the
                        // dialog closed here is replaced by the one it opens.
                        handler.post(new ActivateRunnable());
                        dismissProgressDialog(SignupActivityWithSMS.this);
                    } else if(requestType.equalsIgnoreCase("failed")) {
                        // Failure only clears the flags; ActivateRunnable's next tick sees
                        // pinRequested false and shows the failure.
                        pinRequested = false;
                        signupCompleted = false;
                    }
                }
            }
        }
    };

    /**
     * Both unregister calls are needed because onCreate registered the receiver in two places. The
     * delayed sign-up request and a running timer stop with the screen.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);

        unregisterReceiver(smsReceiver);
        handler.removeCallbacksAndMessages(null);
        if (timeoutTimer != null) timeoutTimer.cancel();

        super.onDestroy();
    }

    /**
     * Builds the managed dialogs: 1 offers the password by voice call, 3 confirms exit, 4 offers
     * the password by SMS; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {

        switch(id)
        {
            case 1:
                // The message is formatted when the dialog is first built, so onVoice removes the
                // cached dialog to pick up the current phoneNumber.
                builder = new AlertDialog.Builder(this)
                        .setIcon(BrandingManager.getInstance(this).getIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only sends the "voicecall" request; no progress dialog or timer
                                // is started.
                                sendRequestBroadcast(SignupActivityWithSMS.this, "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new VoiceCancelListener());
                return builder.create();

            case 3:
                return new AlertDialog.Builder(this)
                        .setIcon(BrandingManager.getInstance(this).getIcon())
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Confirming exit tells the splash screen to exit and finishes
                                // this activity.
                                sendExitBroadcast(SignupActivityWithSMS.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null)
                        .create();

            case 4:
            {
                builder = new AlertDialog.Builder(this)
                        .setIcon(BrandingManager.getInstance(this).getIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))

                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Starts signup polling at once, without the 15-second delay used
                                // after the SMS.
                                handler.post(new SignupRequestRunnable());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Dismissed rather than removed, so the cached dialog and its
                                // message are shown again next time.
                                dismissDialog(4);
                            }
                        });
                return builder.create();
            }
        }
        return null;
    }

    /**
     * Removing before showing forces onCreateDialog to rebuild dialog 1 with the current number.
     */
    public void onVoice(View view) {
        removeDialog(1);
        showDialog(1);
    }

    /**
     * Re-arms signup polling for the next attempt and brings the sign-up button back.
     */
    public void onResend(View view) {
        smsAcknowledged = false;
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the builder most recently made for dialog 1 or 4.
     */
    private AlertDialog.Builder builder;
    /**
     * Cancelling the voice dialog removes it, so it is rebuilt on next show.
     */
    private class VoiceCancelListener implements DialogInterface.OnClickListener {
        public VoiceCancelListener() {
        }
        public void onClick(DialogInterface dialog, int whichButton) {
            SignupActivityWithSMS.this.removeDialog(1);
        }
    }

    /**
     * Back opens the exit confirmation (dialog 3); the method returns false for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        if ( keyCode == KeyEvent.KEYCODE_BACK){

            showDialog(3);
        }
        return false;
    }
}
