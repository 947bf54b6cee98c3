// Stand-in for the operator's top-up and mobile-money servers: countries, operators, service types
// and amounts for top-up (266-271), countries, service and account types and charges for money
// transfers (290-295), paid from the accounts of OperatorServer. Top-ups and transfers are numbered
// from one sequence and keep a status that a later check reads.
package operator;

import com.elvalio.itelmobiledialer.topup.TopUpSession;

import common.MessageCodec;
import common.ProtocolMessage;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferProtocol.*;

public class PaymentHandlers {
    private static final Map<OperatorServer, PaymentHandlers> installed = new WeakHashMap<>();
    // top-up: {id, name, currency, units per account currency unit}; operators {id, country id, name};
    // every operator sells these service types {id, name, least, most}; an amount id is operator id * 10 + service id
    private static final String[][] TOP_UP_COUNTRIES = {{"1", "Bangladesh", "BDT", "110"}, {"2", "Nepal", "NPR", "133"}};
    private static final String[][] OPERATORS = {{"11", "1", "Robi"}, {"12", "1", "Grameenphone"}, {"21", "2", "Ncell"}};
    private static final String[][] SERVICES = {{"1", "Prepaid", "20", "1000"}, {"2", "Postpaid", "50", "5000"}};
    // money: {id, name, then service type:account type,account type...}
    private static final String[][] MONEY_COUNTRIES = {{"1", "Bangladesh", "Bank account:Savings,Current", "Mobile wallet:bKash,Rocket"},
            {"2", "Philippines", "Bank account:Savings", "Mobile wallet:GCash"}, {"3", "Nepal", "Mobile wallet:eSewa"}};
    private static final String COUNTRY_CODE = "BD";
    private static final BigDecimal CHARGE_RATE = new BigDecimal("0.02");
    private static final BigDecimal SMS_PRICE = new BigDecimal("0.05");

    private final OperatorServer server;
    private final Map<Integer, Integer> statuses = new HashMap<>();
    private final Map<OperatorServer.Session, TopUpLogin> topUpLogins = new HashMap<>();
    private int lastId = 1000;

    /** A top-up session: its tokens, its account, and the amount last checked (operator, amount, cost). */
    private static class TopUpLogin {
        String sessionId, separator, salt, account;
        String[] quote;
    }

    private PaymentHandlers(OperatorServer server) {
        this.server = server;
    }

    static void install(OperatorServer server) {
        PaymentHandlers payments = new PaymentHandlers(server);
        installed.put(server, payments);
        server.handle(266, payments::countries);
        for (int type = 267; type <= 269; type++) {
            server.handle(type, payments::topUp);
        }
        server.handle(270, payments::topUpStatus);
        server.handle(MessageCodec.LOGOUT, (s, m) -> payments.topUpLogins.remove(s));
        for (int type = LOGIN; type <= TRANSFER_STATUS; type++) {
            server.handle(type, payments::money);
        }
    }

    public static PaymentHandlers of(OperatorServer server) {
        return installed.get(server);
    }

    /** A top-up or transfer made elsewhere, with its status now; answers its id. */
    public int record(int status) {
        synchronized (server) {
            statuses.put(++lastId, status);
            return lastId;
        }
    }

    // ---- top-up

    private void countries(OperatorServer.Session s, ProtocolMessage m) throws IOException {
        String account = m.getString(769);
        if (!server.accounts.containsKey(account)) {
            s.send(new ProtocolMessage(266).addString(TopUpSession.STATUS, "1"));
            return;
        }
        TopUpLogin login = new TopUpLogin();
        login.account = account;
        login.sessionId = token();
        login.separator = token();
        login.salt = MessageCodec.hash(login.separator).substring(0, 8);
        topUpLogins.put(s, login);
        ProtocolMessage reply = new ProtocolMessage(266).addString(TopUpSession.STATUS, "0").addString(769, login.sessionId)
                .addString(TopUpSession.SEPARATOR, login.separator).addString(TopUpSession.SALT, login.salt)
                .addString(TopUpSession.COUNTRY_CODE, COUNTRY_CODE);
        for (String[] country : TOP_UP_COUNTRIES) {
            reply.addInt(799, Integer.parseInt(country[0])).addString(TopUpSession.NAME, country[1]);
        }
        s.send(reply);
    }

    /** 267-269 carry the separator and the hash of country code, separator and salt. */
    private void topUp(OperatorServer.Session s, ProtocolMessage m) throws IOException {
        TopUpLogin login = topUpLogins.get(s);
        if (login == null || !login.separator.equals(m.getString(769))
                || !MessageCodec.hash(COUNTRY_CODE + login.separator + login.salt).equals(m.getString(770))) {
            s.send(new ProtocolMessage(266).addString(TopUpSession.STATUS, "1"));
            return;
        }
        int type = m.getType();
        ProtocolMessage reply = new ProtocolMessage(type);
        if (type == 267) {
            String[] country = TOP_UP_COUNTRIES[m.getInt(799) - 1];
            reply.addString(TopUpSession.CURRENCY, country[2]);
            int index = 0;
            for (String[] operator : OPERATORS) {
                if (operator[1].equals(country[0])) {
                    reply.addInt(802, Integer.parseInt(operator[0])).addString(TopUpSession.NAME, operator[2]);
                    for (String[] service : SERVICES) {
                        reply.addInt(TopUpSession.OPERATOR_INDEX, index).addInt(TopUpSession.SERVICE_ID, Integer.parseInt(service[0]))
                                .addString(TopUpSession.SERVICE_NAME, service[1])
                                .addInt(803, Integer.parseInt(operator[0]) * 10 + Integer.parseInt(service[0]))
                                .addString(TopUpSession.AMOUNT_NAME, service[2] + "-" + service[3]);
                    }
                    index++;
                }
            }
        } else if (type == 268) {
            // an operator's id starts with its country's
            String[] country = TOP_UP_COUNTRIES[m.getInt(802) / 10 - 1];
            String[] service = SERVICES[m.getInt(803) % 10 - 1];
            BigDecimal amount = number(m.getString(774));
            if (amount == null || amount.compareTo(new BigDecimal(service[2])) < 0 || amount.compareTo(new BigDecimal(service[3])) > 0) {
                s.send(reply.addString(TopUpSession.STATUS, "1")
                        .addString(TopUpSession.MESSAGE, "The amount must be from " + service[2] + " to " + service[3] + " " + country[2]));
                return;
            }
            String cost = amount.divide(new BigDecimal(country[3]), 2, RoundingMode.UP).toPlainString();
            login.quote = new String[]{String.valueOf(m.getInt(802)), amount.toPlainString(), cost};
            reply.addString(TopUpSession.STATUS, "0").addString(TopUpSession.MESSAGE, "")
                    .addString(774, amount.toPlainString()).addString(TopUpSession.COST, cost)
                    .addString(TopUpSession.COST_CURRENCY, server.currency);
        } else {
            boolean quoted = login.quote != null && login.quote[0].equals(String.valueOf(m.getInt(802)));
            boolean paid = quoted && pay(login.account, new BigDecimal(login.quote[2]));
            int id = record(paid ? 2 : 0);
            reply.addString(784, String.valueOf(id)).addString(TopUpSession.TOP_UP_STATUS, String.valueOf(statuses.get(id)))
                    .addString(TopUpSession.MESSAGE, paid ? "Top-up of " + login.quote[1] + " to " + m.getString(773) + " accepted"
                            : "Top-up refused: check the amount and your balance");
            login.quote = null;
        }
        s.send(reply);
    }

    private void topUpStatus(OperatorServer.Session s, ProtocolMessage m) throws IOException {
        ProtocolMessage reply = new ProtocolMessage(270);
        for (String id : m.getStrings(784)) {
            Integer status = statuses.get(Integer.valueOf(id));
            if (status != null) {
                reply.addString(784, id).addString(TopUpSession.TOP_UP_STATUS, String.valueOf(status));
            }
        }
        s.send(reply);
    }

    // ---- mobile money: every request carries the user and the password

    private void money(OperatorServer.Session s, ProtocolMessage m) throws IOException {
        OperatorServer.Account account = server.accounts.get(m.getString(USER));
        if (account == null || !account.password.equals(m.getString(PASSWORD))) {
            s.send(new ProtocolMessage(LOGIN).addInt(RESULT, FAILED));
            return;
        }
        int type = m.getType();
        String countryId = m.getString(COUNTRY_ID);
        String[] country = null;
        for (String[] each : MONEY_COUNTRIES) {
            country = each[0].equals(countryId) ? each : country;
        }
        if (type == LOGIN || type == SERVICE_TYPES && country == null) {
            ProtocolMessage reply = new ProtocolMessage(type == LOGIN ? LOGIN : COUNTRIES).addInt(RESULT, OK)
                    .addString(SESSION, token());
            for (String[] each : MONEY_COUNTRIES) {
                reply.addInt(COUNTRY_ID, Integer.parseInt(each[0])).addString(COUNTRY_NAME, each[1]);
            }
            s.send(reply);
        } else if (type == SERVICE_TYPES) {
            ProtocolMessage reply = new ProtocolMessage(type).addInt(RESULT, OK).addString(CURRENCY, server.currency);
            for (int i = 2; i < country.length; i++) {
                reply.addString(SERVICE_TYPE, country[i].split(":")[0]);
                for (String accountType : country[i].split(":")[1].split(",")) {
                    reply.addInt(ACCOUNT_SERVICE, i - 2).addString(ACCOUNT_TYPE, accountType);
                }
            }
            s.send(reply);
        } else if (type == AMOUNT_CHECK || type == TRANSFER) {
            BigDecimal amount = number(m.getString(AMOUNT));
            BigDecimal sms = m.getString(NOTIFICATION_NUMBER).isEmpty() ? BigDecimal.ZERO : SMS_PRICE;
            BigDecimal charge = amount == null ? null : amount.multiply(CHARGE_RATE).setScale(2, RoundingMode.UP);
            BigDecimal total = amount == null ? null : amount.add(charge).add(sms);
            boolean affordable = total != null && account.balance.compareTo(total) >= 0;
            ProtocolMessage reply = new ProtocolMessage(type).addInt(RESULT, affordable ? OK : FAILED);
            if (type == AMOUNT_CHECK) {
                reply.addString(MESSAGE, !affordable ? "The amount is not valid or above your balance"
                        : "Send " + amount + " " + server.currency + " by " + m.getString(SERVICE_TYPE) + " (" + m.getString(ACCOUNT_TYPE) + ")?");
                if (affordable) {
                    reply.addString(AMOUNT, amount.toPlainString()).addString(CHARGE, charge.toPlainString())
                            .addString(TOTAL, total.toPlainString()).addString(SMS_COST, sms.toPlainString());
                }
            } else {
                int id = record(affordable && pay(m.getString(USER), total) ? 2 : 0);
                reply.addString(TRANSACTION_ID, String.valueOf(id)).addString(STATUS, String.valueOf(statuses.get(id)))
                        .addString(MESSAGE, statuses.get(id) == 2 ? "Your transfer " + id + " is being processed" : "The transfer was refused");
            }
            s.send(reply);
        } else if (type == TRANSFER_STATUS) {
            ProtocolMessage reply = new ProtocolMessage(type).addInt(RESULT, OK);
            for (String id : m.getStrings(TRANSACTION_ID)) {
                Integer status = statuses.get(Integer.valueOf(id));
                if (status != null) {
                    reply.addString(TRANSACTION_ID, id).addString(STATUS, String.valueOf(status))
                            .addString(MESSAGE, status == 1 ? "Delivered" : status == 0 ? "Failed" : "Pending");
                }
            }
            s.send(reply);
        }
    }

    private boolean pay(String username, BigDecimal cost) {
        OperatorServer.Account account = server.accounts.get(username);
        if (account.balance.compareTo(cost) < 0) {
            return false;
        }
        account.balance = account.balance.subtract(cost);
        return true;
    }

    private static String token() {
        return Long.toHexString(System.nanoTime());
    }

    /** The amount, or null when it is no positive number. */
    private static BigDecimal number(String text) {
        try {
            BigDecimal amount = new BigDecimal(text);
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
