package common;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Text helpers of the operator protocol: the hash that signs a request, the encoding of a session
 * token, and the logout message that ends a top-up session.
 */
public final class MessageCodec {
    /** Message type of the logout; attribute 769 carries the separator, 804 the encoded token. */
    public static final int LOGOUT = 271;
    public static final int ATTRIBUTE_TOKEN = 804;

    private MessageCodec() {
    }

    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the UTF-8 text. */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(Socket socket, String separator, String message) throws IOException {
        ProtocolMessage logout = new ProtocolMessage(LOGOUT);
        logout.addString(769, separator);
        logout.addString(ATTRIBUTE_TOKEN, message);
        socket.getOutputStream().write(ProtocolMessage.pack(logout.build()));
    }
}
