package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One message to or from the operator's server: a type and a list of typed attributes, each an
 * int or a string. An attribute may repeat; the order is kept.
 *
 * build() gives the body: type (u16), attribute count (u16), then per attribute its number (u16),
 * its kind (u8: 0 int, 1 string) and the value (int32, or a writeUTF string). pack() puts the body
 * length (int32) in front, which is what goes on the socket; read() takes one packed message back.
 */
public class ProtocolMessage {
    private static final int INT = 0;
    private static final int STRING = 1;

    private final int type;
    private final List<Integer> attributes = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public ProtocolMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Starts the message afresh, without attributes. */
    public void init() {
        attributes.clear();
        values.clear();
    }

    public ProtocolMessage addInt(int attribute, int value) {
        attributes.add(attribute);
        values.add(value);
        return this;
    }

    public ProtocolMessage addString(int attribute, String value) {
        attributes.add(attribute);
        values.add(value);
        return this;
    }

    public byte[] build() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(type);
            out.writeShort(attributes.size());
            for (int i = 0; i < attributes.size(); i++) {
                out.writeShort(attributes.get(i));
                Object value = values.get(i);
                if (value instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) value);
                } else {
                    out.writeByte(STRING);
                    out.writeUTF((String) value);
                }
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Frames a built body for the socket: its length first. */
    public static byte[] pack(byte[] body) {
        byte[] framed = new byte[body.length + 4];
        framed[0] = (byte) (body.length >>> 24);
        framed[1] = (byte) (body.length >>> 16);
        framed[2] = (byte) (body.length >>> 8);
        framed[3] = (byte) body.length;
        System.arraycopy(body, 0, framed, 4, body.length);
        return framed;
    }

    /** Reads one packed message; EOFException when the stream ends first. */
    public static ProtocolMessage read(InputStream stream) throws IOException {
        DataInputStream frame = new DataInputStream(stream);
        byte[] body = new byte[frame.readInt()];
        frame.readFully(body);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ProtocolMessage message = new ProtocolMessage(in.readUnsignedShort());
        for (int count = in.readUnsignedShort(); count > 0; count--) {
            int attribute = in.readUnsignedShort();
            if (in.readByte() == INT) {
                message.addInt(attribute, in.readInt());
            } else {
                message.addString(attribute, in.readUTF());
            }
        }
        return message;
    }

    /** The first string of the attribute, or null. */
    public String getString(int attribute) {
        List<String> all = getStrings(attribute);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The first int of the attribute, or 0. */
    public int getInt(int attribute) {
        List<Integer> all = getInts(attribute);
        return all.isEmpty() ? 0 : all.get(0);
    }

    public ArrayList<String> getStrings(int attribute) {
        return all(attribute, String.class);
    }

    public ArrayList<Integer> getInts(int attribute) {
        return all(attribute, Integer.class);
    }

    private <T> ArrayList<T> all(int attribute, Class<T> kind) {
        ArrayList<T> found = new ArrayList<>();
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i) == attribute && kind.isInstance(values.get(i))) {
                found.add(kind.cast(values.get(i)));
            }
        }
        return found;
    }
}
