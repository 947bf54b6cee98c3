/*
 * Builds the ProtocolMessage requests for mobile money by chaining addString. Every builder starts
 * from request, which sets the message type and the three credential fields. Amount check and
 * transfer both go through transfer for the country, service type, account type, amount and
 * notification fields. The transfer then adds the number on top.
 */
package protocol;

import common.ProtocolMessage;

import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferProtocol.*;

/**
 * Builds the mobile-money requests. Each starts with the user, the password and the session id.
 */
public final class RequestMessageBuilder {

    private RequestMessageBuilder() {
    }

    /** The service types and account types of a country. */
    public static ProtocolMessage buildServiceTypeRequest(String user, String password, String sessionId, String countryId) {
        // Only the country is added after the credentials.
        return request(SERVICE_TYPES, user, password, sessionId).addString(COUNTRY_ID, countryId);
    }

    /** The charges of a transfer, before it is confirmed. */
    public static ProtocolMessage buildAmountRequest(String user, String password, String sessionId, String countryId,
            String transactionType, String accountType, String amount, String notificationNumber) {
        // Typed AMOUNT_CHECK and without NUMBER; otherwise it carries the same fields as
        // buildTransferRequest.
        return transfer(AMOUNT_CHECK, user, password, sessionId, countryId, transactionType, accountType, amount,
                notificationNumber);
    }

    public static ProtocolMessage buildTransferRequest(String user, String password, String sessionId, String countryId,
            String transactionType, String accountType, String transactionNumber, String amount, String notificationNumber) {
        // NUMBER is added after the shared transfer fields, the one field the amount check lacks.
        return transfer(TRANSFER, user, password, sessionId, countryId, transactionType, accountType, amount,
                notificationNumber).addString(NUMBER, transactionNumber);
    }

    public static ProtocolMessage buildStatusRequest(String user, String password, String sessionId, String[] transactionIds) {
        // The message starts with only the type and credentials; an empty id array leaves it that
        // way.
        ProtocolMessage message = request(TRANSFER_STATUS, user, password, sessionId);
        for (String id : transactionIds) {
            // One TRANSACTION_ID field per id, in array order, so the key repeats for several ids.
            message.addString(TRANSACTION_ID, id);
        }
        return message;
    }

    private static ProtocolMessage transfer(int type, String user, String password, String sessionId, String countryId,
            String transactionType, String accountType, String amount, String notificationNumber) {
        // The chain works because addString returns the message it was called on.
        return request(type, user, password, sessionId).addString(COUNTRY_ID, countryId)
                .addString(SERVICE_TYPE, transactionType).addString(ACCOUNT_TYPE, accountType)
                .addString(AMOUNT, amount).addString(NOTIFICATION_NUMBER, notificationNumber);
    }

    private static ProtocolMessage request(int type, String user, String password, String sessionId) {
        return new ProtocolMessage(type).addString(USER, user).addString(PASSWORD, password).addString(SESSION, sessionId);
    }
}
