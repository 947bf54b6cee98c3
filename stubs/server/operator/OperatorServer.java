// Stand-in for the operator's servers (provisioning, the VoIP switch, the SMS gateway and sign-up;
// top-up and mobile money add their handlers in files of their own): a socket server on 127.0.0.1
// speaking the app's ProtocolMessage format, with real state and computed answers.
package operator;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import common.ProtocolMessage;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.*;

public class OperatorServer {
    /** Answers one message type; runs under the server's lock. */
    public interface Handler {
        void handle(Session from, ProtocolMessage request) throws IOException;
    }

    /** One connected app; username is set while it is registered. */
    public static class Session {
        private final Socket socket;
        public volatile String username;

        Session(Socket socket) {
            this.socket = socket;
        }

        public synchronized void send(ProtocolMessage message) throws IOException {
            socket.getOutputStream().write(ProtocolMessage.pack(message.build()));
        }
    }

    static class Account {
        final String password;
        BigDecimal balance;

        Account(String password, BigDecimal balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private static class Call {
        final Session session;
        final boolean incoming;
        final BigDecimal rate;
        long answeredAt;

        Call(Session session, boolean incoming, BigDecimal rate) {
            this.session = session;
            this.incoming = incoming;
            this.rate = rate;
        }
    }

    public String currency = "USD";
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final Map<String, StunInfo> operators = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, BigDecimal> rates = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, List<String>> smsTo = new HashMap<>();
    private final Set<String> failingNumbers = new HashSet<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> verifiedPins = new HashMap<>();
    private final Map<String, List<String>> voiceCallsTo = new HashMap<>();
    private final Map<String, String> numberByDevice = new HashMap<>();
    private final Map<Integer, Integer> received = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private ServerSocket serverSocket;

    public OperatorServer() {
        handle(STUN, this::stun);
        handle(REGISTER, this::register);
        handle(UNREGISTER, (s, m) -> {
            s.username = null;
            s.send(new ProtocolMessage(UNREGISTER));
        });
        handle(RATE, (s, m) -> {
            BigDecimal rate = rateFor(m.getString(NUMBER));
            ProtocolMessage reply = new ProtocolMessage(RATE).addString(NUMBER, m.getString(NUMBER));
            s.send(rate == null ? reply : reply.addString(RATE_VALUE, rate.toPlainString()));
        });
        handle(CALL, this::call);
        handle(ANSWER, (s, m) -> calls.computeIfPresent(m.getString(NUMBER), (number, call) -> {
            call.answeredAt = System.currentTimeMillis();
            return call;
        }));
        handle(HANGUP, (s, m) -> end(m.getString(NUMBER)));
        handle(SMS, this::sms);
        handle(SIGNUP, this::signup);
        handle(PIN_VERIFY, this::verifyPin);
        handle(VOICE_PIN, this::voicePin);
        PaymentHandlers.install(this);
    }

    public synchronized void handle(int type, Handler handler) {
        handlers.put(type, handler);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(serverSocket.accept());
                    sessions.add(session);
                    Thread reader = new Thread(() -> serve(session), "operator session");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        }, "operator server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    private void serve(Session session) {
        try {
            while (true) {
                ProtocolMessage request = ProtocolMessage.read(session.socket.getInputStream());
                synchronized (this) {
                    received.merge(request.getType(), 1, Integer::sum);
                    Handler handler = handlers.get(request.getType());
                    if (handler != null) {
                        handler.handle(session, request);
                    }
                }
            }
        } catch (IOException gone) {
            sessions.remove(session);
        }
    }

    // ---- set-up and remote parties, for tests and the start example

    /** The operator's provisioning data, to be filled in by the caller. */
    public synchronized StunInfo addOperator(String opCode, String name) {
        StunInfo info = new StunInfo();
        info.operatorName = name;
        operators.put(opCode, info);
        return info;
    }

    public synchronized void addAccount(String username, String password, String balance) {
        accounts.put(username, new Account(password, new BigDecimal(balance)));
    }

    public synchronized String balanceOf(String username) {
        return accounts.get(username).balance.toPlainString();
    }

    /** Rate per minute for numbers starting with the prefix; the longest prefix wins. */
    public synchronized void setRate(String prefix, String rate) {
        rates.put(prefix, new BigDecimal(rate));
    }

    /** The caller rings the app registered as account. */
    public synchronized void ring(String account, String caller) throws IOException {
        Session session = sessionOf(account);
        calls.put(caller, new Call(session, true, BigDecimal.ZERO));
        session.send(new ProtocolMessage(INCOMING).addString(NUMBER, caller));
    }

    /** The called party picks up the app's call. */
    public synchronized void answer(String number) throws IOException {
        Call call = calls.get(number);
        call.answeredAt = System.currentTimeMillis();
        call.session.send(new ProtocolMessage(ANSWER).addString(NUMBER, number));
    }

    /** The other party ends the call, or gives up ringing. */
    public synchronized void hangUp(String number) throws IOException {
        end(number);
    }

    /** An SMS from another number to the app registered as account. */
    public synchronized void sendSms(String account, String from, String text) throws IOException {
        sessionOf(account).send(new ProtocolMessage(SMS_IN).addString(NUMBER, from).addString(TEXT, text));
    }

    /** SMS to this number will not be delivered. */
    public synchronized void failSmsTo(String number) {
        failingNumbers.add(number);
    }

    /** Texts delivered to a number (sign-up PINs included). */
    public synchronized List<String> smsTo(String number) {
        return smsTo.computeIfAbsent(number, n -> new ArrayList<>());
    }

    /** How many requests of the type the apps have sent, for tests to wait on. */
    public synchronized int received(int type) {
        return received.getOrDefault(type, 0);
    }

    /** PINs read out in voice calls to a number. */
    public synchronized List<String> voiceCallsTo(String number) {
        return voiceCallsTo.computeIfAbsent(number, n -> new ArrayList<>());
    }

    public synchronized String pinFor(String number) {
        return pins.get(number);
    }

    /** The SMS gateway gets a phone's SMS; "IMEI:<device id>" ties the device to the sender's number. */
    public synchronized void receiveSms(String from, String text) {
        if (text.startsWith("IMEI:")) {
            numberByDevice.put(text.substring(5), from);
        }
    }

    // ---- handlers

    private void stun(Session s, ProtocolMessage m) throws IOException {
        StunInfo op = operators.get(m.getString(OP_CODE));
        ProtocolMessage reply = new ProtocolMessage(STUN).addInt(RESULT, op == null ? FAILED : OK);
        if (op != null) {
            reply.addString(OPERATOR_NAME, op.operatorName).addString(BILLING_URL, op.billingUrl)
                    .addInt(FLAGS, (op.VOIP ? VOIP_FLAG : 0) | (op.AUTO_PROVISION ? AUTO_PROVISION_FLAG : 0)
                            | (op.CALLTHROUGH ? CALLTHROUGH_FLAG : 0) | (op.enableCustomization ? CUSTOMIZATION_FLAG : 0)
                            | (op.mandatoryAutoUpdate ? MANDATORY_UPDATE_FLAG : 0)
                            | (op.imeiSignupEnabled ? IMEI_SIGNUP_FLAG : 0))
                    .addString(IMAGE_CHECKSUM, String.valueOf(op.imageChecksum))
                    .addInt(SPLASH_DURATION, (int) op.splashDuration)
                    .addString(DEFAULT_ACCESS_NUMBER, op.defaultAccessNumber)
                    .addString(DEFAULT_LANGUAGE, op.defaultLanguage)
                    .addInt(DID_AUTHENTICATION, op.DID_AUTHENTICATION_TYPE);
            if (op.imageDownloadURL != null) {
                reply.addString(IMAGE_URL, op.imageDownloadURL);
            }
            addAll(reply, WEBSITE, op.operatorWebsite);
            addAll(reply, COUNTRY, op.country);
            addAll(reply, ACCESS_NUMBER, op.accessNumbers);
            addAll(reply, LANGUAGE, op.language);
            addAll(reply, LANGUAGE_ID, op.languageId);
            addAll(reply, SIGNUP_NUMBER, op.signupNumbers);
        }
        s.send(reply);
    }

    private static void addAll(ProtocolMessage message, int attribute, List<String> values) {
        for (String value : values) {
            message.addString(attribute, value);
        }
    }

    private void register(Session s, ProtocolMessage m) throws IOException {
        Account account = accounts.get(m.getString(USERNAME));
        boolean ok = account != null && account.password.equals(m.getString(PASSWORD));
        s.username = ok ? m.getString(USERNAME) : null;
        ProtocolMessage reply = new ProtocolMessage(REGISTER).addInt(RESULT, ok ? OK : FAILED);
        s.send(ok ? reply.addString(BALANCE, account.balance.toPlainString()).addString(CURRENCY, currency) : reply);
    }

    /** Refused when unregistered, when no rate covers the number, or when a minute is not affordable. */
    private void call(Session s, ProtocolMessage m) throws IOException {
        String number = m.getString(NUMBER);
        Account account = s.username == null ? null : accounts.get(s.username);
        BigDecimal rate = rateFor(number);
        boolean ok = account != null && rate != null && account.balance.compareTo(rate) >= 0;
        if (ok) {
            calls.put(number, new Call(s, false, rate));
        }
        s.send(new ProtocolMessage(ok ? CALL : HANGUP).addString(NUMBER, number).addInt(RESULT, ok ? OK : FAILED));
    }

    /** An answered outgoing call costs its rate per started minute. */
    private void end(String number) throws IOException {
        Call call = calls.remove(number);
        if (call == null) {
            return;
        }
        long duration = call.answeredAt == 0 ? 0 : System.currentTimeMillis() - call.answeredAt;
        ProtocolMessage reply = new ProtocolMessage(HANGUP).addString(NUMBER, number).addInt(RESULT, OK)
                .addInt(DURATION, (int) duration);
        Account account = accounts.get(call.session.username);
        if (account != null) {
            if (!call.incoming && call.answeredAt != 0) {
                long minutes = Math.max(1, (duration + 59999) / 60000);
                account.balance = account.balance.subtract(call.rate.multiply(BigDecimal.valueOf(minutes)));
            }
            reply.addString(BALANCE, account.balance.toPlainString());
        }
        call.session.send(reply);
    }

    private void sms(Session s, ProtocolMessage m) throws IOException {
        String to = m.getString(NUMBER);
        boolean delivered = s.username != null && !failingNumbers.contains(to);
        if (delivered) {
            smsTo(to).add(m.getString(TEXT));
            Session receiver = sessionOf(to);
            if (receiver != null) {
                receiver.send(new ProtocolMessage(SMS_IN).addString(NUMBER, s.username).addString(TEXT, m.getString(TEXT)));
            }
        }
        s.send(new ProtocolMessage(SMS).addString(REF, m.getString(REF)).addInt(RESULT, delivered ? OK : FAILED));
    }

    /**
     * A number gets one PIN by SMS. Without a number the device must have sent its "IMEI:" SMS: until
     * then the answer is WAITING, afterwards the PIN comes back in the answer itself.
     */
    private void signup(Session s, ProtocolMessage m) throws IOException {
        String number = signupNumber(m);
        ProtocolMessage reply = new ProtocolMessage(SIGNUP).addInt(RESULT, number == null ? WAITING : OK);
        if (number != null && !pins.containsKey(number)) {
            pins.put(number, String.valueOf(1000 + random.nextInt(9000)));
            if (!m.getString(NUMBER).isEmpty()) {
                smsTo(number).add(pins.get(number));
            }
        }
        if (number != null && m.getString(NUMBER).isEmpty()) {
            reply.addString(PIN, pins.get(number));
        }
        s.send(reply);
    }

    /** The right PIN creates the account and answers its credentials; that PIN again answers them again. */
    private void verifyPin(Session s, ProtocolMessage m) throws IOException {
        String number = signupNumber(m);
        boolean ok = number != null && m.getString(PIN).equals(pins.get(number));
        boolean again = number != null && m.getString(PIN).equals(verifiedPins.get(number));
        ProtocolMessage reply = new ProtocolMessage(PIN_VERIFY).addInt(RESULT, ok || again ? OK : FAILED);
        if (ok) {
            verifiedPins.put(number, pins.remove(number));
            String password = String.valueOf(100000 + random.nextInt(900000));
            accounts.put(number, new Account(password, new BigDecimal("0.00")));
            reply.addString(USERNAME, number).addString(PASSWORD, password);
        } else if (again) {
            reply.addString(USERNAME, number).addString(PASSWORD, accounts.get(number).password);
        }
        s.send(reply);
    }

    /** A pending sign-up's PIN is read out in a call to its number. */
    private void voicePin(Session s, ProtocolMessage m) throws IOException {
        String number = signupNumber(m);
        boolean ok = pins.containsKey(number);
        if (ok) {
            voiceCallsTo(number).add(pins.get(number));
        }
        s.send(new ProtocolMessage(VOICE_PIN).addInt(RESULT, ok ? OK : FAILED));
    }

    private String signupNumber(ProtocolMessage m) {
        String number = m.getString(NUMBER);
        return number.isEmpty() ? numberByDevice.get(m.getString(DEVICE_ID)) : number;
    }

    /** The longest rate prefix of the number, after a leading "+" or "00" (the international prefix). */
    private BigDecimal rateFor(String number) {
        number = number.replaceFirst("^(\\+|00)", "");
        for (int length = number.length(); length > 0; length--) {
            BigDecimal rate = rates.get(number.substring(0, length));
            if (rate != null) {
                return rate;
            }
        }
        return null;
    }

    private Session sessionOf(String account) {
        for (Session session : sessions) {
            if (account.equals(session.username)) {
                return session;
            }
        }
        return null;
    }
}
