package com.elvalio.itelmobiledialer.mobilemoney;

import java.net.Socket;

import common.ProtocolMessage;
import logging.Logger;

/**
 * Mobile-money messages on the operator's wire format: their types (290-299) and attributes
 * (840-899), and the writing of a request. Each request carries the user, the password and the
 * session id the login answered; a reply has the type of its request.
 */
public final class MoneyTransferProtocol {
    public static final int LOGIN = 290;
    /** Answers a service-type request for a country the server no longer has: its current list. */
    public static final int COUNTRIES = 291;
    public static final int SERVICE_TYPES = 292;
    public static final int AMOUNT_CHECK = 293;
    public static final int TRANSFER = 294;
    public static final int TRANSFER_STATUS = 295;

    public static final int USER = 840;
    public static final int PASSWORD = 841;
    public static final int SESSION = 842;
    /** int: OK or FAILED */
    public static final int RESULT = 843;
    public static final int MESSAGE = 844;
    public static final int COUNTRY_ID = 845;
    public static final int COUNTRY_NAME = 846;
    public static final int CURRENCY = 847;
    public static final int SERVICE_TYPE = 848;
    public static final int ACCOUNT_TYPE = 849;
    /** int: the position in SERVICE_TYPE of the service type an ACCOUNT_TYPE belongs to */
    public static final int ACCOUNT_SERVICE = 850;
    public static final int NUMBER = 851;
    public static final int AMOUNT = 852;
    public static final int CHARGE = 853;
    public static final int TOTAL = 854;
    public static final int SMS_COST = 855;
    public static final int NOTIFICATION_NUMBER = 856;
    public static final int TRANSACTION_ID = 857;
    /** 1 success, 0 failed, anything else pending */
    public static final int STATUS = 858;
    public static final int OK = 0;
    public static final int FAILED = 1;

    /** Given by the login's answer. */
    public static String sessionId = "";

    private MoneyTransferProtocol() {
    }

    public static void login(Socket socket, String user, String password) {
        send(socket, new ProtocolMessage(LOGIN).addString(USER, user).addString(PASSWORD, password));
    }

    /** A failed write is logged and told to the session's listener. */
    public static void send(Socket socket, ProtocolMessage message) {
        try {
            socket.getOutputStream().write(ProtocolMessage.pack(message.build()));
        } catch (Exception e) {
            Logger.error("while writing socket closed!!");
            MoneyTransferSession.sendFailed();
        }
    }
}
