package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvalio.mobiledialer.call_world_43883.R;

import common.ProtocolMessage;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the operator's server. One socket carries provisioning, registration, rates, calls,
 * SMS and sign-up as ProtocolMessages. Requests are written on a sender thread; a reader thread
 * hands each reply to the main looper, where it fills the session fields below and goes on to the
 * service's callback. A null message there means the connection is gone.
 */
public class SIPProvider {
    // Message types, after the top-up's 266-271.
    public static final int STUN = 272, REGISTER = 273, UNREGISTER = 274, RATE = 275, CALL = 276, ANSWER = 277,
            HANGUP = 278, INCOMING = 279, SMS = 280, SMS_IN = 281, SIGNUP = 282, PIN_VERIFY = 283, VOICE_PIN = 284;
    // Attributes, after the top-up's 769-803 and the logout token's 804.
    public static final int OP_CODE = 805, USERNAME = 806, PASSWORD = 807, RESULT = 808, BALANCE = 809,
            CURRENCY = 810, OPERATOR_NAME = 811, NUMBER = 812, RATE_VALUE = 813, VIDEO = 814, DURATION = 815,
            TEXT = 816, REF = 817, DEVICE_ID = 818, PIN = 819, WEBSITE = 820, FLAGS = 821, IMAGE_URL = 822,
            IMAGE_CHECKSUM = 823, SPLASH_DURATION = 824, COUNTRY = 825, ACCESS_NUMBER = 826,
            DEFAULT_ACCESS_NUMBER = 827, LANGUAGE = 828, LANGUAGE_ID = 829, DEFAULT_LANGUAGE = 830,
            DID_AUTHENTICATION = 831, SIGNUP_NUMBER = 832, BILLING_URL = 833;
    // RESULT values
    public static final int OK = 0, FAILED = 1, WAITING = 2;
    // FLAGS bits of the STUN reply
    public static final int VOIP_FLAG = 1, AUTO_PROVISION_FLAG = 2, CALLTHROUGH_FLAG = 4, CUSTOMIZATION_FLAG = 8,
            MANDATORY_UPDATE_FLAG = 16, IMEI_SIGNUP_FLAG = 32;

    public static boolean imeiSignupEnabled;
    public static boolean signupAllowed;
    public static boolean unregisterRequested;
    public static boolean registrationActive;
    public static boolean registered;
    public static String balance = "";
    public static String currency = "";

    private static SIPProvider instance;

    public List<String> signupNumbers = new ArrayList<>();
    public String billingUrl = "";
    private StunInfo stunInfo = new StunInfo();
    // main looper only: counts connections, so that the replies of a closed one are dropped
    private int connection;
    private ExecutorService sender;
    private volatile Socket socket;

    public static synchronized SIPProvider getInstance() {
        if (instance == null) {
            instance = new SIPProvider();
        }
        return instance;
    }

    /** Never null: an empty StunInfo until the operator's answer or the cache fills it. */
    public static StunInfo getStunInfo() {
        return getInstance().stunInfo;
    }

    /** Forgets the operator's data (the cache file was just deleted). */
    public void reset() {
        useStunInfo(new StunInfo());
    }

    public void useStunInfo(StunInfo info) {
        stunInfo = info;
        signupNumbers = info.signupNumbers;
        billingUrl = info.billingUrl;
        imeiSignupEnabled = info.imeiSignupEnabled;
    }

    /** Opens the socket to prefs server_host/server_port (defaults from the resources). */
    public void connect(Context context, Handler.Callback callback) {
        disconnect();
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        final String host = prefs.getString("server_host", context.getString(R.string.server_host));
        final int port = Integer.parseInt(prefs.getString("server_port", context.getString(R.string.server_port)));
        final int own = connection;
        final ExecutorService writer = sender = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (own != connection) return true;
                fill((ProtocolMessage) msg.obj);
                return callback.handleMessage(msg);
            }
        });
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket opened = new Socket(host, port);
                    synchronized (SIPProvider.this) {
                        // disconnect() came first: this socket is not wanted any more
                        if (writer.isShutdown()) {
                            opened.close();
                            return;
                        }
                        socket = opened;
                    }
                    startReader(opened, handler);
                    handler.obtainMessage(0, new ProtocolMessage(0)).sendToTarget();
                } catch (IOException e) {
                    Logger.error("cannot reach the operator at %s:%s", host, port);
                    handler.obtainMessage(0, null).sendToTarget();
                }
            }
        });
    }

    /** Closes the socket and ends its threads; replies still on their way are dropped. */
    public void disconnect() {
        connection++;
        registered = false;
        synchronized (this) {
            if (sender != null) {
                sender.shutdownNow();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.warning(e);
                }
                socket = null;
            }
        }
    }

    /** Sends a request; attributes come in pairs of number and value (Integer or String). */
    public void send(int type, Object... attributes) {
        final ProtocolMessage message = new ProtocolMessage(type);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] instanceof Integer) {
                message.addInt((Integer) attributes[i], (Integer) attributes[i + 1]);
            } else {
                message.addString((Integer) attributes[i], String.valueOf(attributes[i + 1]));
            }
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write(ProtocolMessage.pack(message.build()));
                } catch (Exception e) {
                    Logger.error("while writing socket closed!! %s", message.getType());
                }
            }
        });
    }

    private void startReader(final Socket own, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = own.getInputStream();
                    while (true) {
                        handler.obtainMessage(0, ProtocolMessage.read(in)).sendToTarget();
                    }
                } catch (IOException e) {
                    // the handler drops this when disconnect() closed the socket
                    handler.obtainMessage(0, null).sendToTarget();
                }
            }
        }, "SIP reader").start();
    }

    /** The session fields each reply carries. A STUN reply carries every string attribute but the optional image URL. */
    private void fill(ProtocolMessage reply) {
        if (reply == null) {
            registered = false;
            return;
        }
        switch (reply.getType()) {
            case STUN:
                if (reply.getInt(RESULT) == OK) {
                    useStunInfo(toStunInfo(reply));
                }
                break;
            case REGISTER:
                registered = reply.getInt(RESULT) == OK;
                registrationActive = registered;
                if (registered) {
                    currency = reply.getString(CURRENCY);
                }
                break;
            case UNREGISTER:
                registered = false;
                registrationActive = false;
                break;
        }
        if (reply.getString(BALANCE) != null) {
            balance = reply.getString(BALANCE);
        }
    }

    private static StunInfo toStunInfo(ProtocolMessage reply) {
        StunInfo info = new StunInfo();
        int flags = reply.getInt(FLAGS);
        info.operatorName = reply.getString(OPERATOR_NAME);
        info.operatorWebsite = reply.getStrings(WEBSITE);
        info.billingUrl = reply.getString(BILLING_URL);
        info.VOIP = (flags & VOIP_FLAG) != 0;
        info.AUTO_PROVISION = (flags & AUTO_PROVISION_FLAG) != 0;
        info.CALLTHROUGH = (flags & CALLTHROUGH_FLAG) != 0;
        info.enableCustomization = (flags & CUSTOMIZATION_FLAG) != 0;
        info.mandatoryAutoUpdate = (flags & MANDATORY_UPDATE_FLAG) != 0;
        info.imeiSignupEnabled = (flags & IMEI_SIGNUP_FLAG) != 0;
        info.imageDownloadURL = reply.getString(IMAGE_URL);
        info.imageChecksum = Long.parseLong(reply.getString(IMAGE_CHECKSUM));
        info.splashDuration = reply.getInt(SPLASH_DURATION);
        info.country = reply.getStrings(COUNTRY);
        info.accessNumbers = reply.getStrings(ACCESS_NUMBER);
        info.defaultAccessNumber = reply.getString(DEFAULT_ACCESS_NUMBER);
        info.language = reply.getStrings(LANGUAGE);
        info.languageId = reply.getStrings(LANGUAGE_ID);
        info.defaultLanguage = reply.getString(DEFAULT_LANGUAGE);
        info.DID_AUTHENTICATION_TYPE = reply.getInt(DID_AUTHENTICATION);
        info.signupNumbers = reply.getStrings(SIGNUP_NUMBER);
        return info;
    }
}
