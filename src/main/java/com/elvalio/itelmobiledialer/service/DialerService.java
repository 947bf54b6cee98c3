/*
 * The service connects to the operator through SIPProvider when it is created, and first replays
 * any cached operator data to the dial pad. Requests from the screens arrive as local broadcasts
 * on one action and are dispatched by which extra key is present. Replies come back through
 * handleMessage on the main looper, after SIPProvider has updated its static session fields. They
 * become dial-pad, call-screen and sign-up broadcasts, call-log and SMS rows, and notifications.
 * The chain is fixed: the connected reply starts provisioning, and a good STUN reply starts
 * registration. The per-call fields set by beginCall are shared by answer, hang-up and the HANGUP
 * reply, which together decide the call-log type.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.mobiledialer.call_world_43883.R;

import common.ProtocolMessage;
import database.TopUpDatabase;
import logging.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.*;

/**
 * The foreground service behind the screens. It takes their requests on the local
 * "dialerguiintent" action, drives SIPProvider, and answers with the broadcasts the dial pad, the
 * call screens and the sign-up screens wait for. It also writes the call log and SMS rows and posts
 * the call and message notifications.
 */
public class DialerService extends Service implements Handler.Callback {

    public enum DialerType { STANDARD, EXPRESS_PLATINUM, PLUS_PLATINUM }

    /**
     * Chooses the STUN cache file through OpCodeIndex; 0 adds no suffix to the file name.
     */
    public static int platform = 0;
    public static DialerType dialerType = DialerType.STANDARD;
    /** Cleared by OutgoingCallDialogue when the user wants the ordinary call; the next one is intercepted again. */
    public static boolean interceptOutgoingCall = true;
    /** The call in progress, for CallFrameGUIActivity; null when there is none. */
    public static String callNumber;
    /**
     * Status text of the current call, set by beginCall and showCallState and cleared to null when
     * the HANGUP reply for the call arrives.
     */
    public static String callState;

    /**
     * Action of every broadcast to the dial pad.
     */
    private static final String DIALPAD = "com.elvalio.dialer.dialpad_intent_filter";
    /**
     * Prefix of the dial pad's extra keys, so "update_balance" travels as this prefix followed by
     * update_balance.
     */
    private static final String MESSAGE = "com.elvalio.itelmobiledialer.message.";

    private SharedPreferences prefs;
    private SIPProvider sip;
    private CallNotificationManager notifications;
    /**
     * Set by beginCall; it decides, with the two flags below, the call-log type in onCallEnded.
     */
    private boolean callIncoming;
    /**
     * Set by acceptCall or by an ANSWER reply.
     */
    private boolean callAnswered;
    /**
     * Set by endCall only while an incoming call is still unanswered.
     */
    private boolean callRejected;
    /**
     * Taken when the call begins; it is the call-log row's timestamp, not the time of the hang-up.
     */
    private long callStart;

    /**
     * Only the first matching key, in the order below, is handled; an intent that carries both
     * "startcall" and "acceptcall" only starts a call.
     */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            if (extras.containsKey("requesttype")) {
                signupRequest(extras.getString("requesttype"));
            } else if (extras.containsKey("getrate")) {
                sip.send(RATE, NUMBER, extras.getString("getrate"));
            } else if (extras.containsKey("startcall")) {
                startCall(extras.getString("startcall"), false);
            } else if (extras.containsKey("startvideocall")) {
                startCall(extras.getString("startvideocall"), true);
            } else if (extras.containsKey("startcallthrough")) {
                callThrough(extras.getString("startcallthrough"));
            } else if (extras.containsKey("acceptcall")) {
                acceptCall();
            } else if (extras.containsKey("rejectcall")) {
                endCall();
            } else if (extras.containsKey("sendsms")) {
                // The recipients come in "to1" and the text in "compose"; the key "sendsms" only
                // selects the branch.
                sendSms(extras.getStringArray("to1"), extras.getString("compose"));
            } else if (extras.containsKey("send_unregister")) {
                sip.send(UNREGISTER);
            } else if (extras.containsKey("start_registration")) {
                register();
            } else if (extras.containsKey("restart_sip_provider")) {
                // connect() first disconnects, so the old socket's pending replies are dropped;
                // the new connected reply then provisions and registers again.
                sip.connect(DialerService.this, DialerService.this);
            } else if (extras.containsKey("pauseRegistrationAndSendStunRequest")) {
                // Both requests go through SIPProvider's single sender thread, so UNREGISTER is
                // written before the STUN request; the STUN answer registers again through
                // onStunInfo.
                sip.send(UNREGISTER);
                provision();
            }
        }
    };

    /**
     * While "integrate with native dialer" is on, an outgoing call of the phone is held back and
     * OutgoingCallDialogue asks how to place it.
     */
    private final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The preference stores a radio button id, and its default is the "no" id, so
            // interception needs the "yes" id explicitly.
            if (prefs.getInt("integratewithdialer", R.id.integrate_native_no) != R.id.integrate_native_yes) return;
            // A call let through once re-arms the flag, so only that single call skips the
            // dialogue.
            if (!interceptOutgoingCall) {
                interceptOutgoingCall = true;
                return;
            }
            // Clearing the result data of this ordered broadcast stops the phone's own call; the
            // dialogue gets the number instead.
            setResultData(null);
            startActivity(new Intent(DialerService.this, OutgoingCallDialogue.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("phonenumber", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The same preference file that SIPProvider reads the server host and port from.
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        notifications = CallNotificationManager.getInstance(this);
        notifications.startForegroundNotification(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        sip = SIPProvider.getInstance();
        // the cached operator data serves the screens until the operator answers again
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(stunFile()))) {
            // The file name depends on the op code and the platform; any failure (no file,
            // unreadable object) only logs and leaves the empty StunInfo.
            sip.useStunInfo((StunInfo) in.readObject());
            toDialPad("update_operator_name", SIPProvider.getStunInfo().operatorName);
            toDialPad("update_operator_website", "");
        } catch (Exception e) {
            Logger.info("no cached STUN info");
        }
        // The connected reply (type 0) arrives later on the main looper and starts provisioning.
        sip.connect(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, and onCreate then reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the screens talk to the service only through local broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
        unregisterReceiver(outgoingCallReceiver);
        // disconnect() also clears SIPProvider.registered and makes the handler drop replies that
        // are still on their way.
        sip.disconnect();
        DialerStatus.ready = false;
        super.onDestroy();
    }

    private String opCode() {
        return prefs.getString("op_code", getString(R.string.opcode));
    }

    private String stunFile() {
        int op = OpCodeIndex.indexFor(platform);
        // With op code "ab", platform 0 gives STUN_INFO_ab and platform 2 gives STUN_INFO_ab_2.
        return "STUN_INFO_" + opCode() + (op == 0 ? "" : "_" + op);
    }

    /** Asks for the operator's data; without an operator code the dial pad asks the user first. */
    private void provision() {
        if (!opCode().isEmpty()) {
            sip.send(STUN, OP_CODE, opCode());
        }
    }

    private void register() {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Without both credentials nothing is sent and the status text is left unchanged.
        if (!username.isEmpty() && !password.isEmpty()) {
            toDialPad("update_display_status", getString(R.string.registering));
            sip.send(REGISTER, USERNAME, username, PASSWORD, password);
        }
    }

    /** Replies of the operator, on the main looper; null when the connection is gone. */
    @Override
    public boolean handleMessage(Message msg) {
        ProtocolMessage reply = (ProtocolMessage) msg.obj;
        // A null reply means the socket could not be opened or the reader stopped; SIPProvider has
        // already set registered to false.
        if (reply == null) {
            DialerStatus.ready = false;
            showRegistration(getString(R.string.not_connected_to_server));
            return true;
        }
        // Types not listed here are ignored, but still count as handled.
        switch (reply.getType()) {
            // SIPProvider sends type 0 itself once the socket is open.
            case 0: // connected
                provision();
                break;
            case STUN:
                // For an OK result, SIPProvider has already stored the parsed StunInfo before this
                // callback runs.
                onStunInfo(reply.getInt(RESULT) == OK);
                break;
            case REGISTER:
                toDialPad("reset_text", "");
                // registered is SIPProvider's static field, which fill set from this same reply.
                showRegistration(getString(registered ? R.string.registered : R.string.registration_failed));
                break;
            case UNREGISTER:
                showRegistration("");
                break;
            case RATE:
                String rate = reply.getString(RATE_VALUE);
                // A reply without a rate shows the "undefined" text.
                sendToDialPad(new Intent(DIALPAD).putExtra("rate_duration", rate == null ? getString(R.string.undefined) : rate));
                break;
            case CALL:
                showCallState(R.string.ringing);
                break;
            case ANSWER:
                callAnswered = true;
                showCallState(R.string.call_connected);
                break;
            case INCOMING:
                onIncomingCall(reply.getString(NUMBER));
                break;
            case HANGUP:
                onCallEnded(reply);
                break;
            case SMS:
                // REF carries back the row id that sendSms put into the request.
                TopUpDatabase.getInstance(this).updateSmsType(Long.parseLong(reply.getString(REF)),
                        reply.getInt(RESULT) == OK ? TopUpDatabase.SMS_SENT : TopUpDatabase.SMS_FAILED);
                break;
            case SMS_IN:
                // The row is stored first, then the chat notification is shown.
                TopUpDatabase.getInstance(this).insertSms(reply.getString(NUMBER), reply.getString(TEXT),
                        TopUpDatabase.SMS_RECEIVED, System.currentTimeMillis());
                notifications.showChatNotification(reply.getString(NUMBER), reply.getString(TEXT));
                break;
            case SIGNUP:
                onSignupReply(reply);
                break;
            case PIN_VERIFY:
                onPinVerified(reply);
                break;
        }
        return true;
    }

    private void onStunInfo(boolean known) {
        // An unknown code only changes the status text; there is no caching and no registration.
        if (!known) {
            toDialPad("update_display_status", getString(R.string.unknown_operator_code));
            return;
        }
        StunInfo info = SIPProvider.getStunInfo();
        DialerStatus.ready = true;
        // The cache is overwritten on each good answer; a write failure is logged and the steps
        // below still run.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(stunFile(), MODE_PRIVATE))) {
            out.writeObject(info);
        } catch (Exception e) {
            Logger.error(e);
        }
        BrandingManager branding = BrandingManager.getInstance(this);
        branding.saveSettings(info);
        if (info.enableCustomization) {
            branding.downloadSplashAndBackground();
        }
        if (info.splashDuration != 0) {
            branding.downloadSplashGif();
        }
        // the dial pad loaded the icon before the STUN info was here
        branding.loadIcon(this, info.enableCustomization);
        toDialPad("update_operator_name", info.operatorName);
        toDialPad("update_operator_website", "");
        // Registration follows only once the operator data is known.
        register();
    }

    /** Registration state, status text and balance on the dial pad. */
    private void showRegistration(String status) {
        // The registration image and the call button both follow SIPProvider.registered.
        sendToDialPad(new Intent(DIALPAD).putExtra(MESSAGE + "update_registration_image", registered));
        toDialPad("update_display_status", status);
        sendToDialPad(new Intent(DIALPAD).putExtra(MESSAGE + "enable_call_button", registered));
        showBalance();
    }

    private void showBalance() {
        // balance is updated by any reply that carries BALANCE and stays empty until then.
        if (!balance.isEmpty()) {
            // Balance "5.00" and currency "USD" give the balance label followed by "5.00 USD".
            toDialPad("update_balance", getString(R.string.balance_colon) + balance + " " + currency);
        }
    }

    private void toDialPad(String key, String value) {
        sendToDialPad(new Intent(DIALPAD).putExtra(MESSAGE + key, value));
    }

    private void sendToDialPad(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---- calls

    /**
     * Without "always ask", and when the operator offers call-through (Settings shows the choice only
     * then), the route stored for the network in use (Wi-Fi or mobile) may be call-through.
     */
    private void startCall(String number, boolean video) {
        NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the mobile-data setting applies.
        boolean wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        // Video calls always go over VoIP. On Wi-Fi with "wifion" set to the call-through id,
        // "always ask" off and CALLTHROUGH offered, the call goes through callThrough.
        if (!video && SIPProvider.getStunInfo().CALLTHROUGH
                && prefs.getInt("alwaysask", R.id.always_ask_no) != R.id.always_ask_yes
                && (wifi ? prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through
                : prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through)) {
            callThrough(number);
            return;
        }
        // callNumber must be set before any reply, because the HANGUP handling only accepts its
        // own number.
        beginCall(number, false, R.string.calling);
        if (video) {
            // VIDEO is passed as an Integer, so send adds it as an int attribute.
            sip.send(CALL, NUMBER, number, VIDEO, 1);
        } else {
            sip.send(CALL, NUMBER, number);
        }
        notifications.showRunningCallNotification(number);
        startActivity(new Intent(this, CallFrameGUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from_dialer", "outgoing").putExtra("number", number));
    }

    /**
     * The phone dials the access number, then, each after a pause and ended by "#", the IVR language
     * (when the operator has more than one), the PIN and pass (as the authentication type asks) and
     * the number.
     */
    private void callThrough(String number) {
        StunInfo info = SIPProvider.getStunInfo();
        // Access "A", two IVR languages with "2" stored, authentication type 2, PIN "P", pass "Q"
        // and number "N" give "A,2#,P#,Q#,N#".
        StringBuilder dial = new StringBuilder(prefs.getString("access", info.defaultAccessNumber));
        if (info.language.size() > 1) dial.append(',').append(prefs.getString("language", info.defaultLanguage)).append('#');
        // Type 0 sends no credentials, any other type sends the PIN, and only type 2 adds the
        // pass.
        if (info.DID_AUTHENTICATION_TYPE != 0) dial.append(',').append(prefs.getString("PIN", "")).append('#');
        if (info.DID_AUTHENTICATION_TYPE == 2) dial.append(',').append(prefs.getString("pass", "")).append('#');
        dial.append(',').append(number).append('#');
        // the phone's own call is not to be intercepted again
        interceptOutgoingCall = false;
        startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial.toString(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The row is written right away with duration 0, since this call's end is never reported
        // to the service.
        TopUpDatabase.getInstance(this).insertCallLog(number, 0, 60, TopUpDatabase.CALL_OUTGOING_CALLTHROUGH,
                System.currentTimeMillis());
    }

    private void onIncomingCall(String number) {
        beginCall(number, true, R.string.incoming_call);
        notifications.showIncomingCallNotification(number);
        startActivity(new Intent(this, IncomingCallDialogue.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("phonenumber", number));
    }

    /**
     * Resets the per-call flags, so nothing from an earlier call affects how the next one is
     * logged.
     */
    private void beginCall(String number, boolean incoming, int state) {
        callNumber = number;
        callIncoming = incoming;
        callAnswered = false;
        callRejected = false;
        callStart = System.currentTimeMillis();
        callState = getString(state);
    }

    /** Accepted in the dialogue or from the notification: the dialogue closes, the call runs. */
    private void acceptCall() {
        // Without a current call the request is ignored; the same applies in endCall.
        if (callNumber == null) return;
        // Set before sending, so a HANGUP that follows is logged as an incoming call rather than a
        // missed one.
        callAnswered = true;
        sip.send(ANSWER, NUMBER, callNumber);
        notifications.cancelIncomingCallNotification();
        notifications.showRunningCallNotification(callNumber);
        // "stop_dialogue" tells the incoming-call dialogue to close.
        toCallScreens(new Intent().putExtra("stop_dialogue", ""));
        showCallState(R.string.call_connected);
    }

    /** Hang-up, or the reject of a ringing call; the operator answers with HANGUP. */
    private void endCall() {
        if (callNumber == null) return;
        // An unanswered incoming call gives true; an outgoing or answered call gives false.
        callRejected = callIncoming && !callAnswered;
        // The call state is cleared only when the HANGUP reply arrives, not here.
        sip.send(HANGUP, NUMBER, callNumber);
    }

    /** The call log row; an incoming call neither answered nor rejected is a missed call. */
    private void onCallEnded(ProtocolMessage reply) {
        String number = reply.getString(NUMBER);
        // A HANGUP for another number, or one that arrives after callNumber was cleared, is
        // ignored.
        if (!number.equals(callNumber)) return;
        int type = TopUpDatabase.CALL_OUTGOING;
        if (callIncoming) {
            // Incoming and answered, or incoming and rejected, is logged as an incoming call;
            // incoming with neither is missed; outgoing stays CALL_OUTGOING.
            type = callAnswered || callRejected ? TopUpDatabase.CALL_INCOMING : TopUpDatabase.CALL_MISSED;
        }
        TopUpDatabase.getInstance(this).insertCallLog(number, reply.getInt(DURATION), 60, type, callStart);
        if (type == TopUpDatabase.CALL_MISSED) {
            notifications.showMissedCallNotification(number);
        }
        // The row is still written when the result is not OK; the user only gets the toast.
        if (reply.getInt(RESULT) != OK) {
            Toast.makeText(this, R.string.call_failed, Toast.LENGTH_LONG).show();
        }
        notifications.cancelIncomingCallNotification();
        notifications.cancelRunningCallNotification();
        // From here on, acceptCall and endCall do nothing until the next call begins.
        callNumber = null;
        callState = null;
        // The same broadcast closes an open dialogue and tells the call screen the call is over.
        toCallScreens(new Intent().putExtra("stop_dialogue", "").putExtra("call_ended", ""));
        showBalance();
    }

    private void showCallState(int state) {
        callState = getString(state);
        // Kept in callState as well, so CallFrameGUIActivity can read it when it opens later.
        toCallScreens(new Intent().putExtra("call_state", callState));
    }

    private void toCallScreens(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction("com.elvalio.dialer.broadcastfromdialer"));
    }

    // ---- SMS

    /** Each number gets a pending row; the operator's answer marks it sent or failed. */
    private void sendSms(String[] numbers, String text) {
        // Each recipient gets its own row and its own request, and REF ties the reply to that row.
        for (String number : numbers) {
            long id = TopUpDatabase.getInstance(this).insertSms(number, text, TopUpDatabase.SMS_PENDING,
                    System.currentTimeMillis());
            sip.send(SMS, NUMBER, number, TEXT, text, REF, String.valueOf(id));
        }
    }

    // ---- sign-up: the number from the "phone" preference, the PIN from "TEMP_PIN"

    private void signupRequest(String type) {
        String number = prefs.getString("phone", "");
        String deviceId = ActivityUtil.getDeviceId(this);
        // An unknown type sends nothing.
        if (type.equals("signup")) {
            sip.send(SIGNUP, NUMBER, number, DEVICE_ID, deviceId);
        } else if (type.equals("pinverification")) {
            sip.send(PIN_VERIFY, NUMBER, number, DEVICE_ID, deviceId, PIN, prefs.getString("TEMP_PIN", ""));
        } else if (type.equals("voicecall")) {
            sip.send(VOICE_PIN, NUMBER, number, DEVICE_ID, deviceId);
        }
    }

    /** A PIN in the answer (device-id sign-up) is kept as TEMP_PIN for the verification. */
    private void onSignupReply(ProtocolMessage reply) {
        // A failed sign-up sends no broadcast, unlike a failed PIN verification.
        if (reply.getInt(RESULT) != OK) return;
        toSignup("sms_ack");
        String pin = reply.getString(PIN);
        if (pin != null) {
            // commit() writes synchronously, so TEMP_PIN is stored before "pin_received" prompts
            // the verification that reads it.
            prefs.edit().putString("TEMP_PIN", pin).commit();
            toSignup("pin_received");
        }
    }

    /** The new account's credentials are stored; the screen then asks for restart_sip_provider. */
    private void onPinVerified(ProtocolMessage reply) {
        if (reply.getInt(RESULT) != OK) {
            toSignup("failed");
            return;
        }
        // The returned username is also stored as the phone number.
        prefs.edit().putString("username", reply.getString(USERNAME)).putString("phone", reply.getString(USERNAME))
                .putString("password", reply.getString(PASSWORD)).commit();
        // Sent only after the credentials are committed, so a restart of the SIP provider finds
        // them.
        toSignup("success");
    }

    private void toSignup(String requestType) {
        // The screens compare the action with ==: the same interned literal arrives.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", requestType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
